/*
 * Runs a MemoryMonitor with System.err redirected into a buffer. It waits for the monitor's first
 * memory report and, after stop, for its halt message.
 */
package com.fenletro.igoweb.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class MemoryMonitorTest
{
	@Test
	void reportsMemoryUntilStopped() throws InterruptedException
	{
		PrintStream oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try
		{
			MemoryMonitor monitor = new MemoryMonitor(10);
			waitFor(err, "Memory in use: ");
			monitor.stop();
			waitFor(err, "Memory monitor halted.");
		}
		finally
		{
			System.setErr(oldErr);
		}
		assertTrue(err.toString().matches("(?s)Memory in use: \\d+.*"));
	}

	private static void waitFor(ByteArrayOutputStream err, String text) throws InterruptedException
	{
		// Polls for up to 500 rounds of 10 ms, about five seconds, before the assertion names the
		// missing text.
		for (int i = 0; i < 500 && !err.toString().contains(text); ++i)
			Thread.sleep(10);
		assertTrue(err.toString().contains(text), text);
	}
}
