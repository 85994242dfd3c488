package com.fenletro.igoweb.util;

/**
 * Makes com.fenletro.igoweb.util.xml.WeakPool available from this package.
 */
public class WeakPool<T> extends com.fenletro.igoweb.util.xml.WeakPool<T>
{
}
