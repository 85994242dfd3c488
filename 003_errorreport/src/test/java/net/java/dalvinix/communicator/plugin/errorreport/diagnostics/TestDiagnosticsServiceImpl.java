/*
 * Tests DiagnosticsServiceImpl's decisions about whether to show an error report frame. The
 * service is built from a QA-mode flag, a per-error limit and a flag for uncaught exceptions.
 * Swing, the activators and both frame classes are replaced by Mockito mocks, so each frame the
 * service constructs is a mock whose setVisible calls move the static frameCount up or down. Tests
 * open errors through the service, then assert on frameCount, on how many frames were constructed,
 * or on the returned frame. Counts and suppression build up within one service instance, so
 * helpers clear the service's encountered and active errors and zero frameCount between cases.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportCallQualityFrame;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportFrame;
import net.java.dalvinix.communicator.plugin.errorreport.PrepareErrorReportActivator;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestDiagnosticsServiceImpl
{
    /**
     * Width returned by the mocked BufferedImage that the mocked resource service hands out for
     * any image key.
     */
    private static final int TEST_IMAGE_WIDTH = 10;
    private DiagnosticsServiceImpl diagsService;
    /**
     * Static, so it survives from one test to the next; every test that asserts on it ends with
     * resetErrorConfig, which sets it back to 0.
     */
    private static int frameCount;
    /**
     * Passed as the service's per-error limit; with 5, the sixth showing of one error ID is
     * suppressed in non-QA mode.
     */
    private static final int MAX_ERRORS = 5;

    @Mock
    PacketLoggingService mockPacketLoggingService;
    @Mock
    ConfigurationService mockConfigService;
    @Mock
    ScopedConfigurationService mockUserConfigService;
    @Mock
    ResourceManagementService mockResourceService;
    @Mock
    ImageIconFuture mockImageIconFuture;
    @Mock
    BufferedImage mockBufferedImage;
    @Mock
    BufferedImageFuture mockBufferedImageFuture;

    /**
     * Reassigned by the construction hook in setUp to the most recently constructed
     * ErrorReportFrame mock, so verifications on it only see that latest frame.
     */
    @Mock
    ErrorReportFrame errorReportFrame;
    /**
     * Starts as a plain mock and is then replaced by each call-quality frame the service
     * constructs.
     */
    ErrorReportCallQualityFrame errorReportCallQualityFrame;
    SwingUtilities swingUtilities;

    private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<SwingUtilities> swingUtilitiesMockedStatic;
    private MockedConstruction<ErrorReportFrame> errorReportFrameMockedConstruction;
    private MockedConstruction<ErrorReportCallQualityFrame> errorReportCallQualityFrameMockedConstruction;

    /**
     * Replaced with a fresh map in initDependencies before the activator mocks are prepared from
     * it.
     */
    private ServiceMap serviceMap = new ServiceMap();


    @BeforeEach
    public void setUp()
    {
        // Must run before prepareMocks, which receives the map filled here.
        initDependencies();
        errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.
            prepareMocks(serviceMap);

        // Only isEventDispatchThread is stubbed, so other SwingUtilities static calls return
        // defaults instead of reaching the real event queue.
        swingUtilitiesMockedStatic = mockStatic(SwingUtilities.class);

        swingUtilitiesMockedStatic.when(SwingUtilities::isEventDispatchThread)
            .thenReturn(true);

        // Lenient because only some tests reach the resource or config service, and
        // MockitoExtension's strict stubs would otherwise fail tests that leave these stubs
        // unused.
        lenient().when(mockResourceService.getImage(anyString())).thenReturn(mockImageIconFuture);
        lenient().when(mockBufferedImageFuture.resolve()).thenReturn(mockBufferedImage);
        lenient().when(mockBufferedImage.getWidth()).thenReturn(TEST_IMAGE_WIDTH);
        lenient().when(mockResourceService.getBufferedImage(anyString()))
                .thenReturn(mockBufferedImageFuture);
        lenient().when(mockConfigService.user()).thenReturn(mockUserConfigService);

        errorReportCallQualityFrame
                = mock(ErrorReportCallQualityFrame.class);

        swingUtilities = mock(SwingUtilities.class);

        // Count visible error report frames via their setVisible calls
        errorReportFrameMockedConstruction
                = mockConstruction(ErrorReportFrame.class,
                withSettings().useConstructor(
                        ReportReason.USER, "MANUAL USER REPORT", null, false),
                (mock, context) ->
                {
                    // Keeps only the latest frame, so an earlier frame is no longer reachable from
                    // the field once the service builds another.
                    errorReportFrame = mock;
                    doAnswer(invocationOnMock ->
                    {
                        boolean visible = invocationOnMock.getArgument(0);
                        // Showing adds one and hiding subtracts one, so frameCount tracks frames
                        // currently shown rather than frames ever shown.
                        frameCount = frameCount + (visible ? 1 : -1);
                        return null;
                    }).when(errorReportFrame).setVisible(anyBoolean());
                });

        errorReportCallQualityFrameMockedConstruction
                = mockConstruction(ErrorReportCallQualityFrame.class,
                withSettings().useConstructor("CALL END"),
                (mock, context) ->
                {
                    errorReportCallQualityFrame = mock;
                    // checkGetCallQualityFrame compares this stubbed cause with CALL_END's name,
                    // so that assertion passes only while the name is this same text.
                    lenient().when(errorReportCallQualityFrame.getCause()).thenReturn("CALL END");
                });
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(mockPacketLoggingService);
        serviceMap.put(mockResourceService);
        serviceMap.put(mockConfigService);
        serviceMap.put(diagsService);
    }

    @AfterEach
    public void after()
    {
        // A static or construction mock stays registered on this thread until closed, and leaving
        // one open would make the next test's mockStatic or mockConstruction for the same class
        // fail.
        errorReportActivatorMockedStatic.close();
        utilActivatorMockedStatic.close();
        swingUtilitiesMockedStatic.close();
        errorReportFrameMockedConstruction.close();
        errorReportCallQualityFrameMockedConstruction.close();
    }

    /**
     * Builds a fresh service and asks it for a frame, passing the reason's name as both text
     * arguments.
     */
    private ErrorReportFrame getErrorReportFrame(boolean qaMode,
        ReportReason reason,
        boolean showUncaughtExceptions)
    {
        diagsService = new DiagnosticsServiceImpl(qaMode,
            MAX_ERRORS,
            showUncaughtExceptions);
        return diagsService.getErrorReportFrame(reason,
            reason.getName(),
            reason.getName());
    }

    private void checkGetCallQualityFrame(boolean qaMode)
    {
        // The result must be the call-quality subclass whether or not QA mode is on.
        ErrorReportFrame frame
            = getErrorReportFrame(qaMode, ReportReason.CALL_END, true);
        assertTrue(frame instanceof ErrorReportCallQualityFrame);
        assertEquals(ReportReason.CALL_END.getName(), frame.getCause());
    }

    /**
     * Tests for getting a error report frame for call quality
     */

    @Test
    public void testGetCallQualityFrameQA()
    {
        checkGetCallQualityFrame(true);
    }

    @Test
    public void testGetCallQualityFrameNotQA()
    {
        checkGetCallQualityFrame(false);
    }

    /**
     * Tests for getting a unique error report frame based on Error ID
     */

    @Test
    public void testGetErrorReportFrameQA()
    {
        ErrorReportFrame frame = getErrorReportFrame(true,
            ReportReason.KNOWN_PROBLEM,
            true);
        assertNotNull(frame);
    }

    @Test
    public void testGetErrorReportFrameNotQA()
    {
        ErrorReportFrame frame = getErrorReportFrame(false,
            ReportReason.UNCAUGHT_EXCEPTION,
            true);
        assertNotNull(frame);
    }

    @Test
    public void testGetErrorReportFrameDataSendingDisabled()
    {
        // With a per-error limit of 0, getErrorReportFrame returns null even for a first
        // KNOWN_PROBLEM.
        diagsService = new DiagnosticsServiceImpl(false,
            0, true);

        ReportReason reason = ReportReason.KNOWN_PROBLEM;

        ErrorReportFrame frame
            = diagsService.getErrorReportFrame(reason, reason.getName(), reason.getName());
        assertNull(frame);
    }

    @Test
    public void testResetErrorList()
    {
        diagsService = new DiagnosticsServiceImpl( false, MAX_ERRORS, true);
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        // Opening one error leaves a non-empty system suppressed-errors string, and
        // clearEncounteredErrors empties it; resetErrorConfig relies on that clearing.
        assertNotEquals("", diagsService.getSystemSuppressedErrors());
        diagsService.clearEncounteredErrors();
        assertEquals("", diagsService.getSystemSuppressedErrors());

        resetErrorConfig();
    }

    @Test
    public void testOpenErrorReportFrameAfterOOMCrash()
    {
        // With a limit of 1 and no frames closed in between, all ten OOM_CRASH_LAST_TIME opens
        // still show a frame, so frameCount reaches 10. This reason escapes both the limit and the
        // one-open-frame rule seen in non-QA case 5.
        diagsService = new DiagnosticsServiceImpl( false, 1, true);

        for (int i = 0; i < 10; i++)
        {
            diagsService.openErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME);
        }
        assertEquals(10, frameCount);

        resetErrorConfig();
    }

    @Test
    public void testHangOnShutdownSuppressed()
    {
        diagsService = new DiagnosticsServiceImpl( false, 1, true);
        // HANG_ON_SHUTDOWN shows no frame even on its first open under a limit of 1.
        diagsService.openErrorReportFrame(ReportReason.HANG_ON_SHUTDOWN);
        Assertions.assertEquals(0, frameCount);

        resetErrorConfig();
    }


    @Test
    public void testMultipleFramesQA()
    {
        // QA mode with a limit of 3, used to show that QA mode applies neither duplicate blocking
        // nor the limit.
        diagsService = new DiagnosticsServiceImpl(true, 3, true);
        //case 1: two different consented errors
        diagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION);
        assertEquals(1, frameCount);
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        assertEquals(2, frameCount);

        resetErrorConfig();
        //case 2: the same user error twice
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        assertEquals(2, frameCount);

        resetErrorConfig();

        //case 3: repeated user errors mixed with two different
        // unsupported errors
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(ReportReason.OUTLOOK_CRASHED);
        diagsService.openErrorReportFrame(ReportReason.DATABASE_MIGRATION_ERROR);
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        assertEquals(6, frameCount);

        resetErrorConfig();
    }


    @Test
    public void testMultipleFramesNotQA()
    {
        diagsService = new DiagnosticsServiceImpl(false,
            MAX_ERRORS, true);

        // Case 1 : unsupported error gets a popup
        diagsService.openErrorReportFrame(ReportReason.OUTLOOK_CRASHED);
        Assertions.assertEquals(1, frameCount);

        resetErrorConfig();

        // Case 2 : Two different errors each get a popup
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION);
        assertEquals(2, frameCount);

        resetErrorConfig();

        // Case 3 : More than MAX_ERRORS of the same error trigger the error-suppression rule
        for (int i = 0; i < (MAX_ERRORS + 1); i++)
        {
            // Closing first means each open is judged only by the limit. Opens one to five each
            // show a frame, which is zeroed on the next pass, and the sixth is suppressed, leaving
            // 0.
            closeErrorFrames();
            diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        }
        assertEquals(0, frameCount);


        resetErrorConfig();

        // Case 4 : After a reset the same error is shown again up to MAX_ERRORS times
        for (int i = 0; i < MAX_ERRORS; i++)
        {
            closeErrorFrames();
            diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);

            // Checked after every open: each of the five showings after the reset gives exactly
            // one frame, because the reset restored the full allowance.
            assertEquals(1, frameCount);
        }

        resetErrorConfig();
        //Case 5 : Same error repeated while its frame is open shows only one frame
        for (int i = 0; i < MAX_ERRORS+5; i++)
        {
            // Ten opens without closing: the first stays active, so the later nine add no frame.
            diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        }
        assertEquals(1, frameCount);

        resetErrorConfig();
    }

    @Test
    public void testErrorIDClassification()
    {
        diagsService = new DiagnosticsServiceImpl(false, MAX_ERRORS, true);

        // Four frames from four opens show two things. An uncaught exception with detail text is a
        // separate error ID from the bare reason, and two different detail texts are separate IDs
        // too.
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION);
        diagsService.openErrorReportFrame(
            ReportReason.UNCAUGHT_EXCEPTION,
            "NullPointerException at FileMenu.actionPerformed");
        diagsService.openErrorReportFrame(
            ReportReason.UNCAUGHT_EXCEPTION,
            "ArithmeticException at FileMenu.actionPerformed");
        assertEquals(4, frameCount);

        resetErrorConfig();

        // A repeated error ID gets suppressed while other error IDs are still shown
        diagsService.openErrorReportFrame(
            ReportReason.UNCAUGHT_EXCEPTION,
            "StackOverflow at EmojiActivator.getResources");
        // Removes the StackOverflow frame so the loop's first open is not blocked as a duplicate
        // of a frame that is still open.
        closeErrorFrames();
        // This error should not be suppressed
        diagsService.openErrorReportFrame(
            ReportReason.UNCAUGHT_EXCEPTION,
            "ArithmeticException at FileMenu.actionPerformed");

        // With the one earlier open, the StackOverflow ID is opened seven times in all. Opens six
        // and seven pass the limit of 5, so after the last pass frameCount is 0. The
        // ArithmeticException frame opened above is removed by the first closeErrorFrames.
        for (int i = 0; i < (MAX_ERRORS + 1); i++)
        {
            closeErrorFrames();
            diagsService.openErrorReportFrame(
                ReportReason.UNCAUGHT_EXCEPTION,
                "StackOverflow at EmojiActivator.getResources");

        }
        assertEquals(0, frameCount);

        // The ArithmeticException ID has been opened only once since the reset, so it still shows,
        // giving 1.
        diagsService.openErrorReportFrame(
            ReportReason.UNCAUGHT_EXCEPTION,
            "ArithmeticException at FileMenu.actionPerformed");
        assertEquals(1, frameCount);

        resetErrorConfig();
    }

    @Test
    public void testUserErrorSuppression()
    {
        diagsService = new DiagnosticsServiceImpl(false, MAX_ERRORS, true);

        // A user suppression string naming the reason reads back unchanged and stops even the
        // first open of that reason.
        diagsService.setUserSuppressedErrors("[[KNOWN PROBLEM]]");
        assertEquals("[[KNOWN PROBLEM]]", diagsService.getUserSuppressedErrors());
        diagsService.openErrorReportFrame(ReportReason.KNOWN_PROBLEM);
        assertEquals(0, frameCount);

        resetErrorConfig();
    }

    @Test
    public void testUncaughtExceptionsNotShown()
    {
        // The false third argument turns off uncaught exceptions, so even a first
        // UNCAUGHT_EXCEPTION shows nothing.
        diagsService = new DiagnosticsServiceImpl(false, MAX_ERRORS, false);
        // Should be suppressed
        diagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION);
        assertEquals(0, frameCount);

        resetErrorConfig();
    }

    @Test
    public void testReusingUserPopups()
    {
        boolean showUncaughtExceptions = false;
        diagsService = new DiagnosticsServiceImpl(false,
            MAX_ERRORS,
            showUncaughtExceptions);

        // CALL_END builds and shows a call-quality frame without constructing a general
        // ErrorReportFrame.
        diagsService.openErrorReportFrame(ReportReason.CALL_END);
        assertEquals(1, errorReportCallQualityFrameMockedConstruction.constructed().size());
        verify(errorReportCallQualityFrame).setVisible(true);
        assertEquals(0, errorReportFrameMockedConstruction.constructed().size());
        verify(errorReportFrame, never()).setVisible(true);

        // The first USER open constructs a general frame, shows it and brings it to front.
        // isVisible is never asked, as there was no earlier user frame to check.
        diagsService.openErrorReportFrame(ReportReason.USER);
        assertEquals(1, errorReportCallQualityFrameMockedConstruction.constructed().size());
        verify(errorReportCallQualityFrame).setVisible(true);
        assertEquals(1, errorReportFrameMockedConstruction.constructed().size());
        verify(errorReportFrame).setVisible(true);
        verify(errorReportFrame).toFront();
        verify(errorReportFrame, never()).isVisible();

        // While the existing user frame reports visible, another USER open reuses it. Nothing new
        // is constructed, and setVisible(true) and toFront now total two on that same mock.
        when(errorReportFrame.isVisible()).thenReturn(true);
        diagsService.openErrorReportFrame(ReportReason.USER);
        assertEquals(1, errorReportCallQualityFrameMockedConstruction.constructed().size());
        verify(errorReportCallQualityFrame).setVisible(true);
        assertEquals(1, errorReportFrameMockedConstruction.constructed().size());
        verify(errorReportFrame, times(2)).setVisible(true);
        verify(errorReportFrame, times(2)).toFront();

        // Once the frame reports hidden, the next USER open constructs a second frame.
        // errorReportFrame now points to that new mock, so each of its calls is counted once.
        when(errorReportFrame.isVisible()).thenReturn(false);
        diagsService.openErrorReportFrame(ReportReason.USER);
        assertEquals(1, errorReportCallQualityFrameMockedConstruction.constructed().size());
        verify(errorReportCallQualityFrame).setVisible(true);
        assertEquals(2, errorReportFrameMockedConstruction.constructed().size());
        verify(errorReportFrame).setVisible(true);
        verify(errorReportFrame).toFront();

        // Even with the call-quality frame reporting visible, another CALL_END constructs a new
        // one, so only user frames are reused. The stub is lenient in case the service never asks.
        lenient().when(errorReportCallQualityFrame.isVisible()).thenReturn(true);
        diagsService.openErrorReportFrame(ReportReason.CALL_END);
        assertEquals(2, errorReportCallQualityFrameMockedConstruction.constructed().size());
        verify(errorReportCallQualityFrame).setVisible(true);
        assertEquals(2, errorReportFrameMockedConstruction.constructed().size());
        verify(errorReportFrame).setVisible(true);
        verify(errorReportFrame).toFront();

        resetErrorConfig();
    }

    /**
     * Removing every active error is what lets the same error open a frame again in non-QA mode.
     * The counter is zeroed directly rather than through setVisible(false) calls on the mocks.
     */
    private void closeErrorFrames()
    {
        for (String error : diagsService.getActiveErrors())
        {
            diagsService.removeActiveError(error);
        }
        frameCount = 0;
    }


    /**
     * Clearing encountered errors restores each error's allowance under the limit, and closing
     * frames clears active errors; a case starts fresh only with both.
     */
    private void resetErrorConfig()
    {
        diagsService.clearEncounteredErrors();
        closeErrorFrames();
    }
}
