package com.fenletro.igoweb.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Presents a Map as a ResourceBundle.
 */
public class MapResourceBundle extends ResourceBundle
{
	/**
	 * Kept by reference, not copied, so later changes to the map show through the bundle.
	 */
	private final Map<String, ? extends Object> map;
	private final Locale locale;
	
	//=== MapResourceBundle ======================================================
	/**
	 * Basic Constructor.
	 * @param map - a Map that takes String keys
	 * @param locale - the Locale to associate with this bundle
	 */
	public MapResourceBundle(Map<String, ? extends Object> map, Locale locale)
	{
		this.map = map;
		this.locale = locale;
	}
	
	//=== getKeys ================================================================
	@Override
	public Enumeration<String> getKeys()
	{
		// A snapshot of the keys at call time, wrapped because ResourceBundle requires an
		// Enumeration.
		return new Vector<String>(map.keySet()).elements();
	}
	
	//=== handleGetObject ========================================================
	@Override
	protected Object handleGetObject(String key)
	{
		// Returning null for a missing key lets ResourceBundle try the parent bundle, then throw
		// MissingResourceException.
		return map.get(key);
	}

	//=== getLocale ==============================================================
	@Override
	public Locale getLocale()
	{
		return locale;
	}
}
