package com.fenletro.igoweb.util.xml;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * A pool of shared instances, held weakly: equal objects passed to intern
 * come back as one instance while anything still uses it, so many equal
 * values (names read from XML, say) cost the memory of one.
 */
public class WeakPool<T>
{
	private final Interner<T> interner = Interners.newWeakInterner();

	//=== intern ===============================================================
	/**
	 * @return the pooled instance equal to obj, which is obj itself if none
	 *   was pooled
	 */
	public T intern(T obj)
	{
		return interner.intern(obj);
	}
}
