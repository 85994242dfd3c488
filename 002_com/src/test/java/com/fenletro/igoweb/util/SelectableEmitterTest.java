/*
 * Tests SelectableEmitter.ThreadSafe through a subclass that exposes the protected emit. Untyped
 * listeners get every event, and typed ones only their own type. Removal must match both listener
 * and type. Adds from several threads are all kept, and taking two emitters' locks in reversed
 * order raises AssertionError.
 */
package com.fenletro.igoweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class SelectableEmitterTest
{
	/** Emits on request; emit is protected. */
	static class Emitter extends SelectableEmitter.ThreadSafe
	{
		void send(int type, Object arg)
		{
			emit(type, arg);
		}
	}

	@Test
	void listenersGetAllEventsOrOnlyTheirType()
	{
		Emitter emitter = new Emitter();
		List<Event> all = new ArrayList<>();
		List<Event> typeTwo = new ArrayList<>();
		emitter.addListener(all::add);
		emitter.addListener(2, typeTwo::add);

		emitter.send(1, "one");
		emitter.send(2, "two");

		assertEquals(2, all.size());
		assertEquals(1, typeTwo.size());
		Event event = typeTwo.get(0);
		assertSame(emitter, event.source);
		assertEquals(2, event.type);
		assertEquals("two", event.arg);
	}

	@Test
	void removeDropsOnlyTheMatchingSubscription()
	{
		Emitter emitter = new Emitter();
		List<Integer> got = new ArrayList<>();
		EventListener listener = e -> got.add(e.type);
		emitter.addListener(listener);
		emitter.addListener(5, listener);

		// This drops only the untyped subscription, and the next line matches nothing. So event 4
		// reaches no one, and the type-5 subscription still delivers event 5.
		emitter.removeListener(listener);
		emitter.removeListener(6, listener);
		emitter.send(4, null);
		emitter.send(5, null);
		assertEquals(List.of(5), got);

		emitter.removeListener(5, listener);
		assertFalse(emitter.hasListener());
	}

	@Test
	void threadSafeKeepsConcurrentAdds() throws InterruptedException
	{
		Emitter emitter = new Emitter();
		AtomicInteger calls = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; ++t)
		{
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 500; ++i)
					emitter.addListener(e -> calls.incrementAndGet());
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();

		emitter.send(0, null);
		assertEquals(2000, calls.get());
	}

	@Test
	void lockOrderCheckFiresWhenOrderIsReversed()
	{
		Emitter first = new Emitter();
		Emitter second = new Emitter();
		EventListener listener = e -> {};
		first.addListener(listener);
		synchronized (first)
		{
			// This add, made while first's monitor is held, is what sets the order first then
			// second. The later add to first while holding second reverses that order.
			second.addListener(listener);
		}
		assertTrue(LockOrder.testAcquire(first));

		synchronized (second)
		{
			assertThrows(AssertionError.class, () -> first.addListener(listener));
		}
	}
}
