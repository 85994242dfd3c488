// Stand-in for the communicator's SystemUtils.
package net.java.dalvinix.communicator.util;

public final class SystemUtils
{
    private SystemUtils()
    {
    }

    public static String getProperty(String name)
    {
        return System.getProperty(name);
    }
}
