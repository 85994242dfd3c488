// Stand-in for the communicator's UI API: a component that a plug-in adds to a container of the host's UI.
package net.java.dalvinix.communicator.service.gui;

public interface PluginComponent
{
    /**
     * The Swing component the host adds to its container.
     */
    Object getComponent();

    /**
     * The container of the host's UI this component goes in.
     */
    Container getContainer();
}
