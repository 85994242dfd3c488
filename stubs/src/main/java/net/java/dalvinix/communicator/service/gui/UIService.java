// Stand-in for the communicator's UI service API; the plug-in only looks it up.
package net.java.dalvinix.communicator.service.gui;

public interface UIService
{
}
