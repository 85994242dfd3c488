package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.media.NotConfiguredInCodecChainError;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.ThreadUtils;

/**
 * A class that's registered for global uncaught exceptions and reports
 * the stack trace to the diagnostics service.
 */
public class UncaughtExceptionHandlerImpl
    implements Thread.UncaughtExceptionHandler, StateDumper
{
    /**
     * The logger
     */
    private static final Logger sLogger
            = Logger.getLogger(UncaughtExceptionHandlerImpl.class);

    /**
     * Whether we got an out of memory exception in the current session.
     */
    private static final String PROPERTY_OUT_OF_MEMORY
            = "plugin.errorreport.OUT_OF_MEMORY";

    /**
     * The property to store the number of threads if we run out of memory.
     */
    private static final String PROPERTY_OOM_NUM_THREADS
            = "plugin.errorreport.OOM_NUM_THREADS";

    /**
     * The property to indicate whether we should dump the heap if we run out of
     * memory.
     */
    private static final String DUMP_HEAP_ON_OOM
            = "plugin.errorreport.DUMP_HEAP_ON_OOM";

    /**
     * An exit code for fatal error.
     */
    private static final int ERROR_OUT_OF_MEMORY = 501;

    /**
     * The cached recent exceptions.
     */
    private final Cache<String, Throwable> mExceptions = CacheBuilder.newBuilder()
        .maximumSize(10)
        .build();

    /**
     * The default/original uncaught exception handler.
     */
    private final Thread.UncaughtExceptionHandler mOriginalExceptionHandler;

    /**
     * The diagnostics service.
     */
    private final DiagnosticsService mDiagsService;

    /**
     * The thread dump service.
     */
    private final ThreadDumpService mThreadDumper;

    /**
     * The client reporting exceptions to the Sentry server.
     */
    private final SentryClient sentryClient;


    /**
     * Whether we're currently handling a OOM, to ignore any new OOM we get.
     */
    private AtomicBoolean handlingOOM = new AtomicBoolean(false);

    /**
     * Registers itself as the new default for global uncaught java
     * exceptions, saving the old one for use as required.
     */
    public UncaughtExceptionHandlerImpl(
            ThreadDumpService threadDumper,
            DiagnosticsService diagsService)
    {
        mDiagsService = diagsService;

        // This is saved before the default is replaced, so exceptions can still be chained to it
        // and stop() can restore it.
        mOriginalExceptionHandler = ThreadUtils.getDefaultUncaughtExceptionHandler();

        mThreadDumper = threadDumper;

        Thread.setDefaultUncaughtExceptionHandler(this);

        mDiagsService.addStateDumper(this);

        // This is created last. Its constructor reads configuration and may initialise Sentry.
        sentryClient = new SentryClient();
    }

    /**
     * Called when a thread has terminated specifically from an uncaught exception.
     */
    public void uncaughtException(Thread thread, Throwable exception)
    {
        // getAndSet lets only the first OOM, from any thread, through. Later OOMs are only logged
        // and are not passed to the original handler. The flag is never cleared.
        if ((exception instanceof OutOfMemoryError) && handlingOOM.getAndSet(true))
        {
            sLogger.info("Already handling OOM, ignore this one");
        }
        else if ((exception instanceof java.lang.InternalError)
                    && "HTHEME is null".equals(exception.getMessage()))
        {
            // This is logged only. It is not reported and not passed to the original handler.
            sLogger.info(thread + " hit Swing issue of null HTHEME, " +
                "presumably after Contrast Theme was changed");
        }
        else
        {
            try
            {
                sLogger.error("Uncaught exception hit: "
                            + exception
                            + " in " + thread);

                // Keep the details of recent exceptions for the state dump.
                SimpleDateFormat format
                        = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss:SSS aaa");

                // The key is a timestamp to the millisecond. Two exceptions in the same
                // millisecond share a key, so the later one replaces the earlier. The cache keeps
                // at most 10 entries.
                String now = format.format(new Date()) + "\n\n";

                mExceptions.put(now, exception);

                final StringWriter sw = new StringWriter();
                exception.printStackTrace(new PrintWriter(sw));
                final String stackTrace = sw.toString();

                if (exception instanceof NotConfiguredInCodecChainError)
                {
                    sLogger.error("NotConfiguredError: " +
                        exception.getMessage());
                    mDiagsService.openErrorReportFrame(
                        ReportReason.MAC_AUDIO_CONFIG_ERROR);
                }
                // No error report frame for OOM; it is handled separately.
                else if (!(exception instanceof OutOfMemoryError)) {
                    mDiagsService.openErrorReportFrame(
                            ReportReason.UNCAUGHT_EXCEPTION, stackTrace, stackTraceToErrorId(stackTrace));
                }

                ErrorReportActivator.getAnalyticsService().onEvent(
                    AnalyticsEventType.UNCAUGHT_EXCEPTION,
                    "Exception type", exception.toString(),
                    "Error message", exception.getMessage() + "",
                    "Stack trace", stackTrace
                );

                // This is last in the try, so a failure in any earlier reporting step skips the
                // Sentry capture.
                sentryClient.captureException(exception);

            }
            // Don't allow exceptions here to propogate and stop the handler
            // running.
            catch (Throwable e)
            {
            }
            finally
            {
                // Running this in finally means an OOM still leads to process exit, even if
                // reporting above threw. In production that call does not return, so the original
                // handler is not reached for an OOM.
                if (exception instanceof OutOfMemoryError)
                {
                    handleOutOfMemory();
                }
            }

            // Always pass it to the original/default handler.
            sLogger.debug("Passing exception to the exception handler.");

            mOriginalExceptionHandler.uncaughtException(thread, exception);
        }
    }

    /**
     * Converts a full stack trace into a compact "first stack line" format that helps distinguish different errors.
     * 
     * @param stackTrace of the error like "java.lang.ArithmeticException: a fake exception
     *  at TestUncaughtExceptionHandlerImpl.testStuff"
     * 
     * @return stackTraceId of the form "ArithmeticException: a fake exception at TestUncaughtExceptionHandlerImpl.testStuff"
     */
    public static String stackTraceToErrorId(String stackTrace) {
        try {
            final String [] lines = stackTrace.split(System.getProperty("line.separator"));

            // This keeps the text after the last dot of the first line. For example,
            // "java.lang.ArithmeticException: msg" gives "ArithmeticException: msg".
            final String classAndType = lines[0].split("\\.")[lines[0].split("\\.").length - 1];
            // Remove the parenthesis and other information not needed.
            final String [] secondLineSplitOnDot = lines[1].split("\\(")[0].split("\\.");
            // A frame such as "at pkg.Foo.bar(Foo.java:12)" is cut at "(" and gives "Foo.bar". A
            // one-line trace throws here, and the whole trace is returned.
            final String location = secondLineSplitOnDot[secondLineSplitOnDot.length - 2] + "." +
                    secondLineSplitOnDot[secondLineSplitOnDot.length - 1];
            return classAndType + " at " + location;
        }
        catch (Exception e) {
            sLogger.error("Error formatting stack trace", e);
        }
        // In case of errors reporting the final message, just report the whole trace.
        return stackTrace;
    }

    /**
     * Handle Java OutOfMemoryError. TODO: skip setting the property and make
     * sure that we do the minimum work possible by disabling listeners etc.
     * Test with a spike to allocate memory.
     */
    private void handleOutOfMemory()
    {
        // If the inner steps fail, the error is logged and exit still runs. If exit itself throws,
        // halt is used instead, which skips shutdown hooks.
        try
        {
            try
            {
                sLogger.error("Force quit due to out of memory");
                sLogger.logMemoryStats(Level.SEVERE);

                final int numThreads
                    = ManagementFactory.getThreadMXBean().getThreadCount();
                sLogger.error("Number threads: " + numThreads);

                final ScopedConfigurationService global
                    = ErrorReportActivator.getConfigurationService().global();
                // These properties are set before the dumps, so they are recorded even if dumping
                // fails.
                global.setProperty(PROPERTY_OUT_OF_MEMORY, true);
                global.setProperty(PROPERTY_OOM_NUM_THREADS, numThreads);

                // TODO Can this be done without allocating memory? Does
                // triggerHeapDump allocate memory?
                mThreadDumper.dumpThreads();
                if (global.getBoolean(DUMP_HEAP_ON_OOM, false))
                {
                    sLogger.info("Trigger heap dump");
                    mThreadDumper.triggerHeapDump();
                }
            }
            catch (Throwable t)
            {
                try
                {
                    sLogger.error(t);
                }
                catch (Throwable t2)
                {
                }
            }

            System.exit(ERROR_OUT_OF_MEMORY);
        }
        catch (Throwable t)
        {
            try
            {
                sLogger.error(t);
            }
            catch (Throwable t2)
            {
            }

            // halt is the last resort when System.exit threw. It uses the same exit code.
            Runtime.getRuntime().halt(ERROR_OUT_OF_MEMORY);
        }
    }

    /**
     * Restore the default uncaught exception handler.
     */
    public void stop()
    {
        Thread.setDefaultUncaughtExceptionHandler(mOriginalExceptionHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStateDumpName()
    {
        return "UncaughtException";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getState()
    {
        StringBuilder state = new StringBuilder();
        for (ConcurrentMap.Entry<String, Throwable> entry
                : mExceptions.asMap().entrySet())
        {
            state.append(entry.getKey());

            Throwable t = entry.getValue();
            // getMessage() may be null, and is then appended as "null".
            state.append("\n").append(t).append("\n").append(t.getMessage());
            for (StackTraceElement line : t.getStackTrace())
            {
                state.append("\n").append(line);
            }
            state.append("\n\n");
        }

        return state.toString();
    }
}
