package com.fenletro.igoweb.util;

/**
 * Periodically dumps memory stats to stderr.
 */
public class MemoryMonitor implements Runnable
{
	/** time between runs in milliseconds */
	private final int delay;
	private Thread thread;
	
	//=== MemoryMonitor ========================================================
	/**
	 * Creates and starts the monitor.
	 * @param delay - between each run in milliseconds
	 */
	public MemoryMonitor(int delay)
	{
		this.delay = delay;
		thread = new Thread(this);
		// The thread starts running before the constructor returns.
		thread.start(); // start the monitoring thread
	}
	
	//=== stop =================================================================
	/**
	 * Stops the monitor.
	 */
	public synchronized void stop()
	{
		// Synchronized with a null check, so calling stop() again does nothing.
		if (thread != null)
		{
			// The interrupt either breaks the sleep or makes the next sleep throw, ending the
			// loop.
			thread.interrupt();
			thread = null;
		}
	}
	
	//=== run ==================================================================
	/**
	 * Does the work of the monitor.
	 */
	@Override
	public void run()
	{
		try
		{
			Runtime runtime = Runtime.getRuntime();
			
			while (true)
			{
				runtime.gc(); // yes gc() may not really run, whatever
				// Used bytes, i.e. heap allocated minus heap free.
				System.err.println("Memory in use: " + (runtime.totalMemory() - runtime.freeMemory()));
				Thread.sleep(delay);
			}
		}
		catch (InterruptedException excep)
		{
			System.err.println("Memory monitor halted.");
		}
	}
}
