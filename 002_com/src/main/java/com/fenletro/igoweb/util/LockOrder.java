package com.fenletro.igoweb.util;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//=== LockOrder ===============================================================

/**
 * Checks that locks are always taken in one consistent order, so that no two
 * threads can deadlock on them. Call testAcquire(lock) in an assert just
 * before synchronizing on the lock; the check then costs nothing unless
 * assertions are on.
 */
public final class LockOrder
{
	/**
	 * For each lock checked so far, the locks that have been taken while it
	 * was held. Keys and values are weak and compared by identity, so locks
	 * that are gone drop out.
	 */
	private static final Map<Object, Set<Object>> takenAfter = new MapMaker().weakKeys().makeMap();

	private LockOrder()
	{
	}

	//=== testAcquire ==========================================================
	/**
	 * Records that the current thread is about to take lock while holding
	 * the checked locks it holds now.
	 *
	 * @return false if the thread holds a lock that has been seen taken after
	 *   lock, directly or through other locks, else true
	 */
	public static synchronized boolean testAcquire(Object lock)
	{
		takenAfter.computeIfAbsent(lock, k -> Collections.newSetFromMap(new MapMaker().weakKeys().makeMap()));
		if (Thread.holdsLock(lock))
			return true; // taking a lock again changes no order

		List<Set<Object>> held = new ArrayList<>();
		for (Map.Entry<Object, Set<Object>> entry : takenAfter.entrySet())
		{
			if (Thread.holdsLock(entry.getKey()))
			{
				if (seenAfter(entry.getKey(), lock, Collections.newSetFromMap(new IdentityHashMap<>())))
					return false;
				held.add(entry.getValue());
			}
		}
		for (Set<Object> after : held)
			after.add(lock);
		return true;
	}

	//=== seenAfter ============================================================
	private static boolean seenAfter(Object later, Object lock, Set<Object> visited)
	{
		for (Object next : takenAfter.getOrDefault(lock, Collections.emptySet()))
			if (next == later || (visited.add(next) && seenAfter(later, next, visited)))
				return true;
		return false;
	}
}
