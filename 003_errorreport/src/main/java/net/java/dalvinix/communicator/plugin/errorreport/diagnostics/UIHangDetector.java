package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Detect UI hangs (and recovery from those hangs).
 */
public abstract class UIHangDetector
{
    private static final Logger sLog = Logger.getLogger(UIHangDetector.class);

    /** Property - number of milliseconds to delay before assuming a hang. */
    private static final String PROPERTY_HANG_DELAY =
        "plugin.errorreport.HANG_DELAY_MS";

    /**
     * A single threaded executor which executes scheduled tasks started with
     * {@link #startUIHangDetection()}.
     */
    private final ScheduledExecutorService
            mHangDetectionScheduler = Executors.newSingleThreadScheduledExecutor(task ->
            {
                // A daemon, so the detector does not keep the process alive.
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                return thread;
            });

    /** Number of milliseconds to delay before assuming a hang. */
    private final long mHangDelay;

    /** Holds a thread for the UI/worker thread. */
    private volatile Thread mThread;

    /** Thread service - to dump the thread state. */
    private final ThreadDumpService mThreadDumper;

    private final ThreadMXBean threadBean =
            ManagementFactory.getThreadMXBean();

    /*
     * Parameter for the Busy thread detection
     */
    private static final int BUSY_THREAD_THRESHOLD = 90;

    private static final int BUSY_THREAD_SAMPLE_RATE = 5000;

    private static boolean sBusyThreadStarted = false;

    /** String identifying this hang detector instance */
    private final String mType;

    /** Event type for hang detection events */
    private final AnalyticsEventType mHangEvent;

    /** Event type for hang-recover events */
    private final AnalyticsEventType mRecoverEvent;

    /**
     * Creates a new UIHangDetector.
     *
     * @param type identifies the UI type - "UI" or "Worker"
     * @param hangEvent analytics event to send on detecting hang
     * @param recoverEvent analytics event to send after hang is over
     * @param threadDumper the thread dumper service used to dump thread
     * stacks.
     */
    public UIHangDetector(
            String type,
            AnalyticsEventType hangEvent,
            AnalyticsEventType recoverEvent,
            ThreadDumpService threadDumper)
    {
        mThreadDumper = threadDumper;
        mType = type;
        mHangEvent = hangEvent;
        mRecoverEvent = recoverEvent;

        // A missing or unset property falls back to 5000 ms, so a hang is reported only after the
        // monitored thread has been unresponsive for about five seconds.
        mHangDelay = ErrorReportActivator.getConfigurationService()
                .global()
                .getLong(PROPERTY_HANG_DELAY, 5000);

        runOnThread(new Runnable()
        {
            @Override
            public void run()
            {
                // This runs on the monitored thread itself, so mThread stays null until that
                // thread gets round to the task; a hang report before then has no stack.
                mThread = Thread.currentThread();
            }
        });

        // Busy-thread sampling is shared by every detector in the process, so only the first
        // instance to be constructed actually starts it.
        startBusyThreadDetection();
        startUIHangDetection();
    }

    /**
     * Executes the supplied {@link Runnable} on the thread being monitored
     * by this hang detector.
     * @param task task to run
     */
    protected abstract void runOnThread(Runnable task);

    /**
     * Executes the supplied {@link Runnable} using a thread.
     *
     * @param task The {@link Runnable} to execute.
     */
    protected abstract void runUsingWorkerThread(Runnable task);

    /**
     * Schedules a task to run on the {@link #mHangDetectionScheduler} to detect
     * UI hangs.
     */
    private void startUIHangDetection()
    {
        // Each cycle schedules exactly one timer, and the next cycle is started only from inside
        // the worker task, so no more than one probe is ever outstanding.
        mHangDetectionScheduler.schedule(
                createTimer(),
                mHangDelay,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Create a new timer task, which reports a hang if a task scheduled on
     * the worker thread is not executed within the specified delay.
     */
    private Runnable createTimer()
    {
        // This fires only if the worker task below has not cancelled it within mHangDelay, and it
        // reports the hang once for each probe that expires.
        final Runnable logThreadDump = new Runnable()
        {
            public void run()
            {
                sLog.warn("********* DETECTED " + mType + " HANG *********");

                sLog.warn(mThreadDumper.getThreads());

                final long startTime = System.currentTimeMillis();
                StringBuilder stack = new StringBuilder();
                // This captures the stack of the monitored thread while it is still stuck, which
                // the thread dump alone does not tie to this particular hang.
                Thread thread = mThread;
                for (StackTraceElement ste :
                        thread == null ? new StackTraceElement[0] : thread.getStackTrace())
                {
                    stack.append(ste.toString()).append("\n");
                }
                ErrorReportActivator.getAnalyticsService().onEvent(mHangEvent,
                        "start time", String.valueOf(startTime),
                        mType + " stack", stack.toString());

                // schedule recover event logging
                runOnThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sLog.warn(mType + " recovered");

                        // This is the time from hang detection to recovery, not from the start of
                        // the hang; the full stall is roughly this value plus mHangDelay.
                        long timeToRecover = System.currentTimeMillis() - startTime;
                        ErrorReportActivator.getAnalyticsService().onEvent(
                                mRecoverEvent,
                                "start time", String.valueOf(startTime),
                                "l", String.valueOf(timeToRecover));
                    }
                });
            }
        };

