package com.fenletro.igoweb.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * A pool of a fixed number of worker threads; tasks wait in an unbounded
 * queue until a thread is free. Made by ThreadPool_Factory.
 */
public class ThreadPool extends ThreadPoolExecutor
{
	//=== ThreadPool ===========================================================
	@Inject
	public ThreadPool(int numThreads)
	{
		super(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}
}
