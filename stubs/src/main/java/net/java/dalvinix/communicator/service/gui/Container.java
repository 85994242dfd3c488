// Stand-in for the communicator's UI API: the containers of the host's UI that plug-in components go in.
package net.java.dalvinix.communicator.service.gui;

public class Container
{
    /**
     * The name of the service property that holds the ID of the container a component is for.
     */
    public static final String CONTAINER_ID = "CONTAINER_ID";

    /**
     * The Help menu of the main window.
     */
    public static final Container CONTAINER_HELP_MENU =
        new Container("CONTAINER_HELP_MENU");

    private final String mId;

    public Container(String id)
    {
        mId = id;
    }

    public String getID()
    {
        return mId;
    }
}