        return new Runnable()
        {
            public void run()
            {
                // The hang report is armed first and disarmed only when the worker task runs, so a
                // worker thread that never runs leaves it free to fire.
                final ScheduledFuture<?> expirationHandle =
                        mHangDetectionScheduler.schedule(
                                logThreadDump,
                                mHangDelay,
                                TimeUnit.MILLISECONDS);

                runUsingWorkerThread(new Runnable()
                {
                    public void run()
                    {
                        // clear pending timer
                        expirationHandle.cancel(false);

                        // restart the timer
                        startUIHangDetection();
                    }
                });
            }
        };
    }

    private void startBusyThreadDetection()
    {
        // This static flag is neither volatile nor synchronized, so it prevents duplicate sampler
        // threads only when detectors are constructed on a single thread.
        if (sBusyThreadStarted)
        {
            return;
        }

        sBusyThreadStarted = true;

        Thread busyThread = new Thread("BusyThreadDetectionThread")
        {
            @Override
            public void run()
            {
                HashMap<Thread, Long> lastThreadTimes = null;
                long lastThreadTimesTimestamp = 0;
                sLog.debug("Start UI busy detection");

                // The loop never ends; the thread is a daemon, so it runs for the life of the
                // process without keeping it alive.
                while(true)
                {
                    HashMap<Thread, Long> newThreadTimes = new
                            HashMap<Thread, Long>();
                    Map<Thread, StackTraceElement[]> threadMap =
                            Thread.getAllStackTraces();
                    Set<Thread> allThreads = threadMap.keySet();
                    for (Thread thread : allThreads)
                    {
                        long id = thread.getId();
                        newThreadTimes.put(thread,
                                threadBean.getThreadCpuTime(id));
                    }
                    long timeNow = System.currentTimeMillis();

                    if(lastThreadTimes != null)
                    {
                        for (Thread thread : allThreads)
                        {
                            // Threads that first appear in this sample have no baseline yet, so
                            // they are measured from the next sample onwards.
                            if (!lastThreadTimes.containsKey(thread))
                            {
                                continue;
                            }
                            long oldTime = lastThreadTimes.get(thread);
                            long newTime = newThreadTimes.get(thread);
                            // CPU time is in nanoseconds and the interval in milliseconds, so
                            // dividing by 10000 × ms gives a percentage. For example, 4.6e9 ns
                            // over 5000 ms gives 4.6e9 / 5e7 = 92%. Integer division rounds down.
                            long percent =
                                    ((newTime - oldTime) / (10000 *
                                            (timeNow - lastThreadTimesTimestamp)));

                            // Only a thread that used more than 90% of one core across the whole
                            // interval gets logged, together with its stack.
                            if(percent > BUSY_THREAD_THRESHOLD)
                            {
                                StringBuffer threadString =
                                        new StringBuffer();
                                long id = thread.getId();
                                threadString.append("Thread CPU usage ").
                                        append(percent).append("% :").
                                        append(thread.getName()).
                                        append(", id: ").
                                        append(id).
                                        append("\tpriority: ").
                                        append(thread.getPriority()).
                                        append("\t cpuTime: ").
                                        append(newTime).
                                        append(" (of which ").
                                        append((newTime-oldTime)/1000000).
                                        append("ms was in the past ").
                                        append(BUSY_THREAD_SAMPLE_RATE).
                                        append("ms )").
                                        append("\t userTime: ").
                                        append(threadBean.
                                                getThreadUserTime(id));

                                sLog.warn(threadString.toString());
                                StackTraceElement[] stack =
                                        threadMap.get(thread);
                                StringBuffer stackString = new StringBuffer();
                                stackString.append("Stack:\n");
                                for (StackTraceElement stackTraceElement:
                                        stack)
                                {
                                    stackString.append(stackTraceElement.
                                            toString()).append("\n");
                                }
                                sLog.warn(stackString.toString());
                            }
                        }
                    }
                    lastThreadTimes = newThreadTimes;
                    lastThreadTimesTimestamp = timeNow;

                    try
                    {
                        // An interrupt is swallowed and sampling carries on, so this thread cannot
                        // be stopped by interrupting it.
                        Thread.sleep(BUSY_THREAD_SAMPLE_RATE);
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        };
        busyThread.setDaemon(true);
        busyThread.start();
    }
}
