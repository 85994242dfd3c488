/*
 * Tests the uncaught-exception handler against mocked collaborators. Setup replaces the static
 * accessors of the activators, ThreadUtils, Runtime and Sentry with Mockito static mocks, so the
 * handler built at the end of setup reaches only mocks. Each test passes throwables to
 * uncaughtException and then checks what the handler did to the thread-dump service, the global
 * configuration scope, diagnostics, analytics and insights. Every static mock opened in setup is
 * closed in after, because Mockito refuses to register a second static mock for the same class on
 * the same thread.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.PrepareErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.insights.InsightsEventHint;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.insights.parameters.ErrorReportParameterInfo;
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
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * TestCase for {@link UncaughtExceptionHandlerImpl}.
 */
@ExtendWith(MockitoExtension.class)
public class TestUncaughtExceptionHandlerImpl
{
    /**
     * A new handler is built before each test, so no handler state is shared between tests.
     */
    UncaughtExceptionHandlerImpl handler;

    @Mock
    ThreadDumpService threadDumpService;

    @Mock
    DiagnosticsService diagsService;

    @Mock
    Thread thread;

    @Mock
    ConfigurationService configService;

    /**
     * Returned by configService.global(), so property reads are stubbed on this mock and property
     * writes are verified on it.
     */
    @Mock
    ScopedConfigurationService global;

    // default uncaught exception handler returned by ThreadUtils
    @Mock
    Thread.UncaughtExceptionHandler exceptionHandler;

    @Mock
    AnalyticsService analyticsService;

    @Mock
    InsightsService insightsService;

    @Mock
    ResourceManagementService resourceManagementService;

    /**
     * Runtime.getRuntime() is stubbed to return this mock, so a runtime call made by the handler
     * does not reach the real JVM.
     */
    @Mock
    Runtime runtime;

    @Mock
    GlobalDisplayDetailsService globalDisplayDetailsService;

    /**
     * Replaced in initDependencies before any use, so the instance created here is discarded.
     */
    ServiceMap serviceMap = new ServiceMap();

    private MockedStatic<ErrorReportActivator>
        errorReportActivatorMockedStatic;

    private MockedStatic<ThreadUtils> threadUtilsMockedStatic;

    private MockedStatic<UtilActivator> utilActivatorMockedStatic;

    private MockedStatic<Runtime> runtimeMockedStatic;

    private MockedStatic<Sentry> sentryMockedStatic;

    /**
     * Returned for the DSN configuration key so the handler receives a non-null value; the tests
     * never check it.
     */
    static final String SENTRY_DSN
            = "oNSK+IjPETHoYdMaZcA68g==";

    @BeforeEach
    public void setup()
    {
        // Must run first: it creates the static mocks that the stubbing below configures.
        initDependencies();

        sentryMockedStatic = mockStatic(Sentry.class);

        errorReportActivatorMockedStatic
            .when(() -> ErrorReportActivator.getGlobalDisplayDetailsService())
            .thenReturn(globalDisplayDetailsService);

        threadUtilsMockedStatic
            .when(() -> ThreadUtils.getDefaultUncaughtExceptionHandler())
                                   .thenReturn(exceptionHandler);

        runtimeMockedStatic
            .when(() -> Runtime.getRuntime()).thenReturn(runtime);

        // see documentation of org.mockito.Mockito#lenient
        lenient().when(configService.global()).thenReturn(global);
        // Lenient because MockitoExtension runs in strict-stubs mode and would fail any test that
        // leaves these stubbings unused, such as testFormatStackTrace.
        lenient().when(resourceManagementService.getI18NString(anyString()))
            .thenReturn("");

        // Heap dumps on OOM are enabled by default; testOOMErrorNoHeapDump overrides this, and its
        // later stubbing takes precedence.
        lenient().when(global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM",
                                         false))
            .thenReturn(true);

        lenient().when(
          global.getString("net.java.dalvinix.communicator.plugin.errorreport."
                              + "diagnostics.SENTRY_DSN"))
                   .thenReturn(SENTRY_DSN);

