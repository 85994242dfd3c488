package net.java.dalvinix.communicator.plugin.errorreport;

import com.google.common.annotations.VisibleForTesting;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import net.java.dalvinix.communicator.plugin.desktoputil.SwingWorker;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.util.ConfigFileSanitiser;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.JavaCrashLogSanitiser;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;

/**
 * This runs the report build as a SwingWorker job. construct returns Boolean true or false to say
 * whether the report text, XML and zip were all produced.
 */
public class ErrorReportZipper 
    extends SwingWorker
{
    private static final Logger sLogger =
            Logger.getLogger(ErrorReportZipper.class);

    /*
    The following patterns match older log files. The file name of these log
    files has a number at the end (which is smaller the more recent the file).
     */

    private static final Pattern ACCESSION_INFO_LOG_FILE_AUX_PROCESS_PATTERN =
            Pattern.compile("^accession[1-9][0-9]?\\.log");

    /**
     * Like the patterns around it, this is anchored only at the start, so find() also matches
     * names with trailing text.
     */
    private static final Pattern ACCESSION_ERROR_LOG_FILE_AUX_PROCESS_PATTERN =
            Pattern.compile("^accession-errors[1-9][0-9]?-\\d+\\.log");

    private static final Pattern ACCESSION_FINE_LOG_FILE_AUX_PROCESS_PATTERN =
            Pattern.compile("^accession-FINE[1-9][0-9]?\\.log");

    private static final Pattern
        ACCESSION_LOG_NOT_MOST_RECENT_FILE_PATTERN =
            Pattern.compile("^accession.*((\\.log\\.[1-9][0-9]?)|([1-9][0-9]?\\.log))$");

    /**
     * This matches accession logs whose name ends in a single digit 2 to 9 before ".log". Logs
     * numbered 0 or 1 are treated as the two most recent.
     */
    private static final Pattern
            ACCESSION_LOG_FILE_NOT_MOST_RECENT_TWO_PATTERN =
            Pattern.compile("^accession.*[2-9]\\.log$");

    /**
     * Configuration lines containing these strings will be removed from the client's configuration
     * before copying configuration in the zip folder.
     */
    private static final String[] LINES_TO_REMOVE =
            new String[]{"PASSWORD", "CUSTOM_STATUS",
                    "chatRoomSubject", "ctd.myphones",
                    "DIAL_IN_INFO_1", "DIAL_IN_INFO_2",
                    "BRANDING_INFO", "Device_list2",
                    "EAS_BUSINESS_GROUP", "EAS_BG_INFO", "GROUP_INFO"};

    /**
     * The prefix of a Java error log file. Java writes an error log with a
     * filename such as hs_err_pid12345.log in the working directory
     * (System.getProperty("user.dir")) when it crashes.
     */
    private static final String JAVA_ERROR_LOG_PREFIX = "hs_err_pid";

    /**
     * Crash logs are claimed only when they mention "sip.communicator" in any case. Other
     * programs' crash files are ignored.
     */
    private static Pattern JAVA_ERROR_LOG_PATTERN = Pattern
            .compile(Pattern.quote("sip.communicator"), Pattern.CASE_INSENSITIVE);

    /**
     * The configuration key holding the number of threads reported for an
     * OOM crash.
     */
    private static final String PROPERTY_OOM_NUM_THREADS = "plugin.errorreport.OOM_NUM_THREADS";

    /**
     * The message that is entered into the report.
     */
    private final String mUserMessage;

    /**
     * The exception to include in the report.
     */
    private final String mExceptionMessage;

    private final ReportReason mReason;

    /**
     * Whether to add the media capture.
     */
    private final boolean mIncludesMedia;

    /**
     * Include screenshots if available
     */
    private final boolean mIncludesScreenshots;
    
    /**
     * Include contact list if available
     */
    private final boolean mIncludesContacts;

    /**
     * Include heap dump files (if available)
     */
    private final boolean mIncludesHeapDump;

    /**
     * The name of the folder containing the Jitsi log files
     */
    private static final String LOG_FOLDER_NAME = "log";

    /**
     * The name of the folder containing the Jitsi state dump files
     */
    private static final String STATE_DUMP_FOLDER_NAME = "statedump";

    /**
     * The name of the Jitsi configuration file
     */
    private static final String CONFIG_FILE_NAME = "sip-communicator.properties";

    /**
     * The name of the folder containing the user configuration files
     */
    private static final String USERS_FOLDER_NAME = "users";

    /**
     * The name of the sanitised Jitsi configuration file
     */
    private static final String SAFE_CONFIG_FILE_NAME =
            "sip-communicator-safe.properties";

    /**
     * The beginning of the name of files used by the Jitsi screenshot plugin
     */
    private static final String SCREENSHOT_FILE_STEM = "Screenshot";

    /**
     * The end of the name of files containing sanitised data
     */
    private static final String SAFE_FILE_SUFFIX = ".safe";

    /**
     * The end of the name of files used by Jitsi to create heap dumps
     */
    private static final String DMP_FILE_SUFFIX = ".dmp";

    /**
     * The name of the contact list XML file
     */
    private static final String CONTACTS_FILE_NAME = "contactlist.xml";

    /**
     * The name of the directory storing sample recordings
     */
    private static final String RECORDED_SAMPLE_DIRECTORY = "recordedSample";

    /**
     * The name of the file to store sample recording in
     */
    private static final String RECORDED_SAMPLE_FILENAME = "microphoneSample";

    /**
     * The extension to use for the headset sample file
     */
    private static final String RECORDED_SAMPLE_EXTENSION = "wav";

    /**
     * The configuration property key name for the CAS user name.
     */
    private static final String AUTH_USERNAME =
            "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    /**
     * The configuration property key name for the Service Provider name.
     */
    private static final String SERVICE_PROVIDER =
            "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";

    /**
     * The name of the XML file containing the version info of the client and
     * building the report.
     */
    private static final String INFO_XML = "info.xml";

    /**
     * The configuration property key name for the branding name.
     */
    private static final String BRANDING =
            "net.java.dalvinix.communicator.plugin.analytics.branding";

    /**
     * Marks the start of the system information section (the last section in
     * the report file)
     */
    private static final String SYS_INFO_DIVIDER =
            "###SYSTEM INFORMATION###";

    /**
     * Marks the start of the exception section
     */
    private static final String EXCEPTION_DIVIDER =
            "###UNCAUGHT EXCEPTION###";

    /**
     * Marks the start of the user text section
     */
    private static final String USER_TEXT_DIVIDER =
            "###USER TEXT###";
    
    /**
     * This is a cap of 10,000,000 bytes, applied per log directory in getMostRecentFiles.
     */
    private static final long HEADSET_API_LOGS_MAX_SIZE = 10_000_000;

    private static final long YEALINK_LOGS_MAX_SIZE = 10_000_000;

    /**
     * Text used as user message for automatically generated reports
     */
    private static final String AUTO_GENERATED_TEXT =
            "Auto-generated report.";

    /**
     * Text used as user message where user passes nullish text
     */
    private static final String NO_USER_TEXT =
            "No user text.";

    /**
     * The home directory which is local to the current installation
     */
    private final String mGlobalHomeDir;

    /**
     * The home directory for the current user
     */
    private final String mUserHomeDir;
    
    /**
     * The version number of the client.
     */
    private String mClientVersionNumber;
    
    /**
     * The operating system being used.
     */
    private String mUserOS;
    
    /**
     * The operating system version being used.
     */
    private String mUserOSVersion;
    
    /**
     * The report name.
     */
    private String mReportName;

    /**
     * The report file name. This is a text file containing details to present
     * in the report.
     */
    private String mReportFileName;
    
    /**
     * The report file address. This is a text file containing details to
     * present in the report.
     */
    private String mReportFileAddress;
    
    /**
     * The XML file address.
     */
    private String mReportXmlAddress;
    
    /**
     * The zip file address. This is a zip file containing all additional data
     * to present in the report.
     */
    private String mReportZipAddress;
    
    /**
     * The system information.
     */
    private String mSysInfo;
    
    /**
     * A UUID for this report.
     */
    private String mReportUUID;

    /**
     * The client UUID
     */
    private String mClientUUID;

    /**
     * The name of the service provider
     */
    private String mServiceProvider;
    
    /**
     * CAS username
     */
    private String mAuthUsername;

    /**
     *
     * The name of the branding
     */
    private String mBrandName;

    /**
     * True if report is for uncaught exception
     */
    private String mUncaughtException;

    /**
     * True if report is for OOM crash last time
     */
    private String mOutOfMemoryCrash;

    /**
     * True if report is for Hang on shutdown
     */
    private String mHangOnShutdown;

    /**
     * State dump files
     */
    private HashMap<String, String> mStateDumpFiles;

    /**
     * Sanitised Yealink temp log files csv containing log name as key and temp sanitised file address as value
     */
    private Map<String, String> mYealinkSanitisedTempFiles;
    
    /**
     * The error report XML.  Report parameters can be added using the "add"
     * function.
     */
    private ErrorReportXml mReportXml;

    /**
     * Create an error report ready to be sent to the server.
     * 
     * @param userMessage  The message the user entered into the error box.
     * @param reason The reason to send an error report
     * @param includesMedia  Whether to include the media capture packet.
     * @param includesScreenshots  Whether to include screenshots.
     * @param includesContacts  Whether to include the contact list.
     * @param includesHeapDump  Whether to include heap dump files.
     */
    public ErrorReportZipper(String userMessage, ReportReason reason,
                             boolean includesMedia,
                             boolean includesScreenshots,
                             boolean includesContacts,
                             boolean includesHeapDump)
    {
        // Only the first line of the message is logged; a null message is logged as "null" and
        // handled further down.
        sLogger.error("Creating error report: [" + reason + "]: \"" + String.valueOf(userMessage).split("\n")[0] + "\"");

        mReason = reason;

        ConfigurationService cfg = ErrorReportActivator.getConfigurationService();
        this.mGlobalHomeDir = cfg.global().getScHomeDirLocation() + File.separator + cfg.global().getScHomeDirName();
        this.mUserHomeDir = cfg.user().getScHomeDirLocation() + File.separator + cfg.user().getScHomeDirName();

        // For uncaught exceptions the passed text is the exception and goes into the exception
        // section. The user section gets fixed text instead.
        if (mReason == ReportReason.UNCAUGHT_EXCEPTION)
        {
            mUserMessage = AUTO_GENERATED_TEXT;
            mExceptionMessage = userMessage;
        }
        else
        {
            mExceptionMessage = "";
            if (StringUtils.isNullOrEmpty(userMessage))
            {
                mUserMessage = NO_USER_TEXT;
            }
            else
            {
                // The message is capped at 10,000 characters plus "...", so a truncated message is
                // 10,003 characters long. Exception text is not capped.
                if (userMessage.length() > 10_000)
                {
                    sLogger.info("Truncating error message as too long");
                    userMessage = userMessage.substring(0, 10_000) + "...";
                }
                mUserMessage = userMessage;
            }
        }

        mIncludesMedia = includesMedia;
        mIncludesScreenshots = includesScreenshots;
        mIncludesContacts = includesContacts;
        mIncludesHeapDump = includesHeapDump;

        // The dashes are removed so the ID is 32 hexadecimal characters. It is used as a part of
        // the report file names.
        mReportUUID = UUID.randomUUID()
                          .toString()
                          .replaceAll("-","");
    }

    public String getReportId()
    {
        return mReportUUID;
    }
    
    /**
     * Creates the report files then compress them into a zip file.
     * @return true if the function runs successfully and false otherwise.
     */
    @Override
    public Object construct()
    {
        // mGlobalHomeDir is built by string concatenation in the constructor, so it is non-null in
        // the code shown.
        if (mGlobalHomeDir == null)
        {
            sLogger.error("No home directory set");
            return false;
        }
        
        try
        {
            // Dump information such as the Windows registry or thread trace
            // prior to creating the report
            dumpInformation();

            sLogger.info("Beginning report creation process.");
            
            // The report names and addresses set here are needed by every later step.
            // writeTextFile, createXml and the zip all use mReportFileAddress, mReportXmlAddress
            // and mReportZipAddress.
            setReportData();

            sLogger.error("Generating report: " + mReportName);

            setSysInfo();
            writeTextFile();
            createStateDumpFiles();
            // createXml must run before createZipFile, because the zip reads
            // mReportXml.getTemporaryName(). calculateZipChecksum then reopens the XML to add the
            // checksum, and only then is the XML finished.
            createXml();
            createZipFile();
            calculateZipChecksum();
            mReportXml.finish();
            // Temporary text, sanitised and ".safe" files are removed only on the success path.
            // When an AbortedException is thrown, they are left on disk.
            deleteTempFiles();
            
            sLogger.info("Report created successfully.");
            return true;
        }
        catch (AbortedException e)
        {
            sLogger.error("Report was not created successfully", e);
            return false;
        }
    }

    /**
     * Early termination of report generation
     * Do NOT use with mainline (i.e. throwing RuntimeExceptions) error paths.
     */
    private static class AbortedException extends Exception
    {
        private static final long serialVersionUID = -4439785137432806928L;

        AbortedException(String reason) {
            super(reason);
        }
    }
    
    /**
     * Set the names, addresses and other misc info relevant to this report.
     */
    @VisibleForTesting
    void setReportData()
    {
        ConfigurationService configService
            = ErrorReportActivator.getConfigurationService();

        mClientUUID = ConfigurationUtils.getUuid();

        DateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
        Date date = new Date();
        String dateStamp = dateFormat.format(date);
        
        // The name has the form "report-yyMMdd-HHmmss-<client uuid>-<report uuid>". For example, a
        // report made at 14:30:05 on the 3rd of May 2024 starts "report-240503-143005-". The text,
        // XML and zip files all share this stem in the global home directory.
        mReportName = "report-" + dateStamp + "-" + mClientUUID + "-" + mReportUUID;
        mReportFileName = mReportName + ".txt";
        mReportFileAddress = mGlobalHomeDir + File.separator + mReportFileName;
        mReportXmlAddress = mGlobalHomeDir + File.separator + mReportName + ".xml";
        mReportZipAddress = mGlobalHomeDir + File.separator + mReportName + ".zip";
        mClientVersionNumber
            = System.getProperty("sip-communicator.version");
        mUserOS
            = ErrorReportActivator.getConfigurationService().global()
                                      .getString(
                                                        "plugin.errorreport.OS_NAME",
                                                        "Unknown");
        mUserOSVersion 
            = ErrorReportActivator.getConfigurationService().global()
                                      .getString(
                                                        "plugin.errorreport.OS_VERSION",
                                                        "Unknown");

        mServiceProvider = configService.global().getString(SERVICE_PROVIDER, "Unknown");

        mAuthUsername = configService.global().getString(AUTH_USERNAME);

        mBrandName = configService.global().getString(BRANDING, "Unknown");

        // These are stored as the strings "yes" and "no" because they are written directly as XML
        // values.
        mUncaughtException = (mReason == ReportReason.UNCAUGHT_EXCEPTION) ? "yes" : "no";

        mOutOfMemoryCrash = (mReason == ReportReason.OOM_CRASH_LAST_TIME) ? "yes" : "no";

        mHangOnShutdown = (mReason == ReportReason.HANG_ON_SHUTDOWN) ? "yes" : "no";
    }
    
    /**
     * Add system information to this report.
     */
    private void setSysInfo()
    {
        mSysInfo = "Client Version Number: " + mClientVersionNumber + "\n"
                 + "User OS: " + mUserOS + "\n"
                 + "Media capture provided: " + mIncludesMedia + "\n"
                 + "Analytics ID: " + mClientUUID + "\n"
                 + "Report ID: " + mReportUUID + "\n"
                 + "Report Reason: " + mReason;
    }
    
    /**
     * Create a file to contain the user text and stack trace to be presented 
     * in the report.
     * 
     * @throws AbortedException if could not create report text file
     */
    private void writeTextFile() throws AbortedException
    {
        String reportText =
                   USER_TEXT_DIVIDER + "\n" + mUserMessage + "\n\n"
                 + EXCEPTION_DIVIDER + "\n" + mExceptionMessage + "\n\n"
                 + SYS_INFO_DIVIDER + "\n" + mSysInfo;
        
        
        try (FileWriter fw = new FileWriter(mReportFileAddress);
             PrintWriter pw = new PrintWriter(fw))
        {
            pw.println(reportText);
        }
        catch (IOException ioex)
        {
            sLogger.error("Failed to create user report text file.", ioex);
            throw new AbortedException("Could not create user report text file");
        }
    }

    /**
     * Create state dump files
     */
    private void createStateDumpFiles()
    {
        String stateDumpFolder = mGlobalHomeDir + File.separator + STATE_DUMP_FOLDER_NAME;
        new File(stateDumpFolder).mkdirs();
        Set<StateDumper> dumpers =
                ErrorReportActivator.getDiagnosticsService().getDumpers();
        SimpleDateFormat format =
                new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss:SSS aaa");
        // The same timestamp heads every state dump file, so all dumps in one report share one
        // capture time.
        String now = format.format(new Date()) + " " +
                TimeZone.getDefault().getID() + "\n\n";
        mStateDumpFiles = new HashMap<>();

        for (StateDumper stateDumper : dumpers)
        {
            String name = "statedump-" + stateDumper.getStateDumpName();
            sLogger.debug("Examining dumper " + name);
            String fileName = name + ".txt";
            String filePath = stateDumpFolder + File.separator + fileName;

            // A failure in one dumper is logged and skipped, so the other dumps and the report
            // continue. The file may be left partly written but is not added to the map.
            try (PrintWriter out = new PrintWriter(filePath))
            {
                out.write(now);
                out.write(stateDumper.getState());
                mStateDumpFiles.put(fileName, filePath);
            }
            catch (Exception e)
            {
                sLogger.error("Unable to get state for " + name, e);
            }
        }
    }

    /**
     * Obtain any other useful platform-specific information
     */
    private void dumpInformation()
    {
        sLogger.info("Dumping thread info");
        sLogger.info(ErrorReportActivator.getThreadDumpService().getThreads());

        if (OSUtils.isWindows())
        {
            sLogger.info("Dumping registry info");

            String appName = ErrorReportActivator.getResources()
                                                 .getI18NString("service.gui.APPLICATION_NAME_ASCII");

            List<String> keys = new ArrayList<>();
            keys.add("HKCU:Software\\IM Providers:DefaultIMApp");

            keys.add("HKCU:Software\\" + appName + ":app-path");

            keys.add("HKCU:Software\\" + appName + ":icon-path");
            keys.add("HKCU:Software\\" + appName + "\\Capabilities:ApplicationDescription");
            keys.add("HKCU:Software" + "\\" + appName + "\\Capabilities\\UrlAssociations:callto");
            keys.add("HKCU:Software" + "\\" + appName + "\\Capabilities\\UrlAssociations:sip");
            keys.add("HKCU:Software" + "\\" + appName + "\\Capabilities\\UrlAssociations:tel");

            keys.add("HKLM:Software\\Microsoft\\Office\\Outlook\\Call Integration:IMApplication");

            keys.add("HKLM:Software\\Classes\\sip\\shell\\open\\command:");
            keys.add("HKLM:Software\\Classes\\tel\\shell\\open\\command:");
            keys.add("HKLM:Software\\Classes\\callto\\shell\\open\\command:");

            keys.add("HKLM:Software\\Classes\\" + appName + ".Url.tel:");

            for (String key : keys)
            {
                // Each entry has the form "root:subkey:value". A trailing colon, as in
                // "...command:", gives only two parts after split, so valueName is null and the
                // key's default value is read. A colon inside the app name would misalign the
                // parts.
                String[] parts = key.split(":");

                WinReg.HKEY rootKey = parts[0].equals("HKCU")
                        ? WinReg.HKEY_CURRENT_USER : WinReg.HKEY_LOCAL_MACHINE;
                String subKey = parts[1];
                String valueName = (parts.length > 2)
                        ? parts[2] : null;
                String value;

                try
                {
                    if (Advapi32Util.registryKeyExists(rootKey, subKey))
                    {
                        value = Advapi32Util.registryValueExists(rootKey,
                                                                        subKey,
                                                                        valueName)
                                ? Advapi32Util.registryGetStringValue(rootKey,
                                                                             subKey,
                                                                             valueName)
                                : "registry_value_missing";
                    }
                    else
                    {
                        value = "registry_key_missing";
                    }
                }
                catch (Win32Exception e)
                {
                    sLogger.debug("Caught error while reading registry key " + key + ": " + e.getHR());
                    value = "win32_exception_reading_registry";
                }
                catch (Exception e)
                {
                    sLogger.debug("Caught error while reading registry key" + key + ": " + e.getMessage());
                    value = "error_reading_registry";
                }

                // Registry values are logged only after file paths are sanitised.
                sLogger.info("Registry key: " + key + " = " +
                        PrivacyUtils.sanitiseFilePath(value));
            }
        }
    }
    
    /**
     * Delete the temporary files we have created.
     */
    private void deleteTempFiles()
    {
        File file = new File(mReportFileAddress);
        if (file.exists())
        {
            deleteTempFile(file);
        }
        
        String logFolderAddress = mGlobalHomeDir + File.separator + LOG_FOLDER_NAME;
        File logFolder = new File(logFolderAddress);
        // listFiles returns null if the log folder does not exist, which would throw here.
        for (File logFile : logFolder.listFiles())
        {
            String logFilename = logFile.getName();
            // This deletes files created for the report as well as screenshot and ".dmp" files in
            // the log folder, whether or not they were included in the zip.
            if (logFilename.endsWith(DMP_FILE_SUFFIX) ||
                logFilename.startsWith(SCREENSHOT_FILE_STEM) ||
                logFilename.endsWith(SAFE_FILE_SUFFIX))
            {
                deleteTempFile(logFile);
            }
        }

        File globalConfigFile = new File(mGlobalHomeDir, SAFE_CONFIG_FILE_NAME);
        globalConfigFile.delete();

        // Delete user level config files
        File userDir = new File (mGlobalHomeDir, USERS_FOLDER_NAME);
        if (userDir.exists() && userDir.isDirectory())
        {
            File[] subDirs = userDir.listFiles();
            // The listing is not null-checked, but the exists and isDirectory checks above make a
            // null result unlikely.
            for (File subDir: subDirs)
            {
                if (subDir.isDirectory())
                {
                    File configFile = new File(subDir, SAFE_CONFIG_FILE_NAME);
                    configFile.delete();
                }
            }
        }

        for (Entry<String, String> sanitisedTmp : mYealinkSanitisedTempFiles.entrySet()){
            File sanitisedTmpFile = new File(sanitisedTmp.getValue());
            sanitisedTmpFile.delete();
        }
    }

    private void deleteTempFile(File file)
    {
        boolean success = file.delete();
        if (!success)
        {
            sLogger.error("Failed to delete temporary file " + file.getName());
        }
    }
    
    /**
     * Create the .xml file to be sent as part of the report.
     *
     * @throws AbortedException if the XML file is deemed unwritable
     */
    @VisibleForTesting
    void createXml() throws AbortedException
    {
        try
        {
            mReportXml = new ErrorReportXml(getReportXmlAddress());
            mReportXml.add("timestamp", Long.toString(System.currentTimeMillis() / 1000));
            mReportXml.add("localtimestamp",
                    Instant.now().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            mReportXml.add("customer", mServiceProvider);
            mReportXml.add("platform", "Desktop");
            mReportXml.add("manufacturer", mUserOS);
            mReportXml.add("device", mUserOS);
            mReportXml.add("osversion", mUserOSVersion);
            mReportXml.add("appversion", mClientVersionNumber);
            mReportXml.add("uncaughtexception", mUncaughtException);
            mReportXml.add("outofmemory", mOutOfMemoryCrash);
            // The thread count is only reported for out-of-memory crash reports, and it is empty
            // when not configured.
            if (mReason == ReportReason.OOM_CRASH_LAST_TIME)
            {
                String numThreads =
                        ErrorReportActivator.getConfigurationService()
                                .global() .getString(PROPERTY_OOM_NUM_THREADS, "");
                mReportXml.add("numthreads", numThreads);
            }
            mReportXml.add("hangonshutdown", mHangOnShutdown);
            mReportXml.add("reportid", mReportUUID);
            mReportXml.add("clientid", mAuthUsername);
            mReportXml.add("branding", mBrandName);
            mReportXml.add("uuid", mClientUUID);
            mReportXml.add("mediacapture", mIncludesMedia ? "yes" : "no");
            mReportXml.add("usermessage", mUserMessage);
            // Carriage returns are stripped so the exception text has uniform "\n" line endings in
            // the XML.
            mReportXml.add("exception", mExceptionMessage.replace("\r", ""));

            // A failed version query is logged without aborting, and the latestversion field is
            // then omitted.
            try
            {
                mReportXml.add("latestversion",
                        ErrorReportActivator.getUpdateService().isLatestVersion() ? "yes" : "no");
            }
            catch (IOException e)
            {
                sLogger.error("Failed to query latest version");
            }
            if (!mReportXml.save())
            {
                throw new AbortedException("Failed to create xml file");
            }
        }
        catch (ParserConfigurationException e)
        {
            sLogger.error("Failed to create XML file: ", e);
            throw new AbortedException("Failed to create XML file");
        }
    }
    
    /**
     * Create the zip file to contain all the files required to be presented
     * in the report.
     * 
     * @throws AbortedException if the zip file is deemed unwritable
     */
    private void createZipFile() throws AbortedException
    {
        // Keys are the entry names inside the zip and values are source paths. Because later
        // putAll calls overwrite earlier keys, the order of the steps below decides which source
        // wins when names collide. The log folder contents are added last, so they take
        // precedence.
        Map<String, String> inputFiles = new HashMap<>(mStateDumpFiles);
        inputFiles.put(mReportFileName, mReportFileAddress);
        // The XML added here is the temporary file at this point. The zip checksum is added to the
        // XML afterwards, so info.xml inside the zip does not contain zipChecksum.
        inputFiles.put(INFO_XML, mReportXml.getTemporaryName());

        // Add global configuration file
        File configFile = new File(mGlobalHomeDir, CONFIG_FILE_NAME);
        File sanitisedConfigFile = new File(mGlobalHomeDir,
                SAFE_CONFIG_FILE_NAME);
        ConfigFileSanitiser.sanitiseConfigFile(configFile, sanitisedConfigFile,
                LINES_TO_REMOVE, true);
        inputFiles.put(CONFIG_FILE_NAME, sanitisedConfigFile.getAbsolutePath());

        // Add user configuration files
        inputFiles.putAll(getUserConfigFiles());

        // Add contact list if requested
        inputFiles.putAll(getContactListXml());

        // Add java crash logs (if available)
        inputFiles.putAll(getJavaCrashLogs());

        // Add heap dump files if requested
        if (mIncludesHeapDump)
        {
            inputFiles.putAll(ErrorReportActivator.getHeapDumpFiles());
        }

        // Add recorded sample if available
        inputFiles.put(RECORDED_SAMPLE_FILENAME + "." +
                       RECORDED_SAMPLE_EXTENSION, getRecordedSample());

        // Include Yealink logs (if available)
        mYealinkSanitisedTempFiles = getYealinkFiles();
        inputFiles.putAll(mYealinkSanitisedTempFiles);

        if (OSUtils.IS_MAC)
        {
            inputFiles.putAll(getSparkleLogfile());
        }

        // Include Headset API logs (if available)
        inputFiles.putAll(getHeadsetFiles());

        // The log folder is added last. Its entries replace any earlier entry with the same name,
        // such as a ".safe" crash log written into that folder.
        inputFiles.putAll(getLogFiles());

        try
        {
            buildZipFile(inputFiles, mReportZipAddress);
        }
        catch (IOException ioex)
        {
            sLogger.error("Failed to create zip file", ioex);
            throw new AbortedException("Could not create report zip file");
        }
    }
    
    @VisibleForTesting
    void calculateZipChecksum() throws AbortedException
    {
        // A missing zip or a read error is logged without aborting, so the XML may be finished
        // without zipChecksum. Only a failed save aborts.
        try (FileInputStream zipStream = new FileInputStream(mReportZipAddress))
        {
            String checksum = DigestUtils.sha256Hex(zipStream);
            sLogger.info(".zip file checksum is " + checksum);
            mReportXml.add("zipChecksum", checksum);
            if (!mReportXml.save())
            {
                throw new AbortedException("Failed to create xml file");
            }
        }
        catch (FileNotFoundException e)
        {
            sLogger.error("Error calculating checksum", e);
        }
        catch (IOException e)
        {
            sLogger.error("Error calculating checksum", e);
        }
    }

    /**
     * Obtain the application logs
     * @return Zip file entries
     */
    @VisibleForTesting
    Map<String, String> getLogFiles()
    {
        Map<String, String> logFiles = new TreeMap<>();
        String logFolderAddress = mGlobalHomeDir + File.separator + LOG_FOLDER_NAME;
        File logFolder = new File(logFolderAddress);
        // The map is a TreeMap, so entries come out sorted by name. listFiles is null when the
        // folder is missing, which would throw.
        for (File logFile : logFolder.listFiles())
        {
            if (shouldIncludeLogFile(logFile))
            {
                logFiles.put(logFile.getName(), logFile.getAbsolutePath());
            }
        }
        return logFiles;
    }

    /**
     * Sanitise the supplied crash log files, adding them to the set to be added to the zip file
     * @param files The crash log files
     * @param filterStartsWith Filter only files that start with the specified string, or null to not filter.
     * @param filenames Map to add entries to
     */
    private void addCrashFiles(File[] files, String filterStartsWith, Map<String, String> filenames)
    {
        if (files != null)
        {
            for (File f : files)
            {
                // With a null filter, every file in the directory is scanned for ownership, which
                // is how the macOS crash report folders are searched.
                if ((filterStartsWith == null || f.getName().startsWith(filterStartsWith)) && isCrashLogOurs(f))
                {
                    String logFolderAddress = mGlobalHomeDir + File.separator + LOG_FOLDER_NAME;
                    // Sanitised copies are written into the log folder with a ".safe" suffix.
                    // deleteTempFiles removes them after zipping.
                    File sanitisedFile = new File(logFolderAddress, f.getName() + SAFE_FILE_SUFFIX);
                    JavaCrashLogSanitiser.sanitiseJavaCrashLogFile(f, sanitisedFile);
                    filenames.put(sanitisedFile.getName(), sanitisedFile.getAbsolutePath());
                }
            }
        }
    }

    /** Determine whether a Java error log file is ours
     *
     * @param file The file to check
     * @return true if the log relates to sip.communicator
     */
    private static boolean isCrashLogOurs(File file)
    {
        // The file is scanned line by line until the first match for "sip.communicator", ignoring
        // case. Any error, including an unreadable file, counts as not ours.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (JAVA_ERROR_LOG_PATTERN.matcher(line).find())
                {
                    return true;
                }
            }
        }
        catch (Throwable t)
        {
            // File probably doesn't exist or similar
        }

        return false;
    }

    /**
     * Returns true if the specified log file should be included in the diagnostic report, false otherwise.
     * @param logFile The log file
     * @return true if should be included, false if not
     */
    private boolean shouldIncludeLogFile(File logFile)
    {
        // The checks run in order, and the first one that matches decides. A ".pcap" file is
        // included only when it is a media capture and media was requested, before any
        // reason-based filtering applies.
        if (logFile.getName().startsWith(SCREENSHOT_FILE_STEM) && !mIncludesScreenshots)
        {
            return false;
        }
        String logFileName = logFile.getName();
        if (logFileName.endsWith(".lck"))
        {
            // Don't care about lock files
            return false;
        }
        if (logFileName.endsWith(".pcap"))
        {
            // Only want media packet captures
            return logFileName.startsWith("media") && mIncludesMedia;
        }

        if (logFileName.startsWith("msoutlookaddrbook") && !mIncludesContacts)
        {
            // Outlook address book only included if allowed
            return false;
        }
        if (logFileName.endsWith(".hprof") && !mIncludesHeapDump)
        {
            return false;
        }
        // Reasons that only want stack traces get a reduced file set. Files that pass here must
        // still pass the age check below.
        if (mReason.onlyInterestedInStackTraces() && !shouldIncludeInCutDownDiags(logFileName))
        {
            return false;
        }

        if (logfileNoLongerUsed(logFile))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns whether the supplied file should be included in the cut-down diagnostics sent for all errors
     * @param logFileName The name of the file
     * @return true of should be included, false if not
     */
    private boolean shouldIncludeInCutDownDiags(String logFileName)
    {
        if (logFileName.endsWith(".pcap"))
        {
            return false;
        }
        if (logFileName.contains("msoutlookaddrbook"))
        {
            return false;
        }
        if (logFileName.endsWith(".startup"))
        {
            return false;
        }
        // Shutdown logs are dropped except for "accession-FINEST0.log.0.shutdown", which is the
        // one kept.
        if (logFileName.endsWith(".shutdown") &&
                !logFileName.equals("accession-FINEST0.log.0.shutdown"))
        {
            return false;
        }
        if (logFileName.equals("sip-log.csv"))
        {
            return false;
        }
        // For error logs, rotated files numbered 2 to 9 are dropped, so the two most recent are
        // kept. Example: "accession-errors1-1.log" is not dropped by this rule, while
        // "accession-errors0-2.log" is.
        if (logFileName.contains("error") &&
                ACCESSION_LOG_FILE_NOT_MOST_RECENT_TWO_PATTERN.matcher(logFileName).find())
        {
            return false;
        }
        // For other accession logs, any rotated file is dropped, whether it is numbered like
        // "accession1.log" or "accession.log.1". Only the current file is kept.
        if (!logFileName.contains("error") &&
                ACCESSION_LOG_NOT_MOST_RECENT_FILE_PATTERN.matcher(logFileName).find())
        {
            return false;
        }
        return true;
    }

    /**
     * Check the age of the file to ensure it is new enough to be included in the diagnostics.
     * @param logFile The log file
     * @return true if should not be included, false if it should
     */
    private boolean logfileNoLongerUsed(File logFile)
    {
        // Only files untouched for 7 whole days or more are candidates. Even among those, only
        // FINEST logs and numbered rotated logs matching the three patterns are excluded.
        if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - logFile.lastModified()) >= 7)
        {
            String logFileName = logFile.getName();
            if (logFileName.contains("accession-FINEST"))
            {
                return true;
            }

            if (ACCESSION_ERROR_LOG_FILE_AUX_PROCESS_PATTERN.matcher(logFileName).find() ||
                    ACCESSION_INFO_LOG_FILE_AUX_PROCESS_PATTERN.matcher(logFileName).find() ||
                    ACCESSION_FINE_LOG_FILE_AUX_PROCESS_PATTERN.matcher(logFileName).find())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Obtains a map of all user configuration files
     * @return The map of all configuration files
     */
    private Map<String, String> getUserConfigFiles()
    {
        Map<String, String> configFilesMap = new HashMap<>();

        File userDir = new File (mGlobalHomeDir, USERS_FOLDER_NAME);
        if (userDir.exists() && userDir.isDirectory())
        {
            File[] subDirs = userDir.listFiles();
            for (File subDir: subDirs)
            {
                if (subDir.isDirectory())
                {
                    // Each user's config is stored under a hashed directory name. For example,
                    // directory "bob" becomes "sip-communicator-<hash>.properties", so the user
                    // name does not appear as plain text in the file name.
                    String filename = CONFIG_FILE_NAME.substring(0, CONFIG_FILE_NAME.lastIndexOf(".")) +
                            "-" + Hasher.logHasher(subDir.getName()) + CONFIG_FILE_NAME.substring(CONFIG_FILE_NAME.lastIndexOf("."));

                    // Make CAS user file name upper case
                    if (subDir.getName().equals(mAuthUsername))
                    {
                        filename = filename.toUpperCase();
                    }
                    File configFile = new File(subDir, CONFIG_FILE_NAME);
                    File sanitisedFile = new File(configFile.getParent(), SAFE_CONFIG_FILE_NAME);
                    ConfigFileSanitiser.sanitiseConfigFile(configFile, sanitisedFile, LINES_TO_REMOVE, true);

                    configFilesMap.put(filename, sanitisedFile.getAbsolutePath());
                }
            }
        }

        return configFilesMap;
    }

    /**
     * Get the Sparkle logfile to recap update issues
     * @return Sparkle log file name or empty
     */
    Map<String, String> getSparkleLogfile()
    {
        Map<String, String> inputFiles = new HashMap<>();
        if (mReason.onlyInterestedInStackTraces())
        {
            return inputFiles;
        }
        String homeLocation = System.getProperty("user.home");
        String sparkleLogFile = homeLocation + File.separator +
                "Library" + File.separator +
                "Logs" + File.separator +
                "SparkleUpdateLog.log";

        sLogger.debug("Copying Sparkle log file " + sparkleLogFile);
        inputFiles.put("SparkleUpdateLog.log", sparkleLogFile);

        return inputFiles;
    }

    /**
     * Returns a map of java error log files
     *
     * Java's error logging provides the following in an error log file:
     * <ul><li>JVM parameters and command line flags</li>
     *     <li>Execution details such as the CPU type and number of cores in
     *         use</li>
     *     <li>A trace of the thread that caused the error</li>
     *     <li>A list of all running threads when the error occurred</li>
     *     <li>Details of the memory system</li>
     *     <li>Information regarding the native libraries in use at the
     *         time</li>
     *     <li>The environment variables used by the OS</li>
     *     <li>Operating system information</li></ul>
     * 
     * @return The Java error logs
     */
    private Map<String, String> getJavaCrashLogs()
    {
        Map<String, String> inputFiles = new HashMap<>();

        // First try the working directory of Java.
        addCrashFiles(new File(".").listFiles(), JAVA_ERROR_LOG_PREFIX, inputFiles);

        String homeDir = System.getProperty("user.home");

        if (OSUtils.IS_WINDOWS)
        {
            File[] desktopFiles = new File(homeDir, "Desktop").listFiles();
            addCrashFiles(desktopFiles, JAVA_ERROR_LOG_PREFIX, inputFiles);
        }

        if (OSUtils.IS_MAC)
        {
            String logDir = "/Library/Logs/";
            String[] locations =
                    {
                        logDir + "CrashReporter",       // Crash reporter logs
                        homeDir + logDir + "CrashReporter",
                        homeDir + logDir + "DiagnosticReports"
                    };
            for (String location : locations)
            {
                File[] crashLogs = new File(location).listFiles();
                addCrashFiles(crashLogs, null, inputFiles);
            }
        }
        else
        {
            // Temporary directory
            File[] tempFiles = new File(System.getProperty("java.io.tmpdir")).listFiles();
            addCrashFiles(tempFiles, JAVA_ERROR_LOG_PREFIX, inputFiles);
        }

        return inputFiles;
    }

    
    /**
     * Returns the XML file address.
     * 
     * @return the XML file address
     */
    public String getReportXmlAddress()
    {
        return mReportXmlAddress;
    }

    /**
     * Get sanitised Yealink log files, capped in total size.
     * @return Entries to add to zip.
     */
    @VisibleForTesting
    Map<String, String> getYealinkFiles()
    {
        Map<String, String> inputFiles = new HashMap<>();
        if (mReason.onlyInterestedInStackTraces())
        {
            return inputFiles;
        }
        // The space is removed from the app name because Yealink's folder name has none.
        String appName =
                ErrorReportActivator.getResources()
                        .getI18NString("service.gui.APPLICATION_NAME_ASCII")
                        .replace(" ", ""); //Yealink doesn't use the space in their file structure

        String yealinkLogDirName;
        if (OSUtils.IS_MAC)
        {
            String homeLocation = System.getProperty("user.home");
            yealinkLogDirName = homeLocation + File.separator +
                    "Library" + File.separator +
                    "Application Support" + File.separator +
                    "YealinkSdk" + File.separator +
                    appName + File.separator +
                    "log";
        }
        else
        {
            // On non-Mac systems the location comes from a system property. If the property is
            // unset, the path begins with "null".
            String homeLocation = System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
            yealinkLogDirName = homeLocation + File.separator +
                    "YealinkSdk" + File.separator +
                    appName + ".exe" + File.separator +
                    "log";
        }
        sLogger.info("Copying Yealink files from " + 
                PrivacyUtils.sanitiseFilePath(yealinkLogDirName));

        // Add most recent Yealink log files (up to 10mb total).
        inputFiles = getMostRecentFiles(yealinkLogDirName, YEALINK_LOGS_MAX_SIZE);
        return sanitiseInputFiles(inputFiles);
    }

    @VisibleForTesting
    Map<String, String> sanitiseInputFiles(Map<String, String> inputFiles) {
        String log = ".log";
        String safe = "-safe.log";
        Map<String, String> sanitisedInputFiles = new HashMap<>();
        for (Entry<String, String> inputFile : inputFiles.entrySet()) {
            String inputFileName = inputFile.getKey();
            // Only entries whose name contains ".log" anywhere are kept. Other files from the
            // Yealink directory are left out of the result entirely rather than passed through
            // unsanitised.
            if (!inputFileName.contains(log))
                continue;

            String inputFilePath = inputFile.getValue();

            // The name is cut at the first dot, not the last, so "a.b.log" becomes "a-safe.log".
            // Two inputs that share the text before their first dot map to the same sanitised name
            // and path, and the later one overwrites the earlier.
            String inputFileNameNoExtension = inputFileName.substring(0, inputFileName.indexOf("."));
            String sanitisedFileName = inputFileNameNoExtension + safe;
            // The sanitised path is made by textual replacement of the file name inside the full
            // path. Every occurrence is replaced, including any in a directory name that contains
            // the same text.
            String sanitisedFilePath = inputFilePath.replace(inputFileName, sanitisedFileName);

            File file = new File(inputFilePath);
            File outputFile = new File(sanitisedFilePath);

            // Build sanitised file and write to file
            StringBuilder builder = new StringBuilder();
            // The whole sanitised content is built in memory before it is written. This is bounded
            // only by the size cap applied earlier in getMostRecentFiles.
            try (BufferedReader reader = new BufferedReader(new FileReader(file));
                    BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(PrivacyUtils.sanitiseFilePath(line)).append("\n");
                }
                writer.write(builder.toString());
                sanitisedInputFiles.put(sanitisedFileName, sanitisedFilePath);
            } catch (IOException e) {
                sLogger.error("Error sanitising contents of file: " + 
                        PrivacyUtils.sanitiseFilePath(file.getAbsolutePath()), e);
            }
        }
        return sanitisedInputFiles;
    }

    private Map<String, String> getHeadsetFiles()
    {
        sLogger.info("Copying Headset API log files.");

        Map<String, String> allFiles = new HashMap<>();

        List<String> headsetAPILogDirs = ErrorReportActivator.getHeadsetManager().getLogDirs();
        sLogger.debug(headsetAPILogDirs.size() +  " Headset API log directories to copy.");

        for (String logDir : headsetAPILogDirs)
        {
            allFiles.putAll(getMostRecentFiles(logDir, HEADSET_API_LOGS_MAX_SIZE));
        }

        return allFiles;
    }
    
    /**
     * Gets all files in a particular directory with size up to a specified
     * threshold. The files returned are based on the modification time (most
     * recent first).
     *
     * @param directory the containing directory of the files required to get.
     * @param maxSize the size limit that shouldn't be exceeded when all files
     * returned together, but it can omit the latest file if its size
     * significantly exceeded the limit.
     * @return all files in a directory with size up to a specified threshold
     * order by modification time.
     */
    private Map<String, String> getMostRecentFiles(String directory, long maxSize)
    {
        Map<String, String> inputFiles = new HashMap<>();
        sLogger.debug("Copying files from " + 
                PrivacyUtils.sanitiseFilePath(directory));

        File file = new File(directory);
        if (file.exists())
        {
            File[] files = file.listFiles();

            if (files != null)
            {
                // Sort descending by modification time - most recent first.
                Arrays.sort(files,
                        (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                // Files are walked newest first, so the size cap keeps the most recent logs. The
                // first file whose running total reaches maxSize stops the loop, and all older
                // files are dropped with it. Example: with maxSize 10,000,000 and files of 4 MB, 5
                // MB and 2 MB (newest first), the totals are 4 MB, 9 MB and 11 MB, so only the
                // first two are returned. If the newest file alone is at least maxSize, nothing is
                // returned.
                long sizeAdded = 0;

                for (File curFile : files)
                {
                    // Stop including log files once adding this one would reach the limit.
                    sizeAdded += curFile.length();

                    // The test uses ">=", so a set of files that exactly reaches the cap is cut
                    // one file short. sizeAdded already includes the rejected file when the loop
                    // stops.
                    if (sizeAdded >= maxSize)
                    {
                        sLogger.debug("Reached size limit, stop including log files.");
                        break;
                    }
                    inputFiles.put(curFile.getName(), curFile.getAbsolutePath());

                }
            }
        }

        return inputFiles;
    }

    /**
     * Returns the contact list file in the user home directory if contacts
     * are to be included, else returns an empty map.
     * 
     * @return Entry for the contact list file
     */
    @VisibleForTesting
    Map<String, String> getContactListXml()
    {
        Map<String, String> inputFile = new HashMap<>();
        if (mIncludesContacts)
        {
            String contactsFileAddress =
                    new File(mUserHomeDir, CONTACTS_FILE_NAME).getAbsolutePath();
            inputFile.put(CONTACTS_FILE_NAME, contactsFileAddress);
        }
        
        return inputFile;
    }

    /**
     * Returns the microphone sample file
     *
     * @return Address of the microphone sample file
     */
    private String getRecordedSample()
    {
        File samplePath = new File(mGlobalHomeDir, RECORDED_SAMPLE_DIRECTORY);
        return samplePath.getAbsolutePath() +
               File.separator +
               RECORDED_SAMPLE_FILENAME + "." +
               RECORDED_SAMPLE_EXTENSION;
    }

    /**
     * Create a zip file containing all files we want to present in the error
     * report.
     * 
     * @param filenames A map of file names to include, Keys are the file names 
     * which will be included in the zip and the values are the full file system paths.
     * @param outFileAddress  The address of the output zip file desired.
     */
    @VisibleForTesting
    void buildZipFile(Map<String, String> filenames, String outFileAddress)
            throws IOException
    {
        sLogger.debug("Creating zip archive " + PrivacyUtils.sanitiseFilePath(outFileAddress + ".tmp"));
        // The archive is first written to a ".tmp" file and renamed only after it is complete.
        // That way a partial zip never appears under the final name.
        FileOutputStream fout = new FileOutputStream(outFileAddress + ".tmp");
        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(fout));
        
        try
        {
            addFilesToZip(zout, filenames);
        }
        catch (IOException ioex)
        {
            zout.close();
            throw ioex;
        }
        
        zout.close();
        
        // Rename zip file name
        Path zipTmpFile = Paths.get(outFileAddress + ".tmp");
        Path zipFile = Paths.get(outFileAddress);

        // Files.move without options fails if the target already exists.
        Files.move(zipTmpFile, zipFile);
    }
    
    /**
     * Add all files in the specified list to a zip file.
     * 
     * @param zout  The zip file to save the data to.
     * @param filenames A map of file names to include, Keys are the file names
     * which will be included in the zip and the values are the full file system paths.
     * @throws IOException
     */
    private void addFilesToZip(ZipOutputStream zout,
                               Map<String, String> filenames)
            throws IOException
    {
        int BUFFER_SIZE = 1024;
        // Data is copied in 1 KB chunks.
        byte [] data = new byte[BUFFER_SIZE];

        for (Entry<String, String> file : filenames.entrySet())
        {
            sLogger.debug("Attempting to zip file " + file.getKey());

            FileInputStream fin; 
            // A source that cannot be opened is skipped, so missing optional files do not stop the
            // report.
            try
            {
                fin = new FileInputStream(file.getValue());
            }
            catch (FileNotFoundException e)
            {
                sLogger.error("Failed to add file " + PrivacyUtils.sanitiseFilePath(file.getValue()) +
                              " to zip file - file not found.");
                continue;
            }
            ZipEntry zipEntry = new ZipEntry(file.getKey());
            // Set modification time to the source file's modification time
            zipEntry.setTime(new File(file.getValue()).lastModified());
            try
            {
                zout.putNextEntry(zipEntry);

                int count;
                while ((count = fin.read(data)) > 0)
                {
                    zout.write(data, 0, count);
                }
            }
            catch (IOException e)
            {
                sLogger.error("Failed to add file " + file.getValue() + 
                              " to zip file.");
            }
            finally
            {
                zout.closeEntry();
                fin.close();
            }
        }
    }

}
