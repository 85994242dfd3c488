// Stand-in for the communicator's ThreadUtils.
package org.jitsi.util;

public final class ThreadUtils
{
    private ThreadUtils()
    {
    }

    public static Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler()
    {
        return Thread.getDefaultUncaughtExceptionHandler();
    }
}
