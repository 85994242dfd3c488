/*
 * Maps long keys to non-null values in two parallel arrays using open addressing. A key starts at
 * the slot given by its sign-cleared value modulo the array length. Lookups and inserts then probe
 * downward, wrapping from slot 0 to the last slot, until they reach the key or a slot whose value
 * is null. The put methods grow the arrays once the count reaches about half their length, so an
 * empty slot always remains and every probe ends. The entry set and its iterator read the shared
 * arrays and count directly. The shared modification counter makes an iterator fail once any put
 * or clear follows its creation.
 */
package com.fenletro.igoweb.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A miniature, optimized class that implements some of the
 * java.util.Map functionality for long keys.  It uses open addressing
 * in plain arrays to avoid the per-entry overhead of a HashMap.
 * Entries cannot be removed individually.
 */
public class LongMiniHashMap<V> extends AbstractMap<Long, V>
{
	private final static int DEFAULT_CAPACITY = 7;
	private int size;
	private int growSize;
	AtomicInteger modCount = new AtomicInteger();
	
	private long[] keys;
	
	@SuppressWarnings("unchecked")
	private V[] values;
	
	//=== LongMiniHashMap==================================================
	public LongMiniHashMap()
	{
		this(DEFAULT_CAPACITY);
	}
	public LongMiniHashMap(int startingCapacity)
	{
		// Doubling plus one keeps the array at least twice the requested count, so the default 7
		// gives 15 slots and a grow threshold of 7.
		startingCapacity = startingCapacity * 2 + 1;
		keys = new long[startingCapacity];
		values = (V[])new Object[startingCapacity];
		growSize = startingCapacity >> 1;
	}
	
	//=== LongMiniHashMap =================================================
	public LongMiniHashMap(Map<Long, ? extends V> initMap)
	{
		this(initMap.size());
		putAll(initMap);
	}
	
	//=== containsKey =====================================================
	private boolean containsKey(long key)
	{
		// Masking off the sign bit keeps the remainder non-negative. In 15 slots, key 20 starts at
		// slot 5, and key 35 also hashes to 5 and probes down to slot 4.
		int bucket = (int)((key & 0x7fffffffffffffffL) % keys.length);
		// A null value marks an empty slot, which ends the probe with a miss.
		while (values[bucket] != null)
		{
			if (keys[bucket] == key)
				return true;
			--bucket;
			if (bucket < 0)
				bucket = keys.length - 1;
		}
		return false;
	}
	
	@Override
	public boolean containsKey(Object key)
	{
		return containsKey(((Long)key).longValue());
	}

	//=== get =========================================================
	@Override
	public V get(Object key)
	{
		return get(((Long)key).longValue());
	}
	
	public V get(long key)
	{
		int bucket = (int)((key & 0x7fffffffffffffffL) % keys.length);
		while (values[bucket] != null)
		{
			if (keys[bucket] == key)
				return values[bucket];
			--bucket;
			if (bucket < 0)
				bucket = keys.length - 1;
		}
		return null;
	}
	
	//=== put =================================================================
	@Override
	public V put(Long key, V value)
	{
		return put(key.longValue(), value);
	}
	
	public V put(long key, V value)
	{
		int bucket = (int)((key & 0x7fffffffffffffffL) % keys.length);
		// Stays null for a new key; for an existing key it receives the value being replaced.
		V result = null;
		while (true)
		{
			if (values[bucket] == null)
			{
				values[bucket] = value;
				keys[bucket] = key;
				++size;
				break;
			}
			if (keys[bucket] == key)
			{
				result = values[bucket];
				values[bucket] = value;
				break;
			}
			--bucket;
			if (bucket < 0)
				bucket = keys.length - 1;
		}
		
		// Incremented for replacements as well as new keys, so any put invalidates open iterators.
		modCount.incrementAndGet();
		
		// With 15 slots, the seventh new key triggers growth to 31 slots with a threshold of 15.
		if (size >= growSize)
			growCapacity();
		
		return result;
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
	@Override
	public void clear()
	{
		modCount.incrementAndGet();
		// The capacity is kept; only the contents are reset.
		Arrays.fill(keys, 0);
		Arrays.fill(values, null);
		size = 0;
	}
	
	@Override
	public Set<Map.Entry<Long, V>> entrySet()
	{
		return new LongEntrySet();
	}
	
	//=== growCapacity =========================================================
	/**
	 * Should only be called by put methods.
	 */
	private void growCapacity()
	{
		int newSize = keys.length * 2 + 1;
		long[] oldKeys = keys;
		V[] oldValues = values;
		
		keys = new long[newSize];
		values = (V[])new Object[newSize];
		
		// Size restarts at zero because put counts each reinserted entry again. The old count is
		// below the new threshold, so reinsertion cannot trigger another growth.
		size = 0;
		growSize = newSize >> 1;
		
		for (int i = 0; i < oldValues.length; ++i)
			if (oldValues[i] != null)
				put(oldKeys[i], oldValues[i]);
	}
	
	private class LongEntrySet extends AbstractSet<Map.Entry<Long, V>>
	{
		/**
		 * Normal constructor.
		 */
		public LongEntrySet()
		{
		}
		
		@Override
		public Iterator<Map.Entry<Long, V>> iterator()
		{
			return new EntryIterator();
		}
		
		@Override
		public int size()
		{
			return size;
		}

		@Override
		public void clear()
		{
			LongMiniHashMap.this.clear();
		}
	}
	
	private class EntryIterator implements Iterator<Map.Entry<Long, V>>
	{
		int bucket;
		int expectedModCount;
		
		public EntryIterator()
		{
			expectedModCount = modCount.get();
			// Starts at the highest occupied slot; if there is none, bucket ends at -1 and hasNext
			// is false at once.
			for (bucket = values.length - 1; bucket >= 0; --bucket)
				if (values[bucket] != null)
					break;
		}

		@Override
		public boolean hasNext()
		{
			return bucket >= 0;
		}

		@Override
		public Map.Entry<Long, V> next()
		{
			if (modCount.get() != expectedModCount)
				throw new ConcurrentModificationException();
			
			// The returned entry reads the arrays at this slot on each call rather than holding
			// copies of the key and value.
			final int fBucket = bucket;
			Map.Entry<Long, V> result = new Map.Entry<Long, V>()
			{
				@Override
				public Long getKey()
				{
					return keys[fBucket];
				}
				@Override
				public V getValue()
				{
					return values[fBucket];
				}
				@Override
				public V setValue(V newValue)
				{
					throw new UnsupportedOperationException();
				}
				@Override
				public boolean equals(Object o)
				{
					if (!(o instanceof Map.Entry<?, ?>))
						return false;
					Map.Entry<?, ?> e2 = (Map.Entry<?, ?>)o;
					return getKey().equals(e2.getKey()) && getValue().equals(e2.getValue());
				}
				@Override
				public int hashCode()
				{
					return getKey().hashCode() ^ getValue().hashCode();
				}
			};
	
			// Steps down to the next occupied slot, or to -1 after the last one.
			do
			{
				--bucket;
			} while (bucket >= 0 && values[bucket] == null);
			
			return result;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
