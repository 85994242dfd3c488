// Stand-in for the activator of the communicator's desktop util bundle: hands its classes the
// host's services, from the same bundle context as the util bundle's activator.
package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

public class DesktopUtilActivator extends UtilActivator
{
    public static ResourceManagementService getResources()
    {
        return UtilActivator.getResources();
    }
}
