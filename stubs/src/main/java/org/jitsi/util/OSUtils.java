// Stand-in for the communicator's OSUtils: tells which OS this runs on.
package org.jitsi.util;

import java.util.Locale;

public final class OSUtils
{
    private static final String OS_NAME =
        System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");

    public static final boolean IS_MAC = OS_NAME.startsWith("mac");

    /**
     * The system property that is true while unit tests run.
     */
    public static final String UNIT_TEST_PROPERTY = "net.java.dalvinix.communicator.UNIT_TEST";

    private OSUtils()
    {
    }

    public static boolean isWindows()
    {
        return IS_WINDOWS;
    }

    /**
     * Whether this runs under unit tests.
     */
    public static boolean isUT()
    {
        return Boolean.getBoolean(UNIT_TEST_PROPERTY);
    }
}
