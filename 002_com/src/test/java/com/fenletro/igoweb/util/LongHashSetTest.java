/*
 * Exercises LongHashSet as a set of primitive longs. It adds, finds and removes values while the
 * set grows, and walks the set with its own LongIterator. Removing through that iterator works,
 * but another iterator left open across the change throws ConcurrentModificationException, as does
 * one open across a direct add.
 */
package com.fenletro.igoweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class LongHashSetTest
{
	@Test
	void holdsEveryValueOnceAfterGrowingPastCapacity()
	{
		LongHashSet set = new LongHashSet();
		// Multiples of 1_000_003 from -500 to 499 give 1000 distinct values, all new, so each add
		// returns true.
		for (long i = -500; i < 500; ++i)
			assertTrue(set.add(i * 1_000_003L));
		assertTrue(set.add(Long.MIN_VALUE));
		// -1_000_003 was already added at i = -1, so this duplicate is refused and the size stays
		// 1001.
		assertFalse(set.add(-1_000_003L));

		assertEquals(1001, set.size());
		assertTrue(set.contains(499 * 1_000_003L));
		assertTrue(set.contains(Long.MIN_VALUE));
		assertFalse(set.contains(1L));
		Set<Long> seen = new HashSet<>();
		for (LongHashSet.LongIterator it = set.iterator(); it.hasNext();)
			assertTrue(seen.add(it.nextLong()));
		assertEquals(1001, seen.size());

		assertTrue(set.remove(Long.MIN_VALUE));
		assertFalse(set.remove(Long.MIN_VALUE));
		assertEquals(1000, set.size());
	}

	@Test
	void iteratorRemovesInPlaceAndOtherIteratorsFailFast()
	{
		LongHashSet set = new LongHashSet(4);
		for (long i = 0; i < 40; ++i)
			set.add(i);
		LongHashSet.LongIterator other = set.iterator();

		for (LongHashSet.LongIterator it = set.iterator(); it.hasNext();)
		{
			if (it.nextLong() % 2 == 0)
			{
				it.remove();
				assertThrows(IllegalStateException.class, it::remove);
			}
		}
		assertEquals(20, set.size());
		assertTrue(set.stream().allMatch(v -> v % 2 == 1));
		assertThrows(ConcurrentModificationException.class, other::nextLong);

		LongHashSet.LongIterator it = set.iterator();
		set.add(100L);
		assertThrows(ConcurrentModificationException.class, it::next);
	}
}
