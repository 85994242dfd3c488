/*
 * Unit tests for the call-quality feedback frame. They drive its checkbox panel and its OK and
 * cancel handlers with every service it reaches mocked, then check the analytics calls, the
 * insights events and the saved call-rating setting. setUp registers the mocked services in a
 * ServiceMap, opens static mocks for the activators, ConfigurationUtils, JFrame, ImageUtils and
 * OSUtils, and sets default stubs; after() closes every static mock. Each test runs through
 * prepareMocks, which fixes the rating widget's level before the frame is built and runs the test
 * body while that construction mock is still open.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static net.java.dalvinix.communicator.service.analytics.AnalyticsEventType.CALL_RATING;
import static net.java.dalvinix.communicator.service.analytics.AnalyticsEventType.SEND_ERROR_REPORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.isNull;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.metaswitch.maxanalytics.event.SendFeedbackMethod;
import com.metaswitch.maxanalytics.event.SendFeedbackReason;
import com.metaswitch.maxanalytics.event.SendFeedbackSubmitted;
import com.metaswitch.maxanalytics.event.SendFollowupEmail;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ImageUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.PrepareDesktopUtilActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Answers;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Test Error Report Call Quality Frame
 */
@ExtendWith(MockitoExtension.class)
public class TestErrorReportCallQualityFrame
{

    @Mock AnalyticsService analyticsService;
    @Mock InsightsService insightsService;
    @Mock ConfigurationService configurationService;
    /**
     * Returned by configurationService.global(); user below is returned by user(), so code asking
     * either scope gets a mock instead of null.
     */
    @Mock ScopedConfigurationService global;

    @Mock ScopedConfigurationService user;

    @Mock DiagnosticsService diagsService;

    @Mock ResourceManagementService resourceManagementService;
    @Mock PacketLoggingService packetLoggingService;
    @Mock BufferedImage bufferedImage;
    @Mock ImageIconFuture imageIconFuture;
    /**
     * Deep stubs make chained calls on the image future return further mocks rather than null.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS) BufferedImageFuture bufferedImageFuture;

    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;
    private MockedStatic<JFrame> jFrameMockedStatic;
    private MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;
    private MockedStatic<ImageUtils> imageUtilsMockedStatic;
    private MockedStatic<OSUtils> osUtilsMockedStatic;

    /**
     * Recreated in setUp, so values captured in one test never carry into the next.
     */
    private ArgumentCaptor<InsightsEvent> captor;

    private ErrorReportCallQualityFrame frame;
    /**
     * Replaced by initDependencies before it is handed to the Prepare* helpers.
     */
    private ServiceMap serviceMap = new ServiceMap();

    @BeforeEach
    public void setUp()
    {
        // Must run first: initDependencies reassigns serviceMap, and the Prepare* calls below take
        // whatever map the field holds at that moment.
        initDependencies();

        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);
        desktopUtilActivatorMockedStatic = PrepareDesktopUtilActivator.prepareMocks(serviceMap);

        // The mocked image has zero width and height, and ImageUtils hands it back for a null URL.
        when(bufferedImage.getWidth()).thenReturn(0);
        when(bufferedImage.getHeight()).thenReturn(0);
        imageUtilsMockedStatic = mockStatic(ImageUtils.class);
        imageUtilsMockedStatic.when(() -> ImageUtils.getBufferedImage(isNull(URL.class))).thenReturn(bufferedImage);

        osUtilsMockedStatic = mockStatic(OSUtils.class);
        osUtilsMockedStatic.when(OSUtils::isUT).thenReturn(true);

        // Lenient because not every test reaches these calls; strict stubbing under
        // MockitoExtension would otherwise fail those tests for unused stubs.
        lenient().when(configurationService.global()).thenReturn(global);
        lenient().when(configurationService.user()).thenReturn(user);

        configurationUtilsMockedStatic = mockStatic(ConfigurationUtils.class);
        // Deep stubs let any static JFrame call return a mock; only the look-and-feel decoration
        // flag is pinned, to false.
        jFrameMockedStatic = mockStatic(JFrame.class, withSettings().defaultAnswer(RETURNS_DEEP_STUBS));
        jFrameMockedStatic.when(JFrame::isDefaultLookAndFeelDecorated).thenReturn(false);
        // Error reports for call ratings are enabled by default; testSendErrorReportDisabled
        // overrides this inside its own body.
        configurationUtilsMockedStatic.when(ConfigurationUtils::sendCallRatingErrorReport).thenReturn(true);

        // Every I18N lookup yields an empty string and every settings lookup yields "true", unless
        // a test stubs a specific key.
        lenient().when(resourceManagementService.getI18NString(anyString())).thenReturn("");
        lenient().when(resourceManagementService.getSettingsString(anyString())).thenReturn("true");
        lenient().when(resourceManagementService.getBufferedImage(anyString())).thenReturn(bufferedImageFuture);
        lenient().when(resourceManagementService.getImage(anyString())).thenReturn(imageIconFuture);

