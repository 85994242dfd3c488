package com.fenletro.igoweb.util.xml;

/**
 * A pool of shared instances, held weakly: equal objects passed to intern
 * come back as one instance while anything still uses it, so many equal
 * values (names read from XML, say) cost the memory of one.
 */
public class WeakPool<T>
{
}
