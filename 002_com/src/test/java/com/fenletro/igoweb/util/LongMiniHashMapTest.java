/*
 * Checks LongMiniHashMap, a map from primitive long keys to objects, starting from an empty map.
 * put returns the value it replaces, and lookups still hold after the map grows. The entry set
 * walks every mapping, and its iterator refuses remove and fails fast after any put, even one that
 * only replaces a value.
 */
package com.fenletro.igoweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LongMiniHashMapTest
{
	@Test
	void mapsEveryKeyAfterGrowingPastCapacity()
	{
		LongMiniHashMap<String> map = new LongMiniHashMap<>(Map.of());
		for (long k = -500; k < 500; ++k)
			assertNull(map.put(k * 31, "v" + k));
		// -93 is -3 * 31, so the key already exists: put hands back its old value "v-3", and the
		// size stays 1000.
		assertEquals("v-3", map.put(-93L, "changed"));

		assertEquals(1000, map.size());
		assertEquals("changed", map.get(-93L));
		assertEquals("v499", map.get(499 * 31L));
		assertNull(map.get(1L));
		assertTrue(map.containsKey(-500 * 31L));
		assertFalse(map.containsKey(1L));
		int count = 0;
		for (Map.Entry<Long, String> e : map.entrySet())
		{
			assertEquals(e.getValue(), map.get(e.getKey().longValue()));
			++count;
		}
		assertEquals(1000, count);
	}

	@Test
	void entryIteratorFailsFastAndCannotRemove()
	{
		LongMiniHashMap<String> map = new LongMiniHashMap<>();
		map.put(1L, "a");
		map.put(2L, "b");
		Iterator<Map.Entry<Long, String>> it = map.entrySet().iterator();
		it.next();
		assertThrows(UnsupportedOperationException.class, it::remove);

		map.put(1L, "c");
		assertThrows(ConcurrentModificationException.class, it::next);
	}
}
