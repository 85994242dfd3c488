// Stand-in for the host's test helper: mocks UtilActivator to hand out the services of a ServiceMap.
package net.java.dalvinix.communicator.util;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public final class PrepareUtilActivator
{
    private PrepareUtilActivator()
    {
    }

    /**
     * @return the static mock, which the test must close
     */
    public static MockedStatic<UtilActivator> prepareMocks(ServiceMap services)
    {
        MockedStatic<UtilActivator> mock = Mockito.mockStatic(UtilActivator.class);
        mock.when(UtilActivator::getConfigurationService)
            .thenReturn((ConfigurationService) services.get("ConfigurationService"));
        mock.when(UtilActivator::getResources)
            .thenReturn((ResourceManagementService) services.get("ResourceManagementService"));
        return mock;
    }
}
