// Stand-in for the communicator's StringUtils.
package org.jitsi.util;

public final class StringUtils
{
    private StringUtils()
    {
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
