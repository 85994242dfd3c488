package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jitsi.service.configuration.ConfigurationService;

/**
 * Implementation of the {@link ThreadDumpService}.
 */
public class ThreadDumpServiceImpl
        implements ThreadDumpService
{
    /**
     * The line separator.
     */
    private static final String lineSeparator
        = System.getProperty("line.separator");

    /**
     * The <tt>ThreadMXBean</tt> used to retrieve thread information.
     */
    private static final ThreadMXBean mbean =
            ManagementFactory.getThreadMXBean();

    /**
     * The <tt>Logger</tt> used by the <tt>ThreadDumpServiceImpl</tt> class
     * for logging.
     */
    private static final Logger logger =
            Logger.getLogger(ThreadDumpServiceImpl.class);

    /**
     * The location of the log folder.
     */
    private final String logLocation;

    /**
     * Creates a <tt>ThreadDumpServiceImpl</tt>.
     */
    public ThreadDumpServiceImpl()
    {
        ConfigurationService cfg
            = ErrorReportActivator.getConfigurationService();

        // Dumps go to <home location>/<home dir name>/log. The folder is not created here, so
        // writing a dump fails with an IOException if it does not exist.
        logLocation = cfg.global().getScHomeDirLocation()
                + File.separator
                + cfg.global().getScHomeDirName()
                + File.separator
                + "log";
    }

    /**
     * Returns a string representation of the threads.
     *
     * @return the thread dump
     */
    @Override
    public String getThreads()
    {
        // Any deadlock report is written before the per-thread stacks, so it heads the dump.
        StringBuffer buf = new StringBuffer();
        fetchDeadlocks(buf);
        printThreadDump(buf);

        return buf.toString();
    }

    /**
     * Dumps all threads to a file and the output is stored in the log
     * directory in a file named "threadDump.txt".
     *
     * @throws IOException if the dump file cannot be written
     */
    @Override
    public void dumpThreads()
        throws IOException
    {
        // PrintWriter(String) truncates an existing file, so each call replaces the previous
        // thread dump.
        try (PrintWriter out
            = new PrintWriter(logLocation + File.separator + "threadDump.txt"))
        {
            out.println("Time: " + (new Date()));
            out.println(getThreads());
        }
    }

    @Override
    public void triggerHeapDump()
        throws IOException
    {
        // Heap dumps listed by ErrorReportActivator are deleted first, so that repeated dumps do
        // not pile up in the log folder.
        cleanUpOldHeapDumps();

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        HotSpotDiagnosticMXBean mxBean
            = ManagementFactory.newPlatformMXBeanProxy(
                server, "com.sun.management:type=HotSpotDiagnostic",
                HotSpotDiagnosticMXBean.class);

        // The file is named by process ID, for example heapdump.12345.hprof. dumpHeap throws an
        // IOException if the file already exists, so a second dump in the same process fails
        // unless the cleanup above removed the first.
        String filename = "heapdump." + ProcessHandle.current().pid() + ".hprof";

        // Trigger heap dump.
        // Note live:true forces full garbage collection, to minimize size.
        mxBean.dumpHeap(logLocation + File.separator + filename, true);
        logger.info("Triggered heap dump to " + filename);

        // Log checksum of file
        try (FileInputStream fileInputStream =
             new FileInputStream(logLocation + File.separator + filename))
        {
            // The whole dump is read back to hash it, so this step takes time in proportion to the
            // dump size.
            String checksum = DigestUtils.sha512Hex(fileInputStream);
            logger.info(filename + " heap dump file checksum is " + checksum);
        }
    }

    /**
     * Iterates through the dump files in the persisted list of heap dumps
     * and deletes them.
     */
    private void cleanUpOldHeapDumps()
    {
        for (Map.Entry<String, String> entry
                : ErrorReportActivator.getHeapDumpFiles().entrySet())
        {
            logger.info("Delete old heap dump file " + entry.getKey());
            File f = new File(entry.getValue());
            FileUtils.deleteFile(f);
        }
    }

    private static void printThreadDump(StringBuffer writer)
    {
        // The ID-to-Thread map is used only to look up priority. A thread that starts or ends
        // between this snapshot and dumpAllThreads has no entry and is printed with priority -1.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();

        Map<Long, Thread> threadIdMap = new HashMap<>(threads.size());
        for (Thread thread : threads)
        {
            threadIdMap.put(thread.getId(), thread);
        }

        // Passing true for both flags requests locked monitors and synchronizers. printStack lists
        // these, and without the flags those lists would be empty.
        ThreadInfo[] threadInfos = mbean.dumpAllThreads(true, true);

        writer.append("Number of threads: ")
              .append(threadInfos.length)
              .append(lineSeparator);

        for (ThreadInfo threadInfo : threadInfos)
        {
            printStack(threadIdMap.get(threadInfo.getThreadId()),
                       threadInfo,
                       writer);
        }
    }

    private static void printStack(Thread thread,
                                   ThreadInfo threadInfo,
                                   StringBuffer writer)
    {
        String threadName = threadInfo.getThreadName();
        long threadId = threadInfo.getThreadId();
        Thread.State threadState = threadInfo.getThreadState();
        StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();

        // -1 marks a thread with no Thread object: deadlock entries pass null, and so do threads
        // missing from the ID map.
        int priority = thread == null ? -1 : thread.getPriority();

        writeln(writer, String.format(
            "%sThread %s [%d]: "
                + "(state = %s)"
                + " (priority = %s)",
            lineSeparator,
            threadName,
            threadId,
            threadState,
            priority));

        writeln(writer,
                "Locked monitors " + Arrays.toString(
                        threadInfo.getLockedMonitors()));
        writeln(writer,
                "Locked synchronizers " + Arrays.toString(
                        threadInfo.getLockedSynchronizers()));

        // Lock wait details are printed only for BLOCKED threads.
        if (threadState == Thread.State.BLOCKED)
        {
            writeln(writer, "Blocked for " + threadInfo.getBlockedTime());
            writeln(writer, "Waiting for " + threadInfo.getLockName());
            writeln(writer, "Owned by " + threadInfo.getLockOwnerName()
                + ", " + threadInfo.getLockOwnerId());
        }

        for (StackTraceElement stackTraceElement : stackTraceElements)
        {
            writeln(writer, String.format(" - %s", stackTraceElement.toString()));
        }
    }

    /**
     * Deadlock text is appended to buf before analytics is tried, so the dump keeps it if sending
     * fails. Only IllegalStateException is caught; other runtime exceptions propagate out of
     * getThreads.
     */
    private static void fetchDeadlocks(StringBuffer buf)
    {
        List<ThreadInfo> deadlocks = findDeadlocks();
        if (!deadlocks.isEmpty())
        {
            StringBuffer deadlocksBuf = new StringBuffer();
            printDeadlocks(deadlocks, deadlocksBuf);
            buf.append(deadlocksBuf);

            try
            {
                sendDeadlocksAnalyticsEvent(deadlocks, deadlocksBuf);
            }
            catch (IllegalStateException e)
            {
                logger.error("Error sending analytics", e);
            }
        }
    }

    private static void sendDeadlocksAnalyticsEvent(
        List<ThreadInfo> deadlocks, StringBuffer deadlocksBuf)
    {
        StringBuffer stacks = new StringBuffer();
        for (ThreadInfo threadInfo : deadlocks)
        {
            // Passing null prints priority -1 for each deadlocked thread.
            printStack(null, threadInfo, stacks);
        }

        ErrorReportActivator.getAnalyticsService().onEvent(
            AnalyticsEventType.DEADLOCK,
            "deadlocks", deadlocksBuf.toString(),
            "stacktraces", stacks.toString());
    }

    private static void printDeadlocks(List<ThreadInfo> deadlocks,
                                       StringBuffer buf)
    {
        writeln(buf, "Deadlock detected");
        writeln(buf, "=================");

        // print info for each thread in the deadlock
        for (ThreadInfo thread : deadlocks)
        {
            writeln(buf, String.format(
                "%s\"%s\":", lineSeparator, thread.getThreadName()));
            writeln(buf, String.format("  waiting to lock Monitor of %s ",
                thread.getLockName()));
            writeln(buf, String.format("  which is held by \"%s\"",
                thread.getLockOwnerName()));
        }
    }

    /**
     * Writes a string to the given StringBuffer followed by the
     * System's line.separator property
     *
     * @param buf the StringBuffer to write to
     * @param string the string to write
     */
    private static void writeln(StringBuffer buf, String string)
    {
        // The system line separator is used, so dump lines match the platform's line ending.
        buf.append(String.format("%s%s", string, lineSeparator));
    }

    /**
     * Finds and returns information about deadlocked threads.
     * @return a list of ThreadInfo objects for threads that are either
     * monitor and/or synchronizer deadlocked
     */
    private static List<ThreadInfo> findDeadlocks()
    {
        long[] monitorDeadlockedThreads;
        // findDeadlockedThreads also covers ownable synchronizers but needs synchronizer usage
        // support. Without that support, only monitor deadlocks are found.
        if (mbean.isSynchronizerUsageSupported())
        {
            // find deadlocks involving monitors and synchronizers
            monitorDeadlockedThreads = mbean.findDeadlockedThreads();
        }
        else
        {
            // find deadlocks involving monitors
            monitorDeadlockedThreads = mbean.findMonitorDeadlockedThreads();
        }

        // Both finder calls return null, not an empty array, when no thread is deadlocked.
        if (monitorDeadlockedThreads == null)
        {
            return Collections.emptyList();
        }
        else
        {
            // With locked monitors and synchronizers, which also brings the stack traces.
            return Arrays.asList(mbean.getThreadInfo(monitorDeadlockedThreads, true, true));
        }
    }
}
