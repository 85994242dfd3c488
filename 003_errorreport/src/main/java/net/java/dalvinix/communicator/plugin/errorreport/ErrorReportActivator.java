/*
 * Starts and stops the error-report bundle. start stores the bundle context, reads QA and branding
 * settings, registers a thread-dump service, a diagnostics service and a help-menu entry, installs
 * an uncaught-exception handler and an EDT hang detector, reports an out-of-memory crash flagged
 * by an earlier run, and schedules GC log pruning. The static getters look up OSGi services
 * through the stored context and cache them, so they only work once start has run. The thread-dump
 * and diagnostics instances built in start are shared with the handler, the hang detector and
 * checkForOOMCrash, which is why they are registered first.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.EDTHangDetector;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.ThreadDumpServiceImpl;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.UncaughtExceptionHandlerImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.SystemUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for error report bundle.
 *
 */
public class ErrorReportActivator implements BundleActivator
{
    /**
     * Global flag read and then cleared by checkForOOMCrash on every start; when true, a crash
     * report for the previous run is raised.
     */
    private static final String PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY = "plugin.errorreport.OUT_OF_MEMORY";
    /**
     * Thread count stored alongside the OOM flag and sent as the "numThreads" analytics parameter;
     * an empty string when unset.
     */
    private static final String PROPERTY_OOM_NUM_THREADS = "plugin.errorreport.OOM_NUM_THREADS";
    /**
     * Branding limit on error reports; the default of 0 turns data sending off in start.
     */
    private static final String MAX_ERRORS = "plugin.errorreport.BRANDING_MAX_ERRORS";

    private static ResourceManagementService sResourcesService = null;

    private static final Logger sLogger =
                                          Logger.getLogger(ErrorReportActivator.class);

    private static BundleContext sBundleContext;

    /**
     * Filled only by the callback passed in getCPCos, so it stays null until that callback has
     * run.
     */
    private static CPCos sCPCos = null;
    private static ConfigurationService sConfigurationService = null;
    /**
     * Found through the service registry by getDiagnosticsService, unlike sDiagsService, which
     * holds the instance this activator creates and registers itself.
     */
    private static DiagnosticsService sDiagnosticsService = null;
    private static UIService sUIService = null;
    private static AnalyticsService sAnalyticsService = null;
    private static InsightsService sInsightsService = null;
    private static CommPortalService sCommPortalService = null;
    private static PacketLoggingService sPacketLoggingService = null;
    private static HeadsetManagerService sHeadsetManager = null;
    /**
     * Created in registerThreadDumpService and returned directly by getThreadDumpService with no
     * registry lookup, so it is null before start.
     */
    private static ThreadDumpServiceImpl sThreadDumpService = null;
    private static ThreadingService sThreadingService = null;
    private static UpdateService sUpdateService = null;
    private static DiagnosticsService sDiagsService = null;
    private UncaughtExceptionHandlerImpl mUncaughtExceptionHandler;
    private static GlobalDisplayDetailsService sGlobalDisplayDetailsService = null;
    /**
     * These three settings are read in start before registerDiagnosticsService, which passes them
     * to DiagnosticsServiceImpl.
     */
    private boolean qaMode;
    private int maxErrors;
    private boolean showUncaughtExceptions;
    private Timer mGCLogDeletionTimer;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long GC_LOG_DELETION_INTERVAL = 86400000L;

