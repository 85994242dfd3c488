// Stand-in for the communicator's ThreadUtils.
package org.jitsi.util;

public final class ThreadUtils
{
    private ThreadUtils()
    {
    }

    /**
     * The default uncaught exception handler; where none is set, one that does what Java does
     * then: prints the exception and its stack trace.
     */
    public static Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler()
    {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null)
        {
            return handler;
        }
        return (thread, exception) ->
        {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            exception.printStackTrace(System.err);
        };
    }
}
