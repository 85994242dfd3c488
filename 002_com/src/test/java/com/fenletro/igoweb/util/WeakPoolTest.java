package com.fenletro.igoweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class WeakPoolTest
{
	@Test
	void equalValuesShareOneInstance()
	{
		WeakPool<String> pool = new WeakPool<>();
		String first = new String("name");
		String second = new String("name");

		assertSame(first, pool.intern(first));
		assertSame(first, pool.intern(second));
		assertEquals("other", pool.intern("other"));
		assertNotSame(first, pool.intern(new String("other")));
	}
}