        // Built last so that the stubs above are already in place for anything the constructor
        // reads.
        handler = new UncaughtExceptionHandlerImpl(
                threadDumpService, diagsService);
    }

    private void initDependencies()
    {
        // A new map per test, so services registered by one test cannot leak into the next.
        serviceMap = new ServiceMap();
        serviceMap.put(configService);
        serviceMap.put(analyticsService);
        serviceMap.put(insightsService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(globalDisplayDetailsService);

        // The returned static mock is kept so that setup can add the GlobalDisplayDetailsService
        // stub to it and after can close it.
        errorReportActivatorMockedStatic
            = PrepareErrorReportActivator.prepareMocks(serviceMap);

        utilActivatorMockedStatic
            = PrepareUtilActivator.prepareMocks(serviceMap);

        threadUtilsMockedStatic = mockStatic(ThreadUtils.class);

        runtimeMockedStatic = mockStatic(Runtime.class);
    }

    @AfterEach
    public void after()
    {
        // The close order does not matter, but all five must be closed or the next test's
        // mockStatic calls fail.
        errorReportActivatorMockedStatic.close();
        threadUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();
        runtimeMockedStatic.close();
        sentryMockedStatic.close();
    }

    /**
     * Ensures that the correct steps are taken in the event of an OOM error
     * when heap dumps on OOM are disabled - no heap dump, but threads are
     * still dumped.
     */
    @Test
    public void testOOMErrorNoHeapDump()
        throws IOException
    {
        // Turns the heap-dump flag off for this test only, overriding the lenient default of true.
        when(global.getBoolean("plugin.errorreport.DUMP_HEAP_ON_OOM", false))
                .thenReturn(false);

        handler.uncaughtException(thread, new OutOfMemoryError());

        // check that the error report system property is set
        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);

        // check that threads were dumped
        verify(threadDumpService).dumpThreads();

        // check that no heap dump was triggered
        verify(threadDumpService, never()).triggerHeapDump();

        // check that the number of threads is persisted
        verify(global).setProperty(eq("plugin.errorreport.OOM_NUM_THREADS"),
                                   anyInt());
    }

    /**
     * Ensures that the correct steps are taken in the event of an OOM error
     * when heap dumps on OOM are enabled - heap dump triggered and threads
     * dumped.
     */
    @Test
    public void testOOMErrorHeapDump()
        throws IOException
    {
        handler.uncaughtException(thread, new OutOfMemoryError());

        // check that the error report system property is set
        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);

        // check that threads were dumped
        verify(threadDumpService).dumpThreads();

        // check that a heap dump was triggered
        verify(threadDumpService).triggerHeapDump();

        // check that the number of threads is persisted
        verify(global).setProperty(eq("plugin.errorreport.OOM_NUM_THREADS"),
                                   anyInt());
    }

    @Test
    public void testMultipleOOMs()
        throws IOException
    {
        // Kept in a variable so the captured insights parameters can be compared with this exact
        // instance, its message "Error" and its printed stack trace.
        OutOfMemoryError oomException = new OutOfMemoryError("Error");
        handler.uncaughtException(thread, oomException);

        // Two more OOMs follow. The plain verify calls below mean times(1), so the flag write,
        // thread dump and heap dump each happen once across all three OOMs.
        handler.uncaughtException(thread, new OutOfMemoryError());
        handler.uncaughtException(thread, new OutOfMemoryError());

        // check that the error report system property is set
        verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", true);

        // check that threads were dumped
        verify(threadDumpService).dumpThreads();

        // check that a heap dump was triggered
        verify(threadDumpService).triggerHeapDump();

        // create a random exception having nothing to do with OOM
        ArithmeticException fakeArithmeticException
            = new ArithmeticException("fake arithmetic exception");
        // A non-OOM throwable takes the other path: it opens the error report frame and sends an
        // analytics event.
        handler.uncaughtException(thread, fakeArithmeticException);

        // verify whether the error report frame has opened
        verify(diagsService).openErrorReportFrame(eq(ReportReason.UNCAUGHT_EXCEPTION),
                                                  anyString(),
                                                  anyString());

        // check that the analytics service has been called once for the
        // fakeArithmeticException
        verify(analyticsService).onEvent(
                eq(AnalyticsEventType.UNCAUGHT_EXCEPTION),
                new String[] {
                                anyString(),
                                anyString(),
                                anyString(),
                                eq("fake arithmetic exception"),
                                anyString(),
                                anyString()});

        // The raw Map class literal cannot express Map<String,Object>, so the captor's generic
        // type depends on an unchecked conversion.
        ArgumentCaptor<Map<String,Object>> captor
            = ArgumentCaptor.forClass(Map.class);

        // Two events are expected from four handler calls, three OOMs and one ArithmeticException.
        // Only the first OOM and the arithmetic exception produce an event, so captured index 0 is
        // the OOM and index 1 is the arithmetic exception.
        verify(insightsService, times(2))
            .logEvent(
                eq(InsightsEventHint.EVENT_CRASH_REPORT.name()),
                captor.capture());

        // first catch, should be OOM related
        Map<String, Object> paramsOOM = captor.getAllValues().get(0);

        // Builds the expected stack trace the same way the handler must, by printing into a
        // StringWriter, because the comparison with CRASH_STACKTRACE is an exact string match.
        StringWriter sw1 = new StringWriter();
        oomException.printStackTrace(new PrintWriter(sw1));
        String oomStackTrace = sw1.toString();

        Assertions.assertEquals(
                oomException,
                paramsOOM.get(
                        ErrorReportParameterInfo.CRASH_EXCEPTION.name()));

        // CRASH_SUMMARY holds the exception's message as it is, here "Error", and not a formatted
        // error id.
        Assertions.assertEquals(
                oomException.getMessage(),
                paramsOOM.get(
                        ErrorReportParameterInfo.CRASH_SUMMARY.name()));

        Assertions.assertEquals(
                oomStackTrace,
                paramsOOM.get(
                        ErrorReportParameterInfo.CRASH_STACKTRACE.name()));

        // second catch, arithmetic exception, should be non-OOM related
        Map<String, Object> paramsArithmetic = captor.getAllValues().get(1);

        // This trace is produced from the same exception object the handler received, so its
        // frames match exactly.
        StringWriter sw2 = new StringWriter();
        fakeArithmeticException.printStackTrace(new PrintWriter(sw2));
        String arithmeticStackTrace = sw2.toString();

        Assertions.assertEquals(
                fakeArithmeticException,
                paramsArithmetic.get(
                        ErrorReportParameterInfo.CRASH_EXCEPTION.name()));

        Assertions.assertEquals(
                fakeArithmeticException.getMessage(),
                paramsArithmetic.get(
                        ErrorReportParameterInfo.CRASH_SUMMARY.name()));

        Assertions.assertEquals(
                arithmeticStackTrace,
                paramsArithmetic.get(
                        ErrorReportParameterInfo.CRASH_STACKTRACE.name()));
    }

    /**
     * Checks only the static stackTraceToErrorId conversion; no handler or service mock is used.
     */
    @Test
    public void testFormatStackTrace()
    {
        StringWriter sw = new StringWriter();
        // The exception is created and printed in this method, so the top frame of the printed
        // trace is testFormatStackTrace.
        new ArithmeticException("fake arithmetic exception")
            .printStackTrace(new PrintWriter(sw));
        // The expected value shows the conversion. The printed text starts with
        // "java.lang.ArithmeticException: fake arithmetic exception" followed by a frame for this
        // test method. The result keeps the exception's simple class name and its message, then
        // "at" with the simple class name and method of the first frame; packages, file name and
        // line number are dropped.
        String actualMessage =
                UncaughtExceptionHandlerImpl.stackTraceToErrorId(sw.toString());
        Assertions.assertEquals(
                "ArithmeticException: fake arithmetic exception at TestUncaughtExceptionHandlerImpl.testFormatStackTrace",
                actualMessage);
    }
}
