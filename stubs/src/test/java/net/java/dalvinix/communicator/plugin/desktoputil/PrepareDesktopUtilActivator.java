// Stand-in for the host's test helper: mocks DesktopUtilActivator to hand out the services of a ServiceMap.
package net.java.dalvinix.communicator.plugin.desktoputil;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public final class PrepareDesktopUtilActivator
{
    private PrepareDesktopUtilActivator()
    {
    }

    /**
     * @return the static mock, which the test must close
     */
    public static MockedStatic<DesktopUtilActivator> prepareMocks(ServiceMap services)
    {
        MockedStatic<DesktopUtilActivator> mock = Mockito.mockStatic(DesktopUtilActivator.class);
        mock.when(DesktopUtilActivator::getResources)
            .thenReturn((ResourceManagementService) services.get("ResourceManagementService"));
        return mock;
    }
}
