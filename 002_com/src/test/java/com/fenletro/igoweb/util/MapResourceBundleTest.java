/*
 * Shows that MapResourceBundle reads strings from the map it was given, so entries put later are
 * found. It lists the map's keys and throws MissingResourceException for an absent key.
 */
package com.fenletro.igoweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import org.junit.jupiter.api.Test;

class MapResourceBundleTest
{
	@Test
	void looksUpStringsInTheLiveMap()
	{
		Map<String, String> map = new HashMap<>();
		map.put("greeting", "hello");
		MapResourceBundle bundle = new MapResourceBundle(map, Locale.FRENCH);

		assertEquals("hello", bundle.getString("greeting"));
		map.put("farewell", "bye");
		assertEquals("bye", bundle.getString("farewell"));
		assertEquals(List.of("farewell", "greeting"),
				Collections.list(bundle.getKeys()).stream().sorted().toList());
		assertThrows(MissingResourceException.class, () -> bundle.getString("missing"));
	}
}
