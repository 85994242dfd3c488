/*
 * Checks that pressing Send on a user report frame opens a confirmation frame quoting the user's
 * text and then an email follow-up frame whose first button starts an email to the configured
 * support address. The mocked services go into a ServiceMap that the static activator mocks serve.
 * Building the zipper is mocked so that each instance gives the report ID "report1". Windows are
 * found among the showing windows and components by a depth-first search, so each lookup picks the
 * first match of its type.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.PrepareDesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * What follows Send in the report frame when the branding asks for it: the confirmation frame and
 * the offer of a follow-up email.
 */
@ExtendWith(MockitoExtension.class)
public class TestErrorReportFollowUpFrames
{
    private static final String SUPPORT_ADDRESS = "support@example.com";

    @Mock ConfigurationService configService;
    @Mock ScopedConfigurationService global;
    @Mock ScopedConfigurationService user;
    @Mock ResourceManagementService resources;
    @Mock ImageIconFuture icon;
    @Mock DiagnosticsService diagsService;
    @Mock AnalyticsService analyticsService;
    @Mock InsightsService insightsService;
    @Mock PacketLoggingService packetLoggingService;

    @Test
    public void testSendShowsConfirmationAndFollowUpEmail() throws Exception
    {
        ServiceMap services = new ServiceMap();
        for (Object service : new Object[] {configService, resources, diagsService,
            analyticsService, insightsService, packetLoggingService})
        {
            services.put(service);
        }
        lenient().when(configService.global()).thenReturn(global);
        lenient().when(configService.user()).thenReturn(user);
        // Every localized string is empty, so nothing here depends on resource text.
        lenient().when(resources.getI18NString(anyString())).thenReturn("");
        lenient().when(resources.getImage(anyString())).thenReturn(icon);
        // Only a key ending in SHOW_MSW_FEEDBACK_CONFIRM_FRAME reads as true, which turns on the
        // confirmation frame; every other boolean read with a default of false stays false.
        when(global.getBoolean(anyString(), eq(false))).thenAnswer(invocation ->
            invocation.getArgument(0, String.class).endsWith("SHOW_MSW_FEEDBACK_CONFIRM_FRAME"));
        when(global.getString("net.java.dalvinix.communicator.plugin.errorreport.ERROR_REPORT_EMAIL"))
            .thenReturn(SUPPORT_ADDRESS);

        // The try-with-resources closes all static and construction mocks when the test ends, so
        // they cannot leak into other tests on this thread.
        try (MockedStatic<ErrorReportActivator> activator = PrepareErrorReportActivator.prepareMocks(services);
             MockedStatic<UtilActivator> util = PrepareUtilActivator.prepareMocks(services);
             MockedStatic<DesktopUtilActivator> desktop = PrepareDesktopUtilActivator.prepareMocks(services);
             MockedStatic<EmailUtils> email = mockStatic(EmailUtils.class);
             MockedConstruction<ErrorReportZipper> zipper = mockConstruction(ErrorReportZipper.class,
                 (mock, context) -> when(mock.getReportId()).thenReturn("report1")))
        {
            ErrorReportFrame frame = new ErrorReportFrame(ReportReason.USER, "USER", null, false);
            // Lets the frame show itself before Send is pressed.
            SwingUtilities.invokeAndWait(() -> { });
            // The first text area found depth first is taken to be the description field.
            component(frame, JTextArea.class).setText("It broke");
            frame.okPressed();

            ErrorReportMswConfirmFrame confirm = window(ErrorReportMswConfirmFrame.class);
            // The quoted text only has to start with the user's words; the confirmation may add
            // more after them.
            assertTrue(component(confirm, JTextArea.class).getText().startsWith("It broke"));
            component(confirm, SIPCommBasicTextButton.class).doClick();
            // Its first button closes the frame, leaving it no longer displayable.
            assertFalse(confirm.isDisplayable());

            // Its first button is Yes.
            component(window(ErrorReportEmailFollowUpFrame.class), SIPCommBasicTextButton.class).doClick();
            // Mockito's verify defaults to exactly one call, with the support address as the first
            // argument.
            email.verify(() -> EmailUtils.createEmail(eq(SUPPORT_ADDRESS), any(), any()));
        }
    }

    private static <T extends Window> T window(Class<T> type)
    {
        // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
        // would throw on removeIf.
        List<Window> windows = new ArrayList<>(Arrays.asList(Window.getWindows()));
        windows.removeIf(w -> !type.isInstance(w) || !w.isShowing());
        // Fails, naming the window type, unless exactly one window of that type is showing.
        assertEquals(1, windows.size(), type.getSimpleName());
        return type.cast(windows.get(0));
    }

    /**
     * The first component of the type in the container, depth first.
     */
    private static <T> T component(Container container, Class<T> type)
    {
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c))
            {
                return type.cast(c);
            }
            if (c instanceof Container)
            {
                T found = component((Container) c, type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        // Returns null when no component of the type is found, so a caller that dereferences the
        // result fails there.
        return null;
    }
}
