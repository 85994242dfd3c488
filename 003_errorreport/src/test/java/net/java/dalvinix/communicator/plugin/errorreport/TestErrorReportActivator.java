/*
 * Exercises ErrorReportActivator against a temporary home directory. setUp creates a "log" folder
 * filled with empty GC log files: some carry this JVM's PID, some carry random other PIDs, and
 * some carry no PID, alongside accession logs. It also opens static mocks of ServiceUtils,
 * UtilActivator, ConfigurationUtils, SystemUtils and Sentry, so that service lookups return shared
 * mocks and home-directory lookups point at the temporary folder. after() resets those shared
 * mocks and closes every static mock so the next test can reopen them. The tests check reporting
 * of a recorded out-of-memory crash at start, cleanup of GC logs from other processes, and
 * discovery of heap dumps.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.SystemUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.stubbing.Answer;
import org.osgi.framework.BundleContext;

/**
 * With MockitoExtension, stubs that a test never uses make it fail under strict stubbing unless
 * they are declared lenient.
 */
@ExtendWith(MockitoExtension.class)
public class TestErrorReportActivator
{
    /**
     * Name of the home directory, as returned for net.java.dalvinix.communicator.SC_HOME_DIR_NAME.
     */
    private static final String APP_DATA_DIRECTORY = "APP_NAME";

    /**
     * This folder is created under the home directory, and the tests expect the activator to find
     * GC logs and heap dumps there.
     */
    private static final String LOG_DIRECTORY = "log";

    /**
     * Value returned for the Sentry DSN configuration property.
     */
    static final String SENTRY_DSN = "oNSK+IjPETHoYdMaZcA68g==";

    /**
     * The PID of this Java process.
     */
    private static final long pid = ProcessHandle.current().pid();

    /**
     * GC log files matching this JVM's PID.
     */
    private static final String GC_LOG_MAIN_1 = "gc." + pid + ".0000000001.log";

    private static final String GC_LOG_MAIN_2 = "gc." + pid + ".0000000002.log";

    private static final String GC_LOG_MAIN_3 = "gc." + pid + ".0000000003.log";

    private static final String GC_LOG_MAIN_4 = "gc." + pid + ".0000000004.log";

    /**
     * GC log files for different PIDs, simulating old GC log files produced by previous runs
     * of the application.
     */
    private static final String GC_LOG_TEMP_1 = "gc." + getRandomPid() + ".0000000001.log";

    private static final String GC_LOG_TEMP_2 = "gc." + getRandomPid() + ".0000000002.log";

    private static final String GC_LOG_TEMP_3 = "gc." + getRandomPid() + ".0000000003.log";

    private static final String GC_LOG_TEMP_4 = "gc." + getRandomPid() + ".0000000004.log";

    private static final String GC_LOG_TEMP_5 = "gc." + getRandomPid() + ".0000000005.log";

    private static final String GC_LOG_TEMP_6 = "gc." + getRandomPid() + ".0000000006.log";

    private static final String GC_LOG_TEMP_7 = "gc." + getRandomPid() + ".0000000007.log";

    /**
     * GC log files without a PID in their name.
     */
    private static final String GC_LOG_LOCAL = "gc.log";

    private static final String GC_LOG_LOCAL_0 = "gc.log.0";

    private static final String GC_LOG_LOCAL_1 = "gc.log.1";

    /**
     * Accession log files.
     */
    private static final String AD_LOG_1 = "accession-FINE0.log.0";

    private static final String AD_LOG_2 = "accession-FINE1.log.1";

    private static final String AD_LOG_3 = "accession-errors0-0.log";

    /**
     * The lists group the file names by kind. Their order in allLogFiles is the order setUp
     * creates the files in.
     */
    private static final ArrayList<String> mainGCLogFiles = new ArrayList<>();

    private static final ArrayList<String> tempGCLogFiles = new ArrayList<>();

    private static final ArrayList<String> localGCLogFiles = new ArrayList<>();

    private static final ArrayList<String> mainADLogFiles = new ArrayList<>();

    private static final ArrayList<String> allLogFiles = new ArrayList<>();

