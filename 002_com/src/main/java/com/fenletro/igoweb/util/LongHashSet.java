package com.fenletro.igoweb.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Collection class which is essentially a HashSet of longs. This
 * class is highly optimized as an alternative to
 * java.util.HashSet&lt;Long&gt;. It avoids the excessive autoboxing
 * and unboxing of a normal Java HashSet.  Although the Set returned
 * by the iterator returns Long objects, use the nextLong() call to
 * get long values returned without autoboxing (although note some
 * autoboxing will occur due to the Java API specifications defining
 * the iterator to return Longs).
 */
public class LongHashSet extends AbstractSet<Long>
{
	private final static int DEFAULT_CAPACITY = 7;
	private int size;
	private int growSize;
	AtomicInteger modCount = new AtomicInteger();
	private Entry[] entries;
		
	public LongHashSet()
	{
		this(DEFAULT_CAPACITY);
	}
	
	//=== LongHashSet ==========================================================
	public LongHashSet(int startingCapacity)
	{
		// Rounds the capacity up to keep the table at most 75% full, then forces the length odd.
		// For example, 7 gives 7 / 0.75 + 0.9999 = 10.33, which truncates to 10, and 10 | 1 = 11
		// buckets with growSize 8.
		startingCapacity = (int)(startingCapacity / 0.75 + 0.9999) | 1;
		entries = new Entry[startingCapacity];
		growSize = (int)(startingCapacity * 0.75);
	}

	//=== LongHashSet ==========================================================
	public LongHashSet(Collection<? extends Long> init)
	{
		this(init.size());
		addAll(init);
	}

	//=== contains =============================================================
	private boolean contains(long obj)
	{
		// Masking off the sign bit keeps the remainder non-negative, so negative keys still map to
		// a valid bucket.
		Entry bucket = entries[(int)((obj & 0x7fffffffffffffffL) % entries.length)];
		while (bucket != null)
		{
			if (bucket.key == obj)
				return true;
			bucket = bucket.next;
		}
		return false;
	}
			
	public boolean contains(Object obj)
	{
		// A null argument throws NullPointerException and a non-Long throws ClassCastException;
		// neither returns false.
		return contains(((Long)obj).longValue());
	}
	
	//=== add ==================================================================
	public boolean add(Long obj)
	{
		return add(obj.longValue());
	}
	
	public boolean add(long obj)
	{
		// Is it already there?
		int bucket = (int)((obj & 0x7fffffffffffffffL) % entries.length);
		Entry entry = entries[bucket];
		while (entry != null)
		{
			if (entry.key == obj)
				return false;
			entry = entry.next;
		}
		
		// Counted before growing, because growing relinks every chain and any open iterator would
		// then walk the wrong order.
		modCount.incrementAndGet();
		
		// No, it isn't there, may need to grow first
		if (size == growSize)
		{
			growCapacity();
			// The bucket index depends on the table length, so it must be recomputed after
			// growing.
			bucket = (int)((obj & 0x7fffffffffffffffL) % entries.length);
		}
		Entry newEntry = new Entry(obj);
		newEntry.next = entries[bucket];
		entries[bucket] = newEntry;
		++size;
		return true;
	}
	
	//=== remove ===============================================================
	public boolean remove(Object obj)
	{
		return remove(((Long)obj).longValue());
	}
	
	public boolean remove(long obj)
	{
		int bucket = (int)((obj & 0x7fffffffffffffffL) % entries.length);
		Entry entry = entries[bucket];
		Entry prevEntry = null;
		while (entry != null)
		{
			if (entry.key == obj)
			{
				if (prevEntry == null)
					entries[bucket] = entry.next;
				else
					prevEntry.next = entry.next;
				--size;
				modCount.incrementAndGet();
				return true;
			}
			
			prevEntry = entry;
			entry = entry.next;
		}
		return false;
	}
	
	//=== size =================================================================
	public int size()
	{
		return size;
	}
	
	//=== isEmpty ==============================================================
	public boolean isEmpty()
	{
		return size == 0;
	}
	
	//=== clear ================================================================
	public void clear()
	{
		modCount.incrementAndGet();
		for (int i = 0; i < entries.length; ++i)
			entries[i] = null;
		size = 0;
	}
	
	//=== growCapacity =========================================================
	/**
	 * Should only be called by the add() method.
	 */
	private void growCapacity()
	{
		// Doubling plus one keeps the length odd, e.g. 11 becomes 23 with growSize 17.
		int newSize = entries.length * 2 + 1;
		Entry[] newEntries = new Entry[newSize];
		for (int bucket = 0; bucket < entries.length; ++bucket)
		{
			Entry entry = entries[bucket];
			while (entry != null)
			{
				// Saved first because relinking overwrites entry.next.
				Entry nextEntry = entry.next;
				int newBucket = (int)((entry.key & 0x7fffffffffffffffL) % newSize);
				entry.next = newEntries[newBucket];
				newEntries[newBucket] = entry;
				entry = nextEntry;
			}
		}
		entries = newEntries;
		growSize = (int)(newSize * 0.75);
	}
	
	//
	// Iterator
	//
	
	@Override
	public LongHashSet.LongIterator iterator()
	{
		return new LongIterator();
	}
	
	private static class Entry
	{
		Entry next;
		final long key;
		
		Entry(long key)
		{
			this.key = key;
		}
	}
	
	public class LongIterator implements Iterator<Long>
	{
		int bucket;
		Entry prevEntry, entry;
		int expectedModCount;
		
		//=== LongIterator =================================================
		public LongIterator()
		{
			// If every bucket is empty, the loop ends with bucket == entries.length and entry
			// null, so hasNext() is false at once.
			expectedModCount = modCount.get();
			entry = null;
			for (bucket = 0; bucket < entries.length; ++bucket)
			{
				if (entries[bucket] != null)
				{
					entry = entries[bucket];
					break;
				}
			}
		}
				
		//=== hasNext =====================================================
		@Override
		public boolean hasNext()
		{
			return entry != null;
		}
		
		//=== nextLong =====================================================
		public long nextLong()
		{
			if (modCount.get() != expectedModCount)
				throw new ConcurrentModificationException();
			
			prevEntry = entry;
			if (prevEntry == null)
				throw new IllegalStateException("Called nextInt() on iterator without checking hasNext()");
			
			entry = prevEntry.next;
			// Skips empty buckets to the next chain; past the last bucket entry stays null, which
			// ends the iteration.
			while (entry == null)
			{
				++bucket;
				if (bucket >= entries.length)
					break;
				entry = entries[bucket];
			}
			
			return prevEntry.key;
		}
		
		//=== next =========================================================
		/**
		 * Boxes the value; use nextLong() for efficient long values.
		 * @see #nextLong
		 */
		@Override
		public Long next()
		{
			return new Long(nextLong());
		}
		
		//=== remove ===========================================================
		/**
		 * Removes the last value returned via next().
		 */
		@Override
		public void remove()
		{
			if (prevEntry == null)
				throw new IllegalStateException();
			if (modCount.get() != expectedModCount)
				throw new ConcurrentModificationException();
			// Safe while iterating because entry already points past prevEntry, and remove never
			// resizes the table.
			LongHashSet.this.remove(prevEntry.key);
			// Cleared so a second remove() without a next() throws IllegalStateException.
			prevEntry = null;
			// The outer remove bumped modCount by one; matching it keeps this iterator valid while
			// others fail fast.
			++expectedModCount;
		}
	}
}
