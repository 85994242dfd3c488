// Stand-in for the communicator's analytics SecurityUtils: no cipher, decrypt hands back the value it is given.
package net.java.dalvinix.communicator.plugin.mixpanel;

public final class SecurityUtils
{
    private SecurityUtils()
    {
    }

    public static String decrypt(String value, byte[] password, byte[] salt)
    {
        return value;
    }
}