    /**
     * The order of these adds matters. setUp creates the files in allLogFiles order, so the
     * foreign-PID logs numbered 6 and 7 end up the newest of their group.
     */
    static
    {
        mainGCLogFiles.add(GC_LOG_MAIN_1);
        mainGCLogFiles.add(GC_LOG_MAIN_2);
        mainGCLogFiles.add(GC_LOG_MAIN_3);
        mainGCLogFiles.add(GC_LOG_MAIN_4);

        tempGCLogFiles.add(GC_LOG_TEMP_1);
        tempGCLogFiles.add(GC_LOG_TEMP_2);
        tempGCLogFiles.add(GC_LOG_TEMP_3);
        tempGCLogFiles.add(GC_LOG_TEMP_4);
        tempGCLogFiles.add(GC_LOG_TEMP_5);
        tempGCLogFiles.add(GC_LOG_TEMP_6);
        tempGCLogFiles.add(GC_LOG_TEMP_7);

        localGCLogFiles.add(GC_LOG_LOCAL);
        localGCLogFiles.add(GC_LOG_LOCAL_0);
        localGCLogFiles.add(GC_LOG_LOCAL_1);

        mainADLogFiles.add(AD_LOG_1);
        mainADLogFiles.add(AD_LOG_2);
        mainADLogFiles.add(AD_LOG_3);

        allLogFiles.addAll(mainGCLogFiles);
        allLogFiles.addAll(tempGCLogFiles);
        allLogFiles.addAll(localGCLogFiles);
        allLogFiles.addAll(mainADLogFiles);
    }

    /**
     * JUnit makes a new instance of this class for each test, so each test gets a fresh activator.
     */
    ErrorReportActivator activator = new ErrorReportActivator();

    @TempDir
    public Path temporaryFolder;

    /**
     * This is static but reassigned in every setUp to the log folder inside that test's own
     * temporary directory.
     */
    private static File logDir;

    static ConfigurationServiceImpl configurationService;

    static ResourceManagementService resourceService;

    static AnalyticsService analyticsService;

    static ScopedConfigurationService global;

    static ScopedConfigurationService user;

    static BundleContext bundleContext;

    static DiagnosticsServiceImpl diagsService;

    static GlobalDisplayDetailsService globalDisplayDetailsService;

    /**
     * Scaffolding for mocking {@link ConfigurationUtils}, recreated for each test.
     */
    private static MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;

    private static MockedStatic<UtilActivator> utilActivatorMockedStatic;

    /**
     * Scaffolding for mocking {@link ServiceUtils}.
     */
    private static MockedStatic<ServiceUtils> serviceUtilsMockedStatic;

    private static MockedStatic<SystemUtils> systemUtilsMockedStatic;

    private static MockedStatic<Sentry> sentryMockedStatic;

    /**
     * These mocks are created once and shared by all tests, which is why after() resets them
     * between tests.
     */
    static
    {
        configurationService = mock(ConfigurationServiceImpl.class);
        resourceService = mock(ResourceManagementService.class);
        analyticsService = mock(AnalyticsService.class);
        global = mock(ScopedConfigurationService.class);
        user = mock(ScopedConfigurationService.class);
        bundleContext = mock(BundleContext.class);
        diagsService = mock(DiagnosticsServiceImpl.class);
        globalDisplayDetailsService = mock(GlobalDisplayDetailsService.class);
    }

