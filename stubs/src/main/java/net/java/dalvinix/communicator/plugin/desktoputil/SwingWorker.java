// Stand-in for the communicator's SwingWorker: construct() runs on a thread of its own, off the
// Swing event thread.
package net.java.dalvinix.communicator.plugin.desktoputil;

public abstract class SwingWorker
{
    /**
     * The work, off the event thread.
     */
    public abstract Object construct();

    public void start()
    {
        new Thread(this::construct, getClass().getSimpleName()).start();
    }
}
