package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.PrepareErrorReportActivator;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestEDTHangDetector
{
    @Mock ConfigurationService configService;
    @Mock ScopedConfigurationService global;
    @Mock ThreadDumpService threadDumpService;

    /**
     * A hang of the Swing event thread longer than HANG_DELAY_MS is reported with a thread dump;
     * a free event thread is not.
     */
    @Test
    public void testEventThreadHangIsDetected() throws Exception
    {
        ServiceMap services = new ServiceMap();
        services.put(configService);
        when(configService.global()).thenReturn(global);
        when(global.getLong("plugin.errorreport.HANG_DELAY_MS", 5000)).thenReturn(200L);
        try (MockedStatic<ErrorReportActivator> activator =
                 PrepareErrorReportActivator.prepareMocks(services))
        {
            new EDTHangDetector(threadDumpService);
        }

        Thread.sleep(1000);
        verify(threadDumpService, never()).getThreads();

        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        verify(threadDumpService, timeout(2000)).getThreads();
    }
}