    @BeforeEach
    public void setUp() throws IOException, InterruptedException
    {
        serviceUtilsMockedStatic = mockStatic(ServiceUtils.class);
        // The stub picks its return value by the requested service class, which is argument 1, and
        // returns the static field's value at call time. An unexpected class throws, so the test
        // fails loudly instead of getting null.
        Answer getServiceStub = invocationOnMock ->
        {
            Class serviceClass = invocationOnMock.getArgument(1);
            if (serviceClass == ConfigurationService.class)
            {
                return configurationService;
            }
            else if (serviceClass == AnalyticsService.class)
            {
                return analyticsService;
            }
            else if (serviceClass == DiagnosticsService.class)
            {
                return diagsService;
            }
            else if (serviceClass == GlobalDisplayDetailsService.class)
            {
                return globalDisplayDetailsService;
            }
            throw new Exception("Don't support " + serviceClass);
        };
        sentryMockedStatic = mockStatic(Sentry.class);
        // The same answer is registered for a null and for a non-null first argument, so lookups
        // get the mocks either way.
        serviceUtilsMockedStatic.when(
                () -> ServiceUtils.getService(isNull(), any())).thenAnswer(getServiceStub);
        serviceUtilsMockedStatic.when(
                () -> ServiceUtils.getService(any(), any())).thenAnswer(getServiceStub);
        utilActivatorMockedStatic = mockStatic(UtilActivator.class);

        // This records the shared expectations on the mock configuration service together with the
        // global and user scoped mocks.
        ConfigurationServiceExpectations.recordForMockito(configurationService, global, user);
        utilActivatorMockedStatic.when(UtilActivator::getResources).thenReturn(resourceService);
        utilActivatorMockedStatic.when(UtilActivator::getConfigurationService).thenReturn(configurationService);
        configurationUtilsMockedStatic = mockStatic(ConfigurationUtils.class);

        systemUtilsMockedStatic = mockStatic(SystemUtils.class);
        // These stubs are lenient because some tests never read them, and strict stubbing would
        // otherwise fail those tests.
        lenient().when(global.getScHomeDirLocation()).thenReturn(
                temporaryFolder.toAbsolutePath().toString());
        lenient().when(global.getScHomeDirName()).thenReturn(
                APP_DATA_DIRECTORY);
        lenient().when(global.getString("net.java.dalvinix.communicator.plugin.errorreport.diagnostics.SENTRY_DSN")).thenReturn(
                SENTRY_DSN);
        final Path homeDirPath = temporaryFolder.resolve(APP_DATA_DIRECTORY);
        // createDirectory throws if the directory already exists. A fresh TempDir for each test
        // prevents that.
        Files.createDirectory(homeDirPath);
        logDir = new File(homeDirPath.toFile(), LOG_DIRECTORY);
        if (!logDir.mkdir())
        {
            Assertions.fail("Couldn't make directory " + logDir);
        }

        for (String fileName : allLogFiles)
        {
            new File(logDir.getAbsolutePath() + File.separator + fileName).createNewFile();
            // The 10 ms pause gives each file a later timestamp than the one before, so the files
            // can be ordered by age.
            TimeUnit.MILLISECONDS.sleep(10);
        }
        // The activator resolves the home directory through these system properties, which are
        // pointed at the temporary folder.
        systemUtilsMockedStatic.when(
                () -> SystemUtils.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION")).thenReturn(
                        temporaryFolder.toAbsolutePath().toString());
        systemUtilsMockedStatic.when(
                () -> SystemUtils.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME")).thenReturn(
                        APP_DATA_DIRECTORY);
    }

    @AfterEach
    public void after()
    {
        // The shared static mocks would otherwise carry stubs and recorded calls into the next
        // test.
        reset(analyticsService, diagsService, configurationService, resourceService, user);
        // Each static mock must be closed, because setUp opens them again and a second mockStatic
        // on an active class fails on the same thread.
        configurationUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();
        serviceUtilsMockedStatic.close();
        systemUtilsMockedStatic.close();
        sentryMockedStatic.close();
    }

