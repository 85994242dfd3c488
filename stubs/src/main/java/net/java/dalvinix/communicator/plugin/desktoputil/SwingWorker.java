// Stand-in for the communicator's SwingWorker: construct() runs on a thread of its own, then
// finished() on the Swing event thread.
package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.SwingUtilities;

public abstract class SwingWorker
{
    private volatile Object mValue;

    private Thread mThread;

    /**
     * The work, off the event thread; its result is what get() returns.
     */
    public abstract Object construct();

    /**
     * Runs on the event thread once construct() has returned.
     */
    public void finished()
    {
    }

    public synchronized void start()
    {
        mThread = new Thread(() ->
        {
            mValue = construct();
            SwingUtilities.invokeLater(this::finished);
        }, getClass().getSimpleName());
        mThread.start();
    }

    /**
     * Waits for construct() to end and returns its result.
     */
    public Object get() throws InterruptedException
    {
        Thread thread;
        synchronized (this)
        {
            thread = mThread;
        }
        if (thread != null)
        {
            thread.join();
        }
        return mValue;
    }
}
