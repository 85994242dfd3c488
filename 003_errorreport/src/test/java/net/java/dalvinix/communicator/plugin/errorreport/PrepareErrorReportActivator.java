/*
 * Pulls each service mock out of a ServiceMap by its simple interface name and casts it to that
 * interface. It then opens a static mock of ErrorReportActivator and stubs each static getter to
 * return the matching mock. Code under test that reaches services through those getters therefore
 * gets the test's mocks without a running framework. Because a static mock stays active on the
 * creating thread until it is closed, every caller must close the returned object, usually in
 * teardown. Opening a second static mock of the same class on that thread before then fails.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Reduce verbosity by preparing all the mocks for the common services used by
 * {@link ErrorReportActivator}.
 *
 * This just facilitates using those mocks. You still need to do the expectations for each unit
 * test.
 */
public final class PrepareErrorReportActivator
{
    /**
     * Prepare the common mocks.
     *
     * @param services Map of mocked services, looked up by service name.
     * @return The mocked static class for {@link ErrorReportActivator}. You need to
     * {@link MockedStatic#close()} this in your unit test teardown.
     */
    public static MockedStatic<ErrorReportActivator> prepareMocks(
            final ServiceMap services)
    {
        // Each cast throws ClassCastException if the map holds an object of another type under
        // that name. The string keys must match the names the test registered.
        final ConfigurationService configService = (ConfigurationService) services.get("ConfigurationService");
        final ResourceManagementService resourceManagementService = (ResourceManagementService) services.get("ResourceManagementService");
        final DiagnosticsService diagsService = (DiagnosticsService) services.get("DiagnosticsService");
        final AnalyticsService analyticsService = (AnalyticsService) services.get("AnalyticsService");
        final PacketLoggingService packetLoggingService = (PacketLoggingService) services.get("PacketLoggingService");
        final UpdateService updateService = (UpdateService) services.get("UpdateService");
        final ThreadDumpService threadDumpService = (ThreadDumpService) services.get("ThreadDumpService");
        final ThreadingService threadingService = (ThreadingService) services.get("ThreadingService");
        final HeadsetManagerService headsetManager = (HeadsetManagerService) services.get("HeadsetManagerService");
        final CPCos cpCos = (CPCos) services.get("CPCos");
        final InsightsService insightsService = (InsightsService) services.get("InsightsService");
        // Once this static mock is open, every static method of ErrorReportActivator returns
        // Mockito defaults unless it is stubbed. That includes methods other than these getters,
        // so their real code does not run.
        final MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic = Mockito.mockStatic(ErrorReportActivator.class);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getConfigurationService).thenReturn(configService);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getResources).thenReturn(resourceManagementService);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getDiagnosticsService).thenReturn(diagsService);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getAnalyticsService).thenReturn(analyticsService);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getPacketLoggingService).thenReturn(packetLoggingService);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getUpdateService).thenReturn(updateService);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getThreadDumpService).thenReturn(threadDumpService);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getThreadingService).thenReturn(threadingService);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getHeadsetManager).thenReturn(headsetManager);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getCPCos).thenReturn(cpCos);
        errorReportActivatorMockedStatic.when(ErrorReportActivator::getInsightsService).thenReturn(insightsService);
        // Callers can add further static stubs on this object before running the code under test.
        return errorReportActivatorMockedStatic;
    }
}
