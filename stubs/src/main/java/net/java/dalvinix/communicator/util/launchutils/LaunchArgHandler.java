// Stand-in for the communicator's launch argument handler: the name the application was installed under.
package net.java.dalvinix.communicator.util.launchutils;

public final class LaunchArgHandler
{
    /**
     * The system property the launcher sets to the application's package name.
     */
    public static final String PACKAGE_NAME_PROPERTY = "net.java.dalvinix.communicator.PACKAGE_NAME";

    private static final LaunchArgHandler sInstance = new LaunchArgHandler();

    private LaunchArgHandler()
    {
    }

    public static LaunchArgHandler getInstance()
    {
        return sInstance;
    }

    public String getPackageName()
    {
        return System.getProperty(PACKAGE_NAME_PROPERTY, "net.java.dalvinix.communicator");
    }
}