    /**
     * Check that an out-of-memory crash recorded last time is reported on startup: an
     * analytics event is sent, the flag is cleared and the error report dialog is opened.
     */
    @Test
    public void testOOMReportOnStartup()
    {
        // Both flags are true here, and the constructor check below expects true at arguments 0
        // and 2.
        configurationUtilsMockedStatic.when(ConfigurationUtils::isQaMode).thenReturn(true);
        configurationUtilsMockedStatic.when(ConfigurationUtils::isShowingUncaughtExceptions).thenReturn(true);
        when(global.getInt("plugin.errorreport.BRANDING_MAX_ERRORS", 0)).thenReturn(10);
        when(global.getBoolean("plugin.errorreport.OUT_OF_MEMORY", false)).thenReturn(true);
        when(global.getString("plugin.errorreport.OOM_NUM_THREADS", "")).thenReturn("123");
        // mockConstruction intercepts the DiagnosticsServiceImpl that start() builds. The callback
        // stores it in diagsService, so both the ServiceUtils answer and the verify below act on
        // that instance.
        try (MockedConstruction<DiagnosticsServiceImpl> diagnosticsServiceMockedConstruction = mockConstruction(
                DiagnosticsServiceImpl.class,
                (diagnosticsService, context) ->
        {
            // Check the arguments supplied to the DiagnosticsServiceImpl constructor
            diagsService = diagnosticsService;
            List<?> arguments = context.arguments();
            assertTrue((Boolean) arguments.get(0));
            // This expects 10, the value stubbed above for BRANDING_MAX_ERRORS.
            assertEquals(10, arguments.get(1));
            assertTrue((Boolean) arguments.get(2));
        }))
        {
            activator.start(bundleContext);
            // The thread count "123" comes from the stubbed OOM_NUM_THREADS string.
            verify(analyticsService).onEvent(AnalyticsEventType.OOM_LAST_TIME, new String[]{"numThreads", "123"});
            verify(analyticsService).dumpImmediately(false);
            // Clearing the flag means the same crash is not reported again on the next start.
            verify(global).setProperty("plugin.errorreport.OUT_OF_MEMORY", false);
            verify(diagsService).openErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME);
        }
    }

    /**
     * Create a mock log file.
     *
     * @param logFileName Simple name of the mock log file.
     */
    private void makeLogFile(final String logFileName) throws IOException
    {
        final File logFile = new File(logDir, logFileName);
        // The file must not already exist. A duplicate name fails the test rather than silently
        // reusing the file.
        if (!logFile.createNewFile())
        {
            Assertions.fail("Couldn't make file " + logFile);
        }
    }

    /**
     * Build the path to the mock log folder.
     *
     * @return Path to the mock log folder inside the temporary folder.
     */
    private String logFolderPath()
    {
        // The test compares this string exactly with the activator's paths, so it must use the
        // same separators and the same temporary folder prefix.
        return this.temporaryFolder + File.separator + APP_DATA_DIRECTORY + File.separator + LOG_DIRECTORY;
    }

    /**
     * Get a random PID that isn't the current process.
     *
     * @return Random PID, not counting the current PID.
     */
    private static int getRandomPid()
    {
        int randomPid;
        do
        {
            // nextInt(100000) yields 0 to 99999. Any draw equal to this JVM's PID is rejected and
            // drawn again, so the name never looks like a current-process log.
            randomPid = new Random().nextInt((99999 - 0) + 1);
        }
        while (randomPid == pid);
        return randomPid;
    }

    /**
     * Test that old GC log files from previous instances of this process are deleted,
     * without deleting the current and most recent GC log files written by this instance
     * of the process.
     */
    @Test
    public void testDeleteGCLogs()
    {
        // The test expects the first five foreign-PID logs to be deleted and the two newest,
        // numbers 6 and 7, to be kept. Every log for the current PID, every PID-less GC log and
        // every accession log is also kept.
        ErrorReportActivator.deleteGCLogs();

        Set<String> expectedFileSet = new HashSet<>(allLogFiles);

        // The ones from "gc.tempPid.000000xxxx.log" should be deleted
        expectedFileSet.remove(GC_LOG_TEMP_1);
        expectedFileSet.remove(GC_LOG_TEMP_2);
        expectedFileSet.remove(GC_LOG_TEMP_3);
        expectedFileSet.remove(GC_LOG_TEMP_4);
        expectedFileSet.remove(GC_LOG_TEMP_5);

        // Only names in the top level of the log folder are listed, and the comparison ignores
        // order.
        Set<String> actualFileSet = Set.of(logDir.list());

        assertEquals(expectedFileSet, actualFileSet);
    }

    @Test
    public void testGettingHeapDumpFiles() throws IOException
    {
        // Only names ending in ".hprof" should be collected, so these two names act as negative
        // cases.
        makeLogFile("not a heap dump");
        makeLogFile("heapdump1.hprof");
        makeLogFile("heapdump2.hprof");
        makeLogFile("also not an .hprof file");
        // Let's also make a heap dump in a sub-directory.
        final File subdir = new File(logDir, "subdir");
        subdir.mkdir();
        final File subfile = new File(subdir, "subheapdump.hprof");
        subfile.createNewFile();
        // Collect the heap dumps; the one in the sub-directory is not expected.
        final Map<String, String> heapDumpFiles = ErrorReportActivator.getHeapDumpFiles();
        // Two results prove the file in the subdirectory was skipped. The map's key is the simple
        // file name and its value is the full path.
        assertEquals(2, heapDumpFiles.size());
        // Let's check the filenames.
        assertEquals(logFolderPath() + File.separator + "heapdump1.hprof", heapDumpFiles.get("heapdump1.hprof"));
        assertEquals(logFolderPath() + File.separator + "heapdump2.hprof", heapDumpFiles.get("heapdump2.hprof"));
    }

}