    @Override
    public void start(BundleContext context) {
        sLogger.entry();
        sBundleContext = context;
        final ConfigurationService cfg = getConfigurationService();
        this.qaMode = ConfigurationUtils.isQaMode();
        this.showUncaughtExceptions = ConfigurationUtils.isShowingUncaughtExceptions();
        // A value of 5 enables data sending and passes 5 to the diagnostics service; an unset
        // value gives 0, which disables sending.
        this.maxErrors = cfg.global().getInt(MAX_ERRORS, 0);
        sLogger.info("Max errors read from tailored brandings: " + this.maxErrors);
        ConfigurationUtils.setDataSendingEnabled(this.maxErrors > 0);
        // Both services must exist before the handler, the hang detector and checkForOOMCrash,
        // which all use sThreadDumpService or sDiagsService.
        registerThreadDumpService();
        registerDiagnosticsService();
        registerMenuItem();
        mUncaughtExceptionHandler = new UncaughtExceptionHandlerImpl(sThreadDumpService, sDiagsService);
        new EDTHangDetector(sThreadDumpService);
        checkForOOMCrash();
        // The background report sender is not started in QA mode.
        if (!qaMode)
        {
            new ErrorReportSender().start();
        }

        // The timer is cancelled in stop so that its thread ends with the bundle.
        mGCLogDeletionTimer = new Timer("GC log deletion timer");
        // Run immediately, then once every day
        mGCLogDeletionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                deleteGCLogs();
            }
        }, 0, GC_LOG_DELETION_INTERVAL);

        sLogger.exit();
    }

    /**
     * The class of service is cached only if getClassOfService runs its callback before returning.
     * Otherwise this call returns null, and a later call returns the value once the callback has
     * stored it.
     */
    public static CPCos getCPCos() {
        if (sCPCos == null) {
            ClassOfServiceService cosService =
                    ServiceUtils.getService(
                            sBundleContext,
                            ClassOfServiceService.class);
            if(cosService != null) {
                cosService.getClassOfService(classOfService -> {
                    sCPCos = classOfService;
                });
            }
            if (sCPCos == null) {
                sLogger.info("Unable to get the class of service " +
                        "synchronously, so returning null");
            }
        }
        return sCPCos;
    }

    /**
     * Deletes old GC logs from previous runs, keeping the two most recent ones. Logs of the current process and
     * "gc.log" files are never deleted.
     */
    @VisibleForTesting
    static void deleteGCLogs() {
        // The current process's logs are skipped by matching names that begin "gc.<pid>".
        var pid = ProcessHandle.current().pid();

        var logFolder = new File(getGCLogDirectory());
        // With pid 1234, "gc.1234.log" and "gc.log.0" are excluded, while "gc.999.log" is a
        // candidate for deletion.
        var gcLogList = logFolder.listFiles(((dir, name) -> (name.startsWith("gc.") && !name.startsWith("gc." + pid)
                && !name.startsWith("gc.log"))));
        // File.listFiles returns null when the folder is missing or cannot be read, and then
        // nothing is deleted.
        if (gcLogList != null) {
            Arrays.sort(gcLogList, Comparator.comparingLong(File::lastModified));
            // delete oldest first, keep the two newest
            for (var i = 0; i < gcLogList.length - 2; i++) {
                gcLogList[i].delete();
            }
        }
    }

    /**
     * Gets the directory used to store GC logs: the "log" sub-directory of the SC home dir.
     */
    @VisibleForTesting
    protected static String getGCLogDirectory() {
        // The path comes from system properties, unlike getHeapDumpFiles, which takes it from the
        // configuration service.
        var homeLocation = SystemUtils.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
        var dirName = SystemUtils.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME");

        return  homeLocation + File.separator + dirName + File.separator + "log";
    }

    /**
     * When the flag is set, this logs the crash, sends an OOM analytics event with the thread
     * count, flushes analytics at once and opens the report frame with the OOM reason. The flag is
     * cleared whether or not it was set, so each crash is reported only once. It needs
     * sDiagsService, so it must follow registerDiagnosticsService.
     */
    @VisibleForTesting
    void checkForOOMCrash() {
        boolean oomCrashLastTime = getConfigurationService().
            global().getBoolean(PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY, false);
        if (oomCrashLastTime) {
            String oomNumThreads = getConfigurationService().global().getString(PROPERTY_OOM_NUM_THREADS, "");
            sLogger.error("=== Creating log for previous OOM crash ===");

            getAnalyticsService().onEvent(AnalyticsEventType.OOM_LAST_TIME,
                new String[] {
                    "numThreads", oomNumThreads
                });
            getAnalyticsService().dumpImmediately(false);

            sDiagsService.openErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME);
        }
        getConfigurationService().global().setProperty(
            PROPERTY_PROGRAM_CRASHED_OUT_OF_MEMORY, false);
    }

    private void registerMenuItem() {
        // The Swing menu component is built and registered later on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Add help menu item
                ErrorReportMenuItemComponent menuItem =
                        new ErrorReportMenuItemComponent(Container.CONTAINER_HELP_MENU);

                // Registered with a CONTAINER_ID property set to the help-menu id, so that the
                // component is tied to that container.
                Hashtable<String, String> helpMenuFilter = new Hashtable<String, String>();
                helpMenuFilter.put(Container.CONTAINER_ID,
                                   Container.CONTAINER_HELP_MENU.getID());

                sBundleContext.registerService(PluginComponent.class.getName(),
                                               menuItem,
                                               helpMenuFilter);
            }
        });
    }

    private void registerThreadDumpService() {
        // The instance is kept in a static field so that the handler and the hang detector created
        // in start can share it.
        sThreadDumpService = new ThreadDumpServiceImpl();
        sBundleContext.registerService(net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService.class.getName(),
                                       sThreadDumpService,
                                       null);
    }

    private void registerDiagnosticsService() {
        sDiagsService = new DiagnosticsServiceImpl(this.qaMode, this.maxErrors, this.showUncaughtExceptions);
        sBundleContext.registerService(DiagnosticsService.class.getName(),
                                       sDiagsService,
                                       null);
    }

    /**
     * Logs a final thread dump for diagnosis and cancels the GC log deletion timer. Registered
     * services and cached statics are left as they are.
     */
    @Override
    public void stop(BundleContext context) {
        sLogger.debug("Plugin stopping");
        if (mGCLogDeletionTimer != null) {
            mGCLogDeletionTimer.cancel();
        }
        if (sThreadDumpService != null) {
            sLogger.info("Dumping thread info");
            sLogger.info(sThreadDumpService.getThreads());
        }
        if(mUncaughtExceptionHandler != null){
            mUncaughtExceptionHandler.stop();
        }
    }

    /**
     * Every lazy getter below follows the same pattern: a found service is cached for good, while
     * a null result is looked up again on the next call.
     */
    public static ConfigurationService getConfigurationService() {
        if ( sConfigurationService == null )
            sConfigurationService = ServiceUtils.getService(sBundleContext, ConfigurationService.class);
        return sConfigurationService;
    }

    public static DiagnosticsService getDiagnosticsService() {
        if (sDiagnosticsService == null) {
            sDiagnosticsService = ServiceUtils.getService(
                    sBundleContext,
                    DiagnosticsService.class);
        }
        return sDiagnosticsService;
    }

    public static ThreadingService getThreadingService() {
        if (sThreadingService == null) {
            sThreadingService = ServiceUtils.getService(
                    sBundleContext,
                    ThreadingService.class);
        }
        return sThreadingService;
    }

    protected static UIService getUIService() {
        if (sUIService == null) {
            sUIService = ServiceUtils.getService(
                    sBundleContext, UIService.class);
        }
        return sUIService;
    }

    public static PacketLoggingService getPacketLoggingService() {
        if (sPacketLoggingService == null) {
            sPacketLoggingService = ServiceUtils.getService(
                    sBundleContext,
                    PacketLoggingService.class);
        }
        return sPacketLoggingService;
    }

    public static AnalyticsService getAnalyticsService() {
        if (sAnalyticsService == null) {
            sAnalyticsService = ServiceUtils.getService(
                    sBundleContext,
                    AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    public static InsightsService getInsightsService() {
        if (sInsightsService == null) {
            sInsightsService = ServiceUtils.getService(
                    sBundleContext,
                    InsightsService.class);
        }
        return sInsightsService;
    }

    public static CommPortalService getCommPortalService() {
        if (sCommPortalService == null) {
            sCommPortalService = ServiceUtils.getService(sBundleContext,
                CommPortalService.class);
        }

        return sCommPortalService;
    }

    /**
     * This returns the instance created in start rather than querying the registry.
     */
    public static ThreadDumpService getThreadDumpService() {
        return sThreadDumpService;
    }

    public static HeadsetManagerService getHeadsetManager() {
        if (sHeadsetManager == null) {
            sHeadsetManager = ServiceUtils.getService(
                    sBundleContext,
                    HeadsetManagerService.class);
        }
        return sHeadsetManager;
    }

    public static UpdateService getUpdateService() {
        if (sUpdateService == null) {
            sUpdateService = ServiceUtils.getService(
                    sBundleContext,
                    UpdateService.class);
        }
        return sUpdateService;
    }

    public static ResourceManagementService getResources() {
        if (sResourcesService == null) {
            sResourcesService  =
                ServiceUtils.getService(sBundleContext, ResourceManagementService.class);
        }
        return sResourcesService;
    }

    /**
     * Get the global display details factory service.
     *
     * @return The global display details factory service.
     */
    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService() {
        if (sGlobalDisplayDetailsService == null)
        {
            sGlobalDisplayDetailsService =
                ServiceUtils.getService(sBundleContext, GlobalDisplayDetailsService.class);
        }
        return sGlobalDisplayDetailsService;
    }

    /**
     *Collects all the heap files and returns them as a map
     *
     * @return A Map containing heap file name as key and its absolute path as value
     */
    public static Map<String, String> getHeapDumpFiles() {
        Map<String, String> heapDumpFiles = new HashMap<>();
        // The folder is the "log" directory under the configured home location, and the same
        // folder that getGCLogDirectory builds from system properties.
        String logFolderAddress = getConfigurationService().global().getScHomeDirLocation() + File.separator
            + getConfigurationService().global().getScHomeDirName() + File.separator + "log";

        File logFolder = new File(logFolderAddress);
        File[] logFiles = logFolder.listFiles();
        // A missing or unreadable folder gives an empty map. Only direct children whose names end
        // in ".hprof" are included, matched case-sensitively.
        if (logFiles != null) {
            for (File logFile : logFiles) {
                if (logFile.getName().endsWith(".hprof")) {
                    heapDumpFiles.put(logFile.getName(),logFile.getAbsolutePath());
                }
            }
        }
        return heapDumpFiles;
    }
}
