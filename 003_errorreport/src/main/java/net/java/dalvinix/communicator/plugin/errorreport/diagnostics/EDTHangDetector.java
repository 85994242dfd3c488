package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;

/**
 * Detects hangs of the Swing event dispatch thread, and its recovery from them: the probes of
 * {@link UIHangDetector} run on that thread.
 */
public class EDTHangDetector
    extends UIHangDetector
{
    public EDTHangDetector(ThreadDumpService threadDumper)
    {
        super("UI",
              AnalyticsEventType.UI_HANG,
              AnalyticsEventType.UI_HANG_RECOVERED,
              threadDumper);
    }

    @Override
    protected void runOnThread(Runnable task)
    {
        SwingUtilities.invokeLater(task);
    }

    /**
     * The probe that shows the event thread is alive must run on the event thread itself.
     */
    @Override
    protected void runUsingWorkerThread(Runnable task)
    {
        SwingUtilities.invokeLater(task);
    }
}
