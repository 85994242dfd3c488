package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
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
import net.java.dalvinix.communicator.service.insights.InsightsEventHint;
import net.java.dalvinix.communicator.service.insights.parameters.ErrorReportParameterInfo;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.ThreadUtils;

/**
 * A handler that will be invoked when an uncaught exception occurs.
 * In order to support various internal bugs that we have when an
 * exception is not handled we have to install a handler that will
 * consume an exception and generate a log.
 */
public class UncaughtExceptionHandlerImpl
    implements Thread.UncaughtExceptionHandler,
               StateDumper
{
    /**
     * The logger.
     */
    private final static Logger sLogger
        = Logger.getLogger(UncaughtExceptionHandlerImpl.class);

    private static final String PROPERTY_OUT_OF_MEMORY =
        "plugin.errorreport.OUT_OF_MEMORY";

    private static final String PROPERTY_OOM_NUM_THREADS =
        "plugin.errorreport.OOM_NUM_THREADS";

    /**
     * Whether we should perform a heap dump on out of memory.
     */
    private static final String DUMP_HEAP_ON_OOM =
        "plugin.errorreport.DUMP_HEAP_ON_OOM";

    /** Error code indicating out of memory. */
    private static final int ERROR_OUT_OF_MEMORY = 501;

    /**
     * The exceptions that has already been described (cached).
     * Once they are described they decorated with a string, a few descriptive
     * new lines and the exact date.
     */
    private final Cache<String, Throwable> mExceptions =
        CacheBuilder.newBuilder().maximumSize(10).build();

    /**
     * The exception handler that we are replacing.
     */
    private final Thread.UncaughtExceptionHandler mOriginalExceptionHandler;

    /** Diagnostics service - used to launch error report UI. */
    private final DiagnosticsService mDiagsService;

    /** Thread service - to dump the thread state. */
    private final ThreadDumpService mThreadDumper;

    /** The sentry client used for the error reports. */
    private final SentryClient sentryClient;

    /** Flag indicating whether we are handling an OOM. */
    private AtomicBoolean handlingOOM = new AtomicBoolean(false);

    /**
     * Creates an <tt>UncaughtExceptionHandlerImpl</tt>, by registering itself
     * as the default uncaught exception handler.
     * @param threadDumper thread dump service to dump thread state on
     *                     OutOfMemoryError.
     * @param diagsService diagnostics service to generate error reports.
     */
    public UncaughtExceptionHandlerImpl(
            ThreadDumpService threadDumper, DiagnosticsService diagsService)
    {
        mDiagsService = diagsService;
        // The handler that was previously installed is kept so that every exception is still
        // passed on to it, and so that stop() can put it back.
        mOriginalExceptionHandler = ThreadUtils.getDefaultUncaughtExceptionHandler();
        mThreadDumper = threadDumper;
        Thread.setDefaultUncaughtExceptionHandler(this);
        mDiagsService.addStateDumper(this);
        sentryClient = new SentryClient();
    }

    /**
     * The handler that makes all the magic with an uncaught exception.
     * Used to create a caught one for which we could provide some report.
     * @param thread the thread that throws an exception
     * @param exception the uncaught exception
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception)
    {
        // Only the first OutOfMemoryError gets handled; any later ones, possibly from other
        // threads, return at once without calling the original handler, because the first one ends
        // the process.
        if((exception instanceof OutOfMemoryError)
            && handlingOOM.getAndSet(true))
        {
            sLogger.info("Already handling OOM, ignore this one");
            return;
        }

        //check if this is the known Swing issue of a null HTHEME after
        //changing the theme to a Contrast theme
        if(exception instanceof InternalError
            && "HTHEME is null".equals(exception.getMessage()))
        {
            sLogger.info(thread.toString()
                         + " hit Swing issue of null HTHEME,"
                         + " presumably after Contrast Theme was changed");
            //this is a problem we don't recover from and cannot do much about
            // it at the moment. logging exception should be enough,
            // for any troubleshooting or information gathering
            return;
        }

        try
        {
            sLogger.error("Uncaught exception hit: " + exception + " in " + thread);
            //prepare to add an understandable message
            SimpleDateFormat format
                = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss:SSS aaa");

            //add the key
            String now = format.format(new Date()) + "\n\n";
            // The key is a timestamp with millisecond precision, so two exceptions within the same
            // millisecond overwrite each other. The cache keeps at most 10 entries.
            mExceptions.put(now, exception);

            // first dump the exception stack
            java.io.StringWriter sw = new java.io.StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();

            // next show error report window to user
            if (exception instanceof NotConfiguredInCodecChainError)
            {
                // An error that is thrown when the current audio output
                // device is not a valid one (happens on macs). We got that
                // instead of showing the normal error report, to have
                // better suggestions to resolve the situation for the user
                sLogger.error("NotConfiguredError: " + exception.getMessage());
                mDiagsService.openErrorReportFrame(
                    ReportReason.MAC_AUDIO_CONFIG_ERROR);
            }
            else if (!(exception instanceof OutOfMemoryError))
            {
                mDiagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION,
                    stackTrace, stackTraceToErrorId(stackTrace));
            }

            ErrorReportActivator.getAnalyticsService().onEvent(
                    AnalyticsEventType.UNCAUGHT_EXCEPTION,
                    "Exception type", exception.toString(),
                    "Error message", "" + exception.getMessage(),
                    "Stack trace", stackTrace);

            ErrorReportActivator.getInsightsService().logEvent(
                    InsightsEventHint.EVENT_CRASH_REPORT.name(),
                    Map.of(ErrorReportParameterInfo.CRASH_EXCEPTION.name(), exception,
                        ErrorReportParameterInfo.CRASH_SUMMARY.name(), "" + exception.getMessage(),
                        ErrorReportParameterInfo.CRASH_STACKTRACE.name(), stackTrace));

            // last, forward it to sentry.io automatic error reporting.
            sentryClient.captureException(exception);
        }
        catch(Throwable e)
        {
            sLogger.error("Error reporting the uncaught exception", e);
        }
        finally
        {
            // This is in the finally block so that the process exits even when reporting throws;
            // as a result the original handler is never reached for OutOfMemoryError.
            if (exception instanceof OutOfMemoryError)
            {
                handleOutOfMemory();
            }
        }

        sLogger.debug("Passing exception to the exception handler.");

        mOriginalExceptionHandler.uncaughtException(thread, exception);
    }

    /**
     * Takes an exception stack-trace and formats it differently to provide
     * a summary. The first line and the name and line of the first method.
     *
     * @param stackTrace the original un-formatted stack trace
     * @return an error ID for a stack trace
     */
    public static String stackTraceToErrorId(String stackTrace)
    {
        String result = stackTrace;
        try
        {
            // Splitting uses the platform line separator, so a trace built with different line
            // endings yields one line, lines[1] throws, and the full trace is returned unchanged.
            String[] lines =
                stackTrace.split(System.getProperty("line.separator"));
            // For the first line "java.lang.IllegalStateException: bad state", this keeps the text
            // after the last dot of the class name, "IllegalStateException: bad state"; dots in
            // the message are kept.
            int typeEnd = lines[0].indexOf(':') < 0 ? lines[0].length() : lines[0].indexOf(':');
            String classAndType =
                lines[0].substring(lines[0].lastIndexOf('.', typeEnd) + 1);
            String[] secondLineSplitOnDot
                = lines[1].split("\\(")[0].split("\\.");

            // For "\tat com.x.Foo.bar(Foo.java:10)", this produces "Foo.bar".
            String location = secondLineSplitOnDot[
                secondLineSplitOnDot.length - 2]
                + "." + secondLineSplitOnDot[secondLineSplitOnDot.length - 1];

            result = classAndType + " at " + location;
        }
        catch(Exception e)
        {
            sLogger.error("Error formatting stack trace", e);
        }
        return result;
    }

    /**
     * Handles an OutOfMemoryError
     */
    private void handleOutOfMemory()
    {
        //try to log memory stats here and also set the PROPERTY_OUT_OF_MEMORY
        //to be true, so that we can check for it on next start
        try
        {
            try
            {
                sLogger.error("Force quit due to out of memory");
                sLogger.logMemoryStats(Level.SEVERE);

                // store the current number of threads and record it to the
                // properties service so that on next start we can check this
                // number
                int numThreads = ManagementFactory.getThreadMXBean()
                        .getThreadCount();
                sLogger.error("Number threads: " + numThreads);

                ScopedConfigurationService global =
                    ErrorReportActivator.getConfigurationService().global();

                // These are written before the heap dump so that they survive even if the dump
                // fails; the next start can then detect the OOM.
                global.setProperty(PROPERTY_OUT_OF_MEMORY, true);
                global.setProperty(PROPERTY_OOM_NUM_THREADS, numThreads);

                mThreadDumper.dumpThreads();

                if (global.getBoolean(DUMP_HEAP_ON_OOM, false))
                {
                    sLogger.info("Trigger heap dump");
                    mThreadDumper.triggerHeapDump();
                }
            }
            catch(Throwable t)
            {
                // ignore and close
                try
                {
                    sLogger.error(t);
                }
                catch(Throwable t2)
                {
                    //nothing left to be done
                }
            }
            // Any failure in the steps above is logged and still leads to exit; System.exit runs
            // shutdown hooks and can itself throw, which the outer catch handles.
            System.exit(ERROR_OUT_OF_MEMORY);
        }
        catch(Throwable rt)//well now this is seriously bad
        {
            try
            {
                sLogger.error(rt);
            }
            catch(Throwable t)
            {
               //nothing left to be done
            }
            // halt skips the shutdown hooks and cannot throw, so it is the last resort to make
            // sure the process ends.
            Runtime.getRuntime().halt(ERROR_OUT_OF_MEMORY);
        }
    }

    /**
     * Stops this exception handler and stores its original uncaught
     * exception handler as the default uncaught exception handler.
     */
    public void stop()
    {
        // This restores the handler that was the default when this one was built, even if some
        // other code has replaced the default since.
        Thread.setDefaultUncaughtExceptionHandler(mOriginalExceptionHandler);
    };

    @Override
    public String getStateDumpName()
    {
        return "UncaughtException";
    }

    @Override
    public String getState()
    {
        StringBuilder state = new StringBuilder();
        // protect against concurrent exceptions being created and added to
        // cache.
        ConcurrentMap<String, Throwable> exceptions = mExceptions.asMap();
        // Iterating over the concurrent view does not throw when an uncaught exception adds an
        // entry at the same time; a dump may or may not include that new entry.
        for (Map.Entry<String, Throwable> entry : exceptions.entrySet())
        {
            state.append(entry.getKey());
            Throwable t = entry.getValue();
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