        captor = ArgumentCaptor.forClass(InsightsEvent.class);
    }

    @AfterEach
    public void after()
    {
        // Each static mock is bound to the current thread until closed, and a second mockStatic
        // for the same class fails while one is still open, so all seven must be closed.
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        errorReportActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        jFrameMockedStatic.close();
        imageUtilsMockedStatic.close();
        osUtilsMockedStatic.close();
    }

    private void initDependencies()
    {
        // A fresh map per test, so services from a previous test are never found.
        serviceMap = new ServiceMap();
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        serviceMap.put(diagsService);
        serviceMap.put(analyticsService);
        serviceMap.put(packetLoggingService);
        serviceMap.put(insightsService);
    }

    @Test
    public void testMediaCheckbox()
    {
        // Level -1 is passed here because this test only inspects the checkbox panel.
        prepareMocks(-1, () -> {
            final String checkboxText = "INCLUDE MEDIA CHECKBOX TEXT";

            // With media writing not allowed, the panel is expected to hold no checkbox at all.
            when(packetLoggingService.allowedToWriteMedia()).thenReturn(false);
            when(resourceManagementService.getI18NString("plugin.errorreport.INCLUDE_MEDIA_DUMP")).thenReturn(checkboxText);

            // assert checkbox not included
            assertEquals(0, getCheckboxesInCheckboxPanel().size());

            // Restubbing after the first call still takes effect because
            // getCheckboxesInCheckboxPanel builds a new panel each time; the media checkbox then
            // appears once, with the localized text and unchecked.
            when(packetLoggingService.allowedToWriteMedia()).thenReturn(true);

            // assert checkbox with correct text is included
            ArrayList<JCheckBox> checkboxes = getCheckboxesInCheckboxPanel();
            assertEquals(1, checkboxes.size());
            assertEquals(checkboxText, checkboxes.get(0).getText());
            assertFalse(checkboxes.get(0).isSelected());
        });
    }

    @Test
    public void testSendAnalyticAndErrorReport()
    {
        // Rating 3 is expected to log the rating, send the error report and log both the
        // feedback-sent and follow-up-email insights events.
        prepareMocks(3, () -> {
            // The panel is built before okPressed, as it would be when the frame is shown.
            frame.createNonTextInputPanel();

            frame.okPressed();
            verify(analyticsService).onEvent(CALL_RATING, new String[] {"Rating", String.valueOf(3)});
            verify(analyticsService).onEvent(SEND_ERROR_REPORT);
            verifyEventChangeSettingAnalytics();
            verifySendFeedbackSentEvent();
        });
    }

    @Test
    public void testSendAnalyticButNoErrorReport()
    {
        // Rating 4 still logs the rating, but SEND_ERROR_REPORT must never be fired.
        prepareMocks(4, () -> {
            frame.createNonTextInputPanel();

            frame.okPressed();
            verify(analyticsService).onEvent(CALL_RATING, new String[] {"Rating", String.valueOf(4)});
            verify(analyticsService, never()).onEvent(SEND_ERROR_REPORT);
            verifyEventChangeSettingAnalytics();
        });
    }

    @Test
    public void testSendErrorReportDisabled()
    {
        prepareMocks(3, () -> {
            // Set after the frame is built, yet it still applies to the panel built next and to
            // okPressed: at rating 3 no checkbox is shown and no report is sent.
            configurationUtilsMockedStatic.when(ConfigurationUtils::sendCallRatingErrorReport).thenReturn(false);

            //assert checkbox not included
            assertEquals(0, getCheckboxesInCheckboxPanel().size());

            frame.okPressed();
            verify(analyticsService).onEvent(CALL_RATING, new String[] {"Rating", String.valueOf(3)});
            verify(analyticsService, never()).onEvent(SEND_ERROR_REPORT);
            verifyEventChangeSettingAnalytics();
        });
    }

    @Test
    public void testDontShowAgainSavedOnSendPressed()
    {
        // okPressed is expected to store the call-rating setting with the value true and log a
        // settings-change insights event.
        prepareMocks(1, () -> {
            frame.createNonTextInputPanel();

            frame.okPressed();
            configurationUtilsMockedStatic.verify(() -> ConfigurationUtils.setShowCallRating(true));
            verifyEventChangeSettingAnalytics();
        });
    }

    @Test
    public void testDontShowAgainSavedOnClosePressed()
    {
        prepareMocks(1, () -> {
            frame.createNonTextInputPanel();

            // Closing also saves the setting and logs a feedback event, here marked as not
            // submitted.
            frame.cancelPressed();
            configurationUtilsMockedStatic.verify(() -> ConfigurationUtils.setShowCallRating(true));
            verifyEventChangeSettingAnalytics();
            verifySendFeedbackNotSentEvent();
        });
    }

    /**
     * Builds a new panel on every call, so the result reflects the stubs in force at that moment;
     * only direct JCheckBox children are collected, not ones inside nested containers.
     */
    private ArrayList<JCheckBox> getCheckboxesInCheckboxPanel()
    {
        JPanel checkboxPanel = frame.createNonTextInputPanel();
        ArrayList<JCheckBox> checkboxes = new ArrayList<>();
        for (Component comp : checkboxPanel.getComponents())
        {
            if (comp instanceof JCheckBox)
            {
                checkboxes.add((JCheckBox) comp);
            }
        }
        return checkboxes;
    }

    /**
     * Mock the RatingWidget getLevel() value used in constructing the frame.
     * Create a new frame. Execute the test defined in the callback.
     */
    private void prepareMocks(int widgetLevel, PrepareMocksCallback callback)
    {
        // Mock the RatingWidget class so that getLevel returns the designated level.
        try (MockedConstruction<ErrorReportCallQualityFrame.RatingWidget> ratingWidgetMockedConstruction =
                     mockConstruction(ErrorReportCallQualityFrame.RatingWidget.class, (ratingWidget, context) -> {
                        // Every RatingWidget constructed while the try block is open is a mock
                        // whose getLevel returns widgetLevel; once the block ends, real
                        // construction resumes.
                        when(ratingWidget.getLevel()).thenReturn(widgetLevel);
                     }))
        {
            // Built inside the try so that the frame's own RatingWidget is one of the mocked
            // instances.
            frame = new ErrorReportCallQualityFrame("TITLE");
            // The callback runs before the construction mock closes, so any widget built during
            // the test body is mocked as well.
            callback.onMocksPrepared();
        }
    }

    /*
        The user is asked if they want to give feedback on the call quality
        We have a few different scenarios for a call rating of zero to five
        0 - Show the CallRating UI (dont show again checkbox)
        - If dont show again set show call rating: false
        1-3 - Show the CallRating UI and the send error report checkbox
        -  calls analytics for the CallRating event
        - if send error report is checked send error report
        - if dont show again set show call rating: false
        4-5 - Dont show anything.
        - if dont show again set show call rating: false.
     */
    private void verifyEventChangeSettingAnalytics()
    {
        // Captures every insights event logged so far; get() throws if none has the
        // settings-change type, which fails the test.
        verify(insightsService, atLeastOnce()).logEvent(captor.capture());
        InsightsEvent event = captor.getAllValues().stream()
                .filter(insightsEvent -> "User - Settings - Change".equals(insightsEvent.getEventType()))
                .findFirst()
                .get();
        // The settings-change event must carry exactly four properties.
        assertEquals(4, event.getProperties().size());
    }

    private void verifySendFeedbackSentEvent()
    {
        // A local captor shadows the field so that values captured earlier in the same test are
        // not mixed into this search.
        ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
        verify(insightsService, atLeastOnce()).logEvent(captor.capture());

        InsightsEvent sendFeedbackEvent = captor.getAllValues().stream()
                .filter(insightsEvent -> "User - Send feedback".equals(insightsEvent.getEventType()))
                .findFirst()
                .get();
        Map<String, String> properties = sendFeedbackEvent.getProperties();
        // The expected values come from the analytics enums: submitted YES, method EAS, reason
        // CALL_RATING.
        assertEquals(SendFeedbackSubmitted.YES.getValue$maxanalytics(), properties.get("Submitted"));
        assertEquals(SendFeedbackMethod.EAS.getValue$maxanalytics(), properties.get("Method"));
        assertEquals(SendFeedbackReason.CALL_RATING.getValue$maxanalytics(), properties.get("Reason"));

        InsightsEvent sendFollowupEmailEvent = captor.getAllValues().stream()
                .filter(insightsEvent -> "User - Send followup email".equals(insightsEvent.getEventType()))
                .findFirst()
                .get();
        // After a sent report, a follow-up email event is also expected, with Submitted set to
        // NOT_ASKED.
        assertEquals(SendFollowupEmail.NOT_ASKED.getValue$maxanalytics(), sendFollowupEmailEvent.getProperties().get("Submitted"));
    }

    private void verifySendFeedbackNotSentEvent()
    {
        ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
        verify(insightsService, atLeastOnce()).logEvent(captor.capture());
        InsightsEvent sendFeedbackEvent = captor.getAllValues().stream()
                .filter(insightsEvent -> "User - Send feedback".equals(insightsEvent.getEventType()))
                .findFirst()
                .get();
        Map<String, String> properties = sendFeedbackEvent.getProperties();
        // Only Submitted NO and reason CALL_RATING are checked; the method is not checked for an
        // unsent report.
        assertEquals(SendFeedbackSubmitted.NO.getValue$maxanalytics(), properties.get("Submitted"));
        assertEquals(SendFeedbackReason.CALL_RATING.getValue$maxanalytics(), properties.get("Reason"));
    }

    /**
     * Holds the test body that prepareMocks runs while the RatingWidget construction mock is
     * active.
     */
    private interface PrepareMocksCallback
    {
        void onMocksPrepared();
    }
}
