// Stand-in for the communicator's ServiceUtils: looks services up in an OSGi bundle context.
package net.java.dalvinix.communicator.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class ServiceUtils
{
    private ServiceUtils()
    {
    }

    /**
     * The service registered under the class's name, or null when there is none or no context.
     */
    public static <T> T getService(BundleContext bundleContext, Class<T> serviceClass)
    {
        if (bundleContext == null)
        {
            return null;
        }
        ServiceReference<T> reference = bundleContext.getServiceReference(serviceClass);
        return reference == null ? null : bundleContext.getService(reference);
    }
}
