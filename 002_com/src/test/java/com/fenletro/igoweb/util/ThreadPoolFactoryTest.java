/*
 * Builds a pool through ThreadPool_Factory with a size provider returning 3, then checks that it
 * runs 3 tasks at once. Four blocking tasks are sent: three start, and the fourth waits in the
 * queue until they are released.
 */
package com.fenletro.igoweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ThreadPoolFactoryTest
{
	@Test
	void factoryMakesPoolThatRunsThatManyTasksAtOnce() throws InterruptedException
	{
		ThreadPool pool = ThreadPool_Factory.create(() -> 3).get();
		CountDownLatch allRunning = new CountDownLatch(3);
		CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < 4; ++i)
		{
			pool.execute(() -> {
				allRunning.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
					// Sets the interrupt flag again, because catching InterruptedException clears
					// it.
					Thread.currentThread().interrupt();
				}
			});
		}

		assertTrue(allRunning.await(5, TimeUnit.SECONDS));
		assertEquals(1, pool.getQueue().size());
		release.countDown();
		pool.shutdown();
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
	}
}
