/*
 * Tests that createFollowUpEmail records the CREATE_ERROR_EMAIL_FOLLOW_UP analytics event and
 * passes EmailUtils.createEmail the address, a localized subject and a body built from the problem
 * text plus directory number, business group ID and report ID lines. setUp puts the mocked
 * services into a ServiceMap and opens static mocks for the activators; EmailUtils is statically
 * mocked only inside the test, so the call is recorded rather than carried out and can then be
 * verified.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static net.java.dalvinix.communicator.service.analytics.AnalyticsEventType.CREATE_ERROR_EMAIL_FOLLOW_UP;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestErrorReportEmailFollowUpFrame
{
    @Mock AnalyticsService analyticsService;
    @Mock ConfigurationService configurationService;
    @Mock ScopedConfigurationService globalConfigurationService;
    @Mock ResourceManagementService resourceManagementService;
    @Mock CPCos cpCos;

    ConfigurationUtils configurationUtils;

    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;

    private ServiceMap serviceMap = new ServiceMap();

    @BeforeEach
    public void setUp()
    {
        // Runs before the Prepare* helpers, because it replaces the serviceMap field that they
        // receive.
        initDependencies();

        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);

        // The business group name returned here becomes the argument of the BUSINESS_GROUP_ID
        // string.
        when(cpCos.getBGName()).thenReturn("Test BG");
        // The global scope is where the active user, used as the directory number, is read.
        when(configurationService.global()).thenReturn(globalConfigurationService);
        configurationUtils = mock(ConfigurationUtils.class);
    }

    private void initDependencies()
    {
        // A new map per test, holding only the four services this code path uses.
        serviceMap = new ServiceMap();
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        serviceMap.put(analyticsService);
        serviceMap.put(cpCos);
    }

    @AfterEach
    public void after()
    {
        utilActivatorMockedStatic.close();
        // Both static mocks must be closed, or the next test's mockStatic on the same classes
        // fails on this thread.
        errorReportActivatorMockedStatic.close();
    }

    @Test
    public void testSendAnalyticAndErrorReport()
    {
        try (MockedStatic<EmailUtils> emailUtilsMockedStatic = mockStatic(EmailUtils.class)) {
            when(globalConfigurationService.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER")).thenReturn("2345557007");
            // Each I18N stub matches only its exact key and argument array, so a different
            // argument would get null; under strict stubbing, every one of these four must also be
            // used.
            when(resourceManagementService.getI18NString("plugin.errorreport.EMAIL_SUBJECT", new String[] {"There is a problem with chat"})).thenReturn("[MaX UC Desktop] There is a problem with chat");
            when(resourceManagementService.getI18NString("plugin.errorreport.BUSINESS_GROUP_ID", new String[] {"Test BG"})).thenReturn("\n\nBusiness group ID: Test BG");
            when(resourceManagementService.getI18NString("plugin.errorreport.DIRECTORY_NUMBER", new String[] {"2345557007"})).thenReturn("\n\nDirectory number: 2345557007");
            when(resourceManagementService.getI18NString("plugin.errorreport.REPORT_ID", new String[] {"57437289769a84debc3"})).thenReturn("\n\nReport ID: 57437289769a84debc3");

            ErrorReportEmailFollowUpFrame.createFollowUpEmail("email@address.com", "There is a problem with chat", "57437289769a84debc3");
            verify(analyticsService).onEvent(CREATE_ERROR_EMAIL_FOLLOW_UP);
            // The body order differs from the stubbing order: problem text, then directory number,
            // then business group ID, then report ID, joined with no extra separators, since each
            // localized line already begins with two newlines.
            emailUtilsMockedStatic.verify(() -> EmailUtils.createEmail("email@address.com", "[MaX UC Desktop] There is a problem with chat", "There is a problem with chat"
                    + "\n\nDirectory number: 2345557007"
                    + "\n\nBusiness group ID: Test BG"
                    + "\n\nReport ID: 57437289769a84debc3"));
        }
    }
}
