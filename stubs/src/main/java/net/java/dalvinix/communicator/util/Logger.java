// Stand-in for the communicator's Logger, over java.util.logging. Once the host has set the system
// properties SC_HOME_DIR_LOCATION and SC_HOME_DIR_NAME, every log goes to the home folder's log
// folder, in the files ErrorReportZipper collects: accession<u>.log.<generation> (everything) and
// accession-errors<u>-<generation>.log (warnings and errors).
package net.java.dalvinix.communicator.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger
{
    public static final String SC_HOME_DIR_LOCATION =
        "net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION";

    public static final String SC_HOME_DIR_NAME =
        "net.java.dalvinix.communicator.SC_HOME_DIR_NAME";

    private static final int LOG_FILE_LIMIT = 5_000_000;

    private static final int LOG_FILE_COUNT = 5;

    private static boolean sFilesOpen = false;

    private final java.util.logging.Logger mLogger;

    private Logger(String name)
    {
        mLogger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(Class<?> clazz)
    {
        openLogFiles();
        return new Logger(clazz.getName());
    }

    /**
     * Adds the log files to the root logger, once, when the host has named its home folder.
     */
    private static synchronized void openLogFiles()
    {
        String location = System.getProperty(SC_HOME_DIR_LOCATION);
        String name = System.getProperty(SC_HOME_DIR_NAME);
        if (sFilesOpen || location == null || name == null)
        {
            return;
        }
        File logDir = new File(new File(location, name), "log");
        logDir.mkdirs();
        try
        {
            java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
            root.addHandler(fileHandler(new File(logDir, "accession%u.log.%g"), Level.ALL));
            root.addHandler(fileHandler(new File(logDir, "accession-errors%u-%g.log"), Level.WARNING));
            java.util.logging.Logger.getLogger("net.java.dalvinix").setLevel(Level.FINE);
            sFilesOpen = true;
        }
        catch (IOException e)
        {
            System.err.println("Cannot open log files in " + logDir + ": " + e);
        }
    }

    private static Handler fileHandler(File pattern, Level level) throws IOException
    {
        Handler handler = new FileHandler(pattern.getPath(), LOG_FILE_LIMIT, LOG_FILE_COUNT, true);
        handler.setLevel(level);
        handler.setFormatter(new Formatter()
        {
            @Override
            public String format(LogRecord record)
            {
                StringWriter out = new StringWriter();
                out.write(String.format("%1$tF %1$tT.%1$tL %2$s %3$s: %4$s%n", record.getMillis(),
                    record.getLevel(), record.getLoggerName(), record.getMessage()));
                if (record.getThrown() != null)
                {
                    record.getThrown().printStackTrace(new PrintWriter(out));
                }
                return out.toString();
            }
        });
        return handler;
    }

    private void log(Level level, Object msg, Throwable t)
    {
        mLogger.log(level, String.valueOf(msg), t);
    }

    public void entry()
    {
        log(Level.FINER, "ENTRY " + caller(), null);
    }

    public void exit()
    {
        log(Level.FINER, "EXIT " + caller(), null);
    }

    private static String caller()
    {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        return stack.length > 2 ? stack[2].getMethodName() : "";
    }

    public void debug(Object msg)
    {
        log(Level.FINE, msg, null);
    }

    public void info(Object msg)
    {
        log(Level.INFO, msg, null);
    }

    /**
     * Logs what the user did.
     */
    public void user(Object msg)
    {
        log(Level.INFO, "USER: " + msg, null);
    }

    public void warn(Object msg)
    {
        log(Level.WARNING, msg, null);
    }

    public void error(Object msg)
    {
        log(Level.SEVERE, msg, null);
    }

    public void error(Object msg, Throwable t)
    {
        log(Level.SEVERE, msg, t);
    }

    /**
     * Logs how much memory the JVM holds, has free and may take.
     */
    public void logMemoryStats(Level level)
    {
        Runtime runtime = Runtime.getRuntime();
        log(level, "Memory: total " + runtime.totalMemory() + ", free " + runtime.freeMemory()
            + ", max " + runtime.maxMemory(), null);
    }
}
