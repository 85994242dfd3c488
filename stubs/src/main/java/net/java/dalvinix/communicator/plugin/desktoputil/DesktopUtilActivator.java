// Stand-in for the activator of the communicator's desktop util bundle: hands its classes the host's services.
package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class DesktopUtilActivator implements BundleActivator
{
    private static BundleContext sBundleContext;

    @Override
    public void start(BundleContext context)
    {
        sBundleContext = context;
    }

    @Override
    public void stop(BundleContext context)
    {
        sBundleContext = null;
    }

    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
    }
}
