package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.PrepareErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.ThreadUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Each test gets fresh static mocks and a fresh handler, so OOM state never carries over between
 * tests.
 */
@ExtendWith(MockitoExtension.class)
public class TestUncaughtExceptionHandlerImpl
{
    UncaughtExceptionHandlerImpl handler;

    @Mock
    ThreadDumpService threadDumpService;

    @Mock
    DiagnosticsService diagsService;

    @Mock
    Thread thread;

    @Mock
    ConfigurationService configService;

    @Mock
    ScopedConfigurationService global;

    @Mock
    Thread.UncaughtExceptionHandler exceptionHandler;

    @Mock
    AnalyticsService analyticsService;

    @Mock
    ResourceManagementService resourceManagementService;

    @Mock
    Runtime runtime;

    @Mock
    GlobalDisplayDetailsService globalDisplayDetailsService;

    ServiceMap serviceMap = new ServiceMap();

    private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;
    private MockedStatic<ThreadUtils> threadUtilsMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<Runtime> runtimeMockedStatic;
    private MockedStatic<Sentry> sentryMockedStatic;

    /**
     * This is returned as the configured encrypted DSN so the SentryClient constructor has input
     * to decrypt. QA mode is unstubbed and so false, which means the Sentry path runs against the
     * static mock.
     */
    static final String SENTRY_DSN = "oNSK+IjPETHoYdMaZcA68g==";

    @BeforeEach
    public void setup()
    {

        initDependencies();

        // This must be open before the handler is built, because the constructor creates a
        // SentryClient that calls Sentry.init and Sentry.configureScope.
        sentryMockedStatic = mockStatic(Sentry.class);

        errorReportActivatorMockedStatic.when(ErrorReportActivator::getGlobalDisplayDetailsService)
            .thenReturn(globalDisplayDetailsService);
        threadUtilsMockedStatic.when(ThreadUtils::getDefaultUncaughtExceptionHandler)
            .thenReturn(exceptionHandler);

        // System.exit goes through Runtime.getRuntime(), so returning the mock keeps the OOM tests
        // from ending the test JVM.
        runtimeMockedStatic.when(Runtime::getRuntime).thenReturn(runtime);

        // These are lenient because not every test reaches them, and MockitoExtension's strict
        // stubbing would fail on unused stubs.
        lenient().when(configService.global()).thenReturn(global);
        lenient().when(resourceManagementService.getI18NString(anyString())).thenReturn("");
        // Heap dumps are on by default here. testOOMErrorNoHeapDump overrides this to false.
        lenient().when(global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM", false)).thenReturn(true);
        lenient().when(global.getString(SentryClient.PROPERTY_SENTRY_DSN)).thenReturn(SENTRY_DSN);

        // This is built after all stubs, because the constructor reads the default handler and the
        // configuration.
        handler = new UncaughtExceptionHandlerImpl(threadDumpService, diagsService);

    }

    private void initDependencies() {
        serviceMap = new ServiceMap();
        serviceMap.put(configService);
        serviceMap.put(analyticsService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(globalDisplayDetailsService);

        // The activators' static getters return the services put into serviceMap.
        errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        threadUtilsMockedStatic = mockStatic(ThreadUtils.class);
        runtimeMockedStatic = mockStatic(Runtime.class);
    }

    /**
     * Every static mock must be closed. One still open would leak into later tests on the same
     * thread and block re-registration.
     */
    @AfterEach
    public void after() {
        errorReportActivatorMockedStatic.close();
        threadUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();
        runtimeMockedStatic.close();
        sentryMockedStatic.close();
    }

    /**
     * With heap dumps disabled, the thread dump still happens but no heap dump is taken.
     */
    @Test
    public void testOOMErrorNoHeapDump() throws IOException
    {
        when(global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM", false)).thenReturn(false);
        handler.uncaughtException(thread, new OutOfMemoryError());

        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);

        verify(threadDumpService).dumpThreads();
        verify(threadDumpService, never()).triggerHeapDump();
        verify(global).setProperty(eq("plugin.errorreport.OOM_NUM_THREADS"), anyInt());
    }

    @Test
    public void testOOMErrorHeapDump() throws IOException
    {
        handler.uncaughtException(thread, new OutOfMemoryError());

        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);

        verify(threadDumpService).dumpThreads();
        verify(threadDumpService).triggerHeapDump();
        verify(global).setProperty(eq("plugin.errorreport.OOM_NUM_THREADS"), anyInt());
    }

    // Checking the logic that we only handle a single OOM.
    @Test
    public void testMultipleOOMs() throws IOException
    {
        final OutOfMemoryError oomException = new OutOfMemoryError("Error");
        // The first OOM sets the handler's OOM flag, and the next two are only logged. So each
        // verify below, at the default of one call, proves they did nothing.
        handler.uncaughtException(thread, oomException);
        handler.uncaughtException(thread, new OutOfMemoryError());
        handler.uncaughtException(thread, new OutOfMemoryError());

        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);
        verify(threadDumpService).dumpThreads();
        verify(threadDumpService).triggerHeapDump();

        // Now try triggering another type of exception
        ArithmeticException fakeArithmeticException = new ArithmeticException("fake arithmetic exception");
        // Non-OOM exceptions are still fully reported after an OOM has been handled.
        handler.uncaughtException(thread, fakeArithmeticException);

        // Verify we opened the error report GUI, not that it's actually a GUI it's a mock.
        verify(diagsService).openErrorReportFrame(eq(ReportReason.UNCAUGHT_EXCEPTION),
                anyString(), anyString());
        // Verify the analytics service was called
        verify(analyticsService).onEvent(eq(AnalyticsEventType.UNCAUGHT_EXCEPTION),
                new String[]{anyString(), anyString(), anyString(),
                        eq("fake arithmetic exception"), anyString(), anyString()});

        final StringWriter sw1 = new StringWriter();
        oomException.printStackTrace(new PrintWriter(sw1));
    }

    @Test
    public void testFormatStackTrace() {
        StringWriter sw = new StringWriter();
        ArithmeticException fakeArithmeticException = new ArithmeticException("fake arithmetic exception");
        fakeArithmeticException.printStackTrace(new PrintWriter(sw));

        // The expected id is the simple exception type and message, then Class.method of the first
        // stack frame.
        String actualMessage = UncaughtExceptionHandlerImpl.stackTraceToErrorId(sw.toString());
        Assertions.assertEquals("ArithmeticException: fake arithmetic exception at TestUncaughtExceptionHandlerImpl.testFormatStackTrace", actualMessage);
    }
}
