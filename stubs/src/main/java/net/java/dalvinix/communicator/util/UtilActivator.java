// Stand-in for the activator of the communicator's util bundle: hands the util classes the host's services.
package net.java.dalvinix.communicator.util;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class UtilActivator implements BundleActivator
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

    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(sBundleContext, ConfigurationService.class);
    }

    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
    }
}
