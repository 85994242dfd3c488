package net.java.dalvinix.communicator.plugin.errorreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.gui.Container;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestErrorReportMenuItemComponent
{
    @Mock ResourceManagementService resources;
    @Mock DiagnosticsService diagsService;

    /**
     * The Help menu item opens the report frame for the user's own report.
     */
    @Test
    public void testMenuItemOpensUserReport()
    {
        ServiceMap services = new ServiceMap();
        services.put(resources);
        services.put(diagsService);
        when(resources.getI18NString("plugin.errorreport.REPORT_AN_ISSUE")).thenReturn("Report an issue");
        try (MockedStatic<ErrorReportActivator> activator =
                 PrepareErrorReportActivator.prepareMocks(services))
        {
            JMenuItem item = new ErrorReportMenuItemComponent(Container.CONTAINER_HELP_MENU).getComponent();
            assertEquals("Report an issue", item.getText());
            item.doClick();
            verify(diagsService).openErrorReportFrame(ReportReason.USER);
        }
    }
}
