// Stand-in for the communicator's JavaCrashLogSanitiser: copies a JVM crash log with user names hidden.
package net.java.dalvinix.communicator.util;

import java.io.File;

public final class JavaCrashLogSanitiser
{
    private JavaCrashLogSanitiser()
    {
    }

    public static void sanitiseJavaCrashLogFile(File in, File out)
    {
        ConfigFileSanitiser.sanitiseConfigFile(in, out, new String[0], true);
    }
}
