package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.commons.lang3.ArrayUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@ExtendWith(MockitoExtension.class)
public class TestErrorReportZipper
{
  /** Intentionally no user message for this test */
  private static final String DUMMY_USER_MESSAGE = "";

  /** For fake tracing UUID to be used throughout. */
  private static final String FAKE_CLIENT_UUID = "5deadbeef1";
  /** Path that will be used as the Jitsi Home location. */
  File homeDir;

  private static final String APP_DATA_DIRECTORY = "APP_NAME";
  private static final String LOG_DIRECTORY = "log";
  private static final String USERS_DIRECTORY = "users";
  private static final String ACTIVE_USER_DN = "123456789";
  private static final String LOGGED_OUT_USER_DN = "987654321";
  private static final String CONFIG_FILE_NAME = "sip-communicator.properties";
  private static final String YEALINK_LOG_FILE_NAME = "SDK-0.log";
  private static final String YEALINK_LOG_FILE_NAME_SANITISED = "SDK-0-safe.log";

  // Standard logging files
  private static final String RANDOM_LOGFILE = "hello.log";

  // pcap files that we do/don't want to upload
  private static final String MEDIA_FILE_1 = "mediafile.pcap";
  private static final String MEDIA_FILE_2 = "mediasomething.pcap";
  private static final String NON_MEDIA_FILE_WITH_MEDIA_AT_START = "mediafile.cap";
  private static final String NON_MEDIA_FILE_WITH_MEDIA_IN_NAME = "digital_media.pcap";

  // Contacts files that we do/don't want to upload
  private static final String CONTACTS_FILE_1 = "msoutlookaddrbook_test.log";
  private static final String CONTACTS_FILE_2 = "contactlist.xml";

  // Network capture file
  private static final String PACKET_CAPTURE = "jitsi0.pcap";

  // Lock file
  private static final String LOCK_FILE = "blah.lck";

  private static final String SIP_LOG = "sip-log.csv";
  // Heap dump file
  private static final String HEAP_DUMP = "heapdump1.hprof";

  // Standard logging file names
  private static final String ACCESSION_INFO_0_LOG_0 = "accession0.log.0";
  private static final String ACCESSION_CONFIG_0_LOG_0 = "accession-config0.log.0";
  private static final String ACCESSION_HTTP_HEADERS_LOG_0 = "accession-httpheaders0.log";
  private static final String OUTLOOK_CALENDAR_LOG_0 = "outlook-calendar0.log.0";
  private static final String SHUTDOWN_LOG_0 =
      "accession-contacts0.log.0.shutdown";
  private static final String SHUTDOWN_LOG_1 =
      "accession-contacts0.log.1.shutdown";
  private static final String STARTUP_LOG_0 =
      "accession-contacts0.log.0.startup";
  private static final String STARTUP_LOG_1 =
      "accession-contacts0.log.1.startup";

  // Archive log file names
  private static final String ACCESSION_INFO_0_LOG_1 = "accession0.log.1";
  private static final String ACCESSION_INFO_0_LOG_10 = "accession0.log.10";
  private static final String ACCESSION_CONFIG_0_LOG_1 = "accession-config0.log.1";
  private static final String ACCESSION_CONTACTS_0_LOG_2 = "accession-contacts0.log.2";
  private static final String ACCESSION_FINEST_0_LOG_1 = "accession-FINEST0.log.1";
  private static final String ACCESSION_HTTP_HEADERS_LOG_10 = "accession-httpheaders10.log";
  private static final String ACCESSION_HTTP_HEADERS_LOG_12 = "accession-httpheaders12.log";

  // Error log file names
  private static final String ACCESSION_ERROR_0_LOG_0 = "accession-errors0-0.log";
  private static final String ACCESSION_ERROR_0_LOG_1 = "accession-errors0-1.log";
  private static final String ACCESSION_ERROR_0_LOG_2 = "accession-errors0-2.log";
  private static final String ACCESSION_ERROR_1_LOG_0 = "accession-errors1-0.log";
  private static final String ACCESSION_ERROR_1_LOG_1 = "accession-errors1-1.log";
  private static final String ACCESSION_ERROR_2_LOG_0 = "accession-errors2-0.log";
  private static final String ACCESSION_ERROR_9_LOG_0 = "accession-errors9-0.log";

  // FINEST log files
  private static final String ACCESSION_FINEST_0_SHUTDOWN_LOG_0 =
          "accession-FINEST0.log.0.shutdown";
  private static final String ACCESSION_FINEST_0_SHUTDOWN_LOG_1 =
          "accession-FINEST0.log.1.shutdown";
  private static final String ACCESSION_FINEST_1_SHUTDOWN_LOG_0 =
          "accession-FINEST1.log.1.shutdown";
  private static final String ACCESSION_FINEST_0_LOG_0 = "accession-FINEST0.log.0";

  // Older logging files we don't want. Note that some of these files *will*
  // be included in the map unless they are old and unused.
  private static final String ACCESSION_INFO_1_LOG_0 = "accession1.log.0";

  // The state dumper output and name we will generate,
  private static final String STATE_DUMPER_OUTPUT = "output of state dump";
  private static final String STATE_DUMPER_NAME = "test";

  // Form of Yealink log file with identifiable information
  private final String line1 =
      "call USBDEV_FILESYSTEM_OPEAR_DOWNLOAD_FILE LocalFile[C:/Users/MyUsername/AppData/Roaming/YealinkSdk/MaXUC.exe/SchemeCardStyle/WH67_808040E040000475/card_big_1.png] finsh, ret:1, time:333";
  private final String line2 =
      "host::OSUSB_HID_RC8::SYS_File_Pull():open device file:/phone/resource/system/theme/UC/cardbg/card_big_1.png success, file_size:0!";
  private final String line3 =
      "call USBDEV_FILESYSTEM_OPEAR_DOWNLOAD_FILE LocalFile[/Users/MyUsername/Library/Application Support/YealinkSdk/MaXUC/SchemeCardStyle/WH67_808040E040000475/card_big_1.png] finsh, ret:1, time:333";
  private final String line4 = "[task WL][remove action][count:1][WL current size:3]";

  // Sanitised versions of identifiable information lines
  private final String sanitizedLine1 =
      "call USBDEV_FILESYSTEM_OPEAR_DOWNLOAD_FILE LocalFile[C:/Users/<redacted>/AppData/Roaming/YealinkSdk/MaXUC.exe/SchemeCardStyle/WH67_808040E040000475/card_big_1.png] finsh, ret:1, time:333";
  private final String sanitizedLine3 =
      "call USBDEV_FILESYSTEM_OPEAR_DOWNLOAD_FILE LocalFile[/Users/<redacted>/Library/Application Support/YealinkSdk/MaXUC/SchemeCardStyle/WH67_808040E040000475/card_big_1.png] finsh, ret:1, time:333";

  @Mock ConfigurationServiceImpl configurationService;
  @Mock ScopedConfigurationService global;
  @Mock ScopedConfigurationService user;
  @Mock ResourceManagementServiceImpl resources;
  @Mock UpdateService updateService;
  @Mock ThreadDumpService threadDumpService;
  @Mock ThreadingService threadingService;
  @Mock DiagnosticsService diagsService;
  @Mock StateDumper stateDumper;
  @Mock HeadsetManagerService headsetManager;

  private MockedStatic<UtilActivator> utilActivatorMockedStatic;
  private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;

  ServiceMap serviceMap;

  /**
   * CleanupMode.NEVER keeps the temporary folder after each test, so generated reports, zips and
   * sanitised logs remain on disk for inspection; every test still gets its own fresh folder.
   */
  @TempDir(cleanup = CleanupMode.NEVER)
  public Path temporaryFolder;

  private File logDir;
  private File usersDir;
  private File activeUserDir;
  private File loggedOutUserDir;
  private File yealinkDir;
  private File yealinkAppDir;
  private File yealinkLogDir;

  @BeforeEach
  public void setUp() throws IOException
  {
    initDependencies();

    //Set up mocks and dependencies
    ConfigurationServiceExpectations.recordForMockito(configurationService, global, user);
    ConfigurationUtils.configService = configurationService;
    Mockito.lenient().when(global.getScHomeDirLocation())
           .thenReturn(temporaryFolder.toAbsolutePath().toString());
    Mockito.lenient().when(global.getScHomeDirName()).thenReturn(APP_DATA_DIRECTORY);
    Mockito.lenient().when(global.getString("net.java.dalvinix.communicator.UUID"))
           .thenReturn(FAKE_CLIENT_UUID);
    Mockito.lenient().when(global
        .getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME"))
        .thenReturn(ACTIVE_USER_DN);

    Mockito.lenient().when(resources.getI18NString("service.gui.APPLICATION_NAME_ASCII"))
           .thenReturn("MaX UC");

    Mockito.lenient().when(diagsService.getDumpers()).thenReturn(new HashSet<>(Arrays.asList(stateDumper)));
    Mockito.lenient().when(stateDumper.getState()).thenReturn(STATE_DUMPER_OUTPUT);
    Mockito.lenient().when(stateDumper.getStateDumpName()).thenReturn(STATE_DUMPER_NAME);

    // On Windows the Yealink SDK directory sits beside the app data directory rather than inside
    // it, so the home directory location property is set to the temporary folder so that the
    // zipper finds it there.
    if (OSUtils.IS_WINDOWS)
    {
      // The Yealink folder will be created outside of the app data directory, so this makes sure we point to the
      // home dir location
      System.setProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION", temporaryFolder.toAbsolutePath().toString());
    }

    makeDirectories();
    makeLogFiles();
  }

  @AfterEach
  public void tearDown() throws IOException, InterruptedException
  {
    utilActivatorMockedStatic.close();
    errorReportActivatorMockedStatic.close();
  }

  private void initDependencies()
  {
    serviceMap = new ServiceMap();
    serviceMap.put(resources);
    serviceMap.put(configurationService);
    serviceMap.put(updateService);
    serviceMap.put(threadDumpService);
    serviceMap.put(threadingService);
    serviceMap.put(diagsService);
    serviceMap.put(headsetManager);

    utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
    errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);
  }

  /**
   * Tests the XML generated for a user report.
   *
   * @throws Exception when an exception occurs.
   */
  @Test
  public void testGeneratedXml() throws Exception
  {
    ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                                                     ReportReason.USER,
                                                     false,
                                                     false,
                                                     false,
                                                     false);

    Map<String, Pattern> expectedValues = new HashMap<>();

    // We expect the value to be a ten digit number.
    expectedValues.put("timestamp", Pattern.compile("\\d{10}"));
    expectedValues.put("localtimestamp",
                       Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[-\\+]\\d{2}:\\d{2})"));
    expectedValues.put("usermessage", Pattern.compile("No user text\\."));
    expectedValues.put("customer", Pattern.compile("Unknown"));
    expectedValues.put("platform", Pattern.compile("Desktop"));
    expectedValues.put("uncaughtexception", Pattern.compile("no"));
    expectedValues.put("outofmemory", Pattern.compile("no"));
    expectedValues.put("hangonshutdown", Pattern.compile("no"));
    expectedValues.put("uuid", Pattern.compile(FAKE_CLIENT_UUID));
    expectedValues.put("branding", Pattern.compile("Unknown"));
    expectedValues.put("mediacapture", Pattern.compile("no"));

    // We expect these 3 values to be both non-null and non-empty.
    expectedValues.put("manufacturer", Pattern.compile(".+"));
    expectedValues.put("device", Pattern.compile(".+"));
    expectedValues.put("osversion", Pattern.compile(".+"));

    createXmlAndCheckExpectedValues(zipper, expectedValues);
  }

  /**
   * A report made with no user message at all gets the placeholder text.
   *
   * @throws Exception when an exception occurs.
   */
  @Test
  public void testGeneratedXmlForNullUserMessage() throws Exception
  {
    ErrorReportZipper zipper =
        new ErrorReportZipper(null, ReportReason.USER, false, false, false, false);

    Map<String, Pattern> expectedValues = new HashMap<>();
    expectedValues.put("usermessage", Pattern.compile("No user text\\."));

    createXmlAndCheckExpectedValues(zipper, expectedValues);
  }

  /**
   * Test method for the constructor along with the main report reason strings.
   *
   * @throws Exception when an exception occurs.
   */
  @Test
  public void testGeneratedXmlErrorReasons() throws Exception
  {
    ErrorReportZipper zipper = new ErrorReportZipper("ArithmeticException",
                                                     ReportReason.UNCAUGHT_EXCEPTION,
                                                     false,
                                                     false,
                                                     false,
                                                     false);

    Map<String, Pattern> expectedValues = new HashMap<>();

    expectedValues.put("exception", Pattern.compile("ArithmeticException"));
    expectedValues.put("uncaughtexception", Pattern.compile("yes"));
    expectedValues.put("outofmemory", Pattern.compile("no"));
    expectedValues.put("hangonshutdown", Pattern.compile("no"));

    // The common content is tested elsewhere. Just check the specific values for these options
    createXmlAndCheckExpectedValues(zipper, expectedValues);

    // The OOM thread count is read from global config with an empty default; here it is stubbed as
    // "123" so that the numthreads element can be checked.
    Mockito.when(global.getString("plugin.errorreport.OOM_NUM_THREADS", "")).thenReturn("123");
    zipper = new ErrorReportZipper("I hit a problem",
                                   ReportReason.OOM_CRASH_LAST_TIME,
                                   false,
                                   false,
                                   false,
                                   false);

    expectedValues = new HashMap<>();

    // An empty pattern only matches empty text, so these reasons require an exception element that
    // exists but has no text.
    expectedValues.put("exception", Pattern.compile(""));
    expectedValues.put("uncaughtexception", Pattern.compile("no"));
    expectedValues.put("outofmemory", Pattern.compile("yes"));
    expectedValues.put("numthreads", Pattern.compile("123"));
    expectedValues.put("hangonshutdown", Pattern.compile("no"));

    createXmlAndCheckExpectedValues(zipper, expectedValues);

    zipper = new ErrorReportZipper("I hit a problem",
                                   ReportReason.HANG_ON_SHUTDOWN,
                                   false,
                                   false,
                                   false,
                                   false);

    expectedValues = new HashMap<>();

    expectedValues.put("exception", Pattern.compile(""));
    expectedValues.put("uncaughtexception", Pattern.compile("no"));
    expectedValues.put("outofmemory", Pattern.compile("no"));
    expectedValues.put("hangonshutdown", Pattern.compile("yes"));

    createXmlAndCheckExpectedValues(zipper, expectedValues);

    zipper = new ErrorReportZipper("I hit a problem",
                                   ReportReason.USER,
                                   false,
                                   false,
                                   false,
                                   false);

    expectedValues = new HashMap<>();

    expectedValues.put("exception", Pattern.compile(""));
    expectedValues.put("uncaughtexception", Pattern.compile("no"));
    expectedValues.put("outofmemory", Pattern.compile("no"));
    expectedValues.put("hangonshutdown", Pattern.compile("no"));

    createXmlAndCheckExpectedValues(zipper, expectedValues);
  }

  /**
   * Generate the report XML and check that its file name is in the expected
   * format and that each expected element appears exactly once with text
   * matching the given pattern.
   *
   * @param zipper The zipper to generate the XML with.
   * @param expectedValues Map of element name to the pattern its text must match.
   * @throws Exception when an exception occurs.
   */
  private void createXmlAndCheckExpectedValues(ErrorReportZipper zipper,
                                               Map<String, Pattern> expectedValues)
      throws Exception
  {
    zipper.setReportData();
    zipper.createXml();

    String reportXmlPath = zipper.getReportXmlAddress();
    // createXml leaves the report under its final address with ".tmp" appended, so the checks read
    // that temporary file and not the final name.
    Path tmpGeneratedXmlPath = Paths.get(reportXmlPath + ".tmp");
    Assertions.assertTrue(Files.exists(tmpGeneratedXmlPath));

    // The report ID is taken from the file name.
    String tmpGeneratedXmlFilename = tmpGeneratedXmlPath.getFileName().toString();
    // The file name carries two six-digit groups, the fake client UUID and a 32-character
    // lowercase hex report ID, for example "report-123456-654321-5deadbeef1-" followed by 32 hex
    // digits and ".xml.tmp"; the UUID is written out literally, so changing FAKE_CLIENT_UUID also
    // means changing this pattern.
    Matcher xmlFilenameMatcher =
        Pattern.compile("report-\\d{6}-\\d{6}-5deadbeef1-([0-9a-f]{32})\\.xml.tmp")
               .matcher(tmpGeneratedXmlFilename);
    Assertions.assertTrue(xmlFilenameMatcher.matches(),
                          reportXmlPath + " is not in the correct format");
    // The report ID taken from the file name must also appear as the text of the "reportid"
    // element, which ties the XML content to its file name.
    expectedValues.put("reportid", Pattern.compile(xmlFilenameMatcher.group(1)));

    DocumentBuilder documentBuilder =
        DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document xmlDocument = documentBuilder.parse(tmpGeneratedXmlPath.toFile());
    Element documentElement = xmlDocument.getDocumentElement();
    Assertions.assertEquals(documentElement.getNodeName(), "accession");

    // Each expected element must appear exactly once anywhere under the root element and its whole
    // text must match the pattern; matches() is used, so a partial match fails.
    for (Map.Entry<String, Pattern> expectedValue : expectedValues.entrySet())
    {
      String nodeName = expectedValue.getKey();
      NodeList elementListWithTagName = documentElement.getElementsByTagName(nodeName);
      Assertions.assertEquals(1,
                              elementListWithTagName.getLength(),
                              "Missing or duplicate " + nodeName + " element in report XML");

      Pattern pattern = expectedValue.getValue();
      String textContent = elementListWithTagName.item(0).getTextContent();
      Assertions.assertNotNull(textContent, "Null text content for " + nodeName);
      Assertions.assertTrue(pattern.matcher(textContent).matches(),
                            String.format("Text content '%s' did not match pattern '%s' for node %s",
                                          textContent,
                                          pattern,
                                          nodeName));
    }
  }

  /**
   * Test method for building the zip file.
   *
   * @throws IOException when an exception occurs.
   */
  @Test
  public void testBuildZipFile() throws IOException
  {
    ErrorReportZipper zipper =
        new ErrorReportZipper(DUMMY_USER_MESSAGE, ReportReason.USER, false, false, false, false);

    String outfileAddress =
        temporaryFolder.toAbsolutePath() + File.separator + "report.zip";
    zipper.buildZipFile(Collections.<String, String>emptyMap(), outfileAddress);

    Assertions.assertTrue(Files.exists(Paths.get(outfileAddress)));
    // A leftover "report.zip.tmp" would mean the temporary zip was not renamed to its final name.
    Assertions.assertTrue(Files.notExists(Paths.get(outfileAddress + ".tmp")));
  }

  @Test
  public void testBuildZipFileIOExceptionWhileRenamingTemporaryZIP()
  {
    Assertions.assertThrows(IOException.class, () -> {
      ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                                                       ReportReason.USER,
                                                       false,
                                                       false,
                                                       false,
                                                       false);

      String outfileAddress =
          temporaryFolder.toAbsolutePath() + File.separator + "report.zip";
      try
      {
        // An existing file at the target address is created first, so renaming the temporary zip
        // onto it fails and buildZipFile must throw IOException.
        Files.createFile(Paths.get(outfileAddress));
      }
      catch (IOException e1)
      {
        // Failing here instead of rethrowing stops a setup IOException from wrongly satisfying
        // assertThrows.
        Assertions.fail("Setup failed with exception: " + e1);
      }

      zipper.buildZipFile(Collections.<String, String>emptyMap(), outfileAddress);
    });
  }

  //todo this test flies too close to the sun and should be made totally independent
  /**
   * Tests the log files collected for a user report.
   */
  @Test
  public void testGetLogFiles()
  {
    ErrorReportZipper zipper =
        new ErrorReportZipper(DUMMY_USER_MESSAGE, ReportReason.USER, false, false, false, false);

    Map<String, String> actualFiles = zipper.getLogFiles();
    Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

    assertLogFilesMapsEqual(actualFiles, expectedFiles);
  }

  @Test
  public void testGetLogFilesIncludingMedia()
  {
    ErrorReportZipper zipper =
        new ErrorReportZipper(DUMMY_USER_MESSAGE, ReportReason.USER, true, false, false, false);

    Map<String, String> actualFiles = zipper.getLogFiles();
    // With media enabled only the two names starting "media" and ending ".pcap" are added;
    // NON_MEDIA_FILE_WITH_MEDIA_AT_START is already in the standard set as an ordinary file, and
    // the digital_media capture is never created.
    Map<String, String> expectedFiles = getExpectedFilesWithExtras(MEDIA_FILE_1, MEDIA_FILE_2);

    assertLogFilesMapsEqual(actualFiles, expectedFiles);
  }

  /**
   * Create a file in the log directory with its "last modified" date set to 7
   * days ago. (The file is empty.)
   * @param logfileName The name of the file.
   */
  private void createWeekOldFile(String logfileName)
  {
    // Create date that is 7 days ago.
    File file = new File(logDir, logfileName);
    // Setting the modification time is all this does; the file must already exist, and it does
    // because makeLogFiles created every name in standardIncludes during setUp. On a missing file
    // the call just returns false and the test would silently age nothing.
    file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
  }

  /**
   * Test that old and unused log files are not included in the error report.
   */
  @Test
  public void testGetNoLongerUsedLogFiles()
  {
    // Create logs that we DON'T expect in the report, because they are old
    // and unused.

    // Old accession error logs.
    createWeekOldFile(ACCESSION_ERROR_1_LOG_0);
    createWeekOldFile(ACCESSION_ERROR_1_LOG_1);
    createWeekOldFile(ACCESSION_ERROR_2_LOG_0);

    // Old accession finest logs.
    createWeekOldFile(ACCESSION_FINEST_0_SHUTDOWN_LOG_0);
    createWeekOldFile(ACCESSION_FINEST_0_SHUTDOWN_LOG_1);

    // Old accession info log.
    createWeekOldFile(ACCESSION_INFO_1_LOG_0);

    // These four are aged too, yet stay in the expected map below, so the test also proves that
    // age alone does not drop these kinds of files.
    createWeekOldFile(SIP_LOG);
    createWeekOldFile(ACCESSION_INFO_0_LOG_10);
    createWeekOldFile(ACCESSION_INFO_0_LOG_0);
    createWeekOldFile(SHUTDOWN_LOG_0);
    // End dummy logs.

    ErrorReportZipper zipper =
        new ErrorReportZipper(DUMMY_USER_MESSAGE, ReportReason.USER, false, false, false, false);

    Map<String, String> actualFiles = zipper.getLogFiles();
    Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

    // Remove the filenames of the dummy logs.

    // Old accession error logs.
    expectedFiles.remove(ACCESSION_ERROR_1_LOG_0);
    expectedFiles.remove(ACCESSION_ERROR_1_LOG_1);
    expectedFiles.remove(ACCESSION_ERROR_2_LOG_0);

    // Old accession finest logs.
    expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_0);
    expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_1);

    // Old accession info log.
    expectedFiles.remove(ACCESSION_INFO_1_LOG_0);

    assertLogFilesMapsEqual(actualFiles, expectedFiles);
  }

  @Test
  public void testIncludingContactInfo()
  {
    ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                                                     ReportReason.USER,
                                                     false,
                                                     false,
                                                     true,
                                                     false);

    Map<String, String> actualFiles = zipper.getLogFiles();
    Map<String, String> expectedFiles =
        getExpectedFilesWithExtras(CONTACTS_FILE_1);

    assertLogFilesMapsEqual(actualFiles, expectedFiles);

    // The contact list XML is collected separately from the log files, so its name is checked in
    // its own map.
    Map<String, String> contactsFile = zipper.getContactListXml();
    Assertions.assertTrue(contactsFile.containsKey(CONTACTS_FILE_2));
  }

  @Test
  public void testIncludingHeapDumpFile()
  {
    ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                                                     ReportReason.USER,
                                                     false,
                                                     false,
                                                     false,
                                                     true);

    Map<String, String> actualFiles = zipper.getLogFiles();
    Map<String, String> expectedFiles =
        getExpectedFilesWithExtras(HEAP_DUMP);

    assertLogFilesMapsEqual(actualFiles, expectedFiles);
  }

  @Test
  public void testGetLogFilesForUncaughtException() throws Exception
  {
    String stackTrace = "Exception hit\r\nLine 123";
    System.out.println("stackTrace " + stackTrace);
    ErrorReportZipper zipper = new ErrorReportZipper(stackTrace,
                                                     ReportReason.UNCAUGHT_EXCEPTION,
                                                     false,
                                                     false,
                                                     false,
                                                     false);

    Map<String, String> actualFiles = zipper.getLogFiles();
    Map<String, String> expectedFiles =
        getExpectedFilesWithNoExtraIncludes();
    // For uncaught exceptions and OOM crashes the archive, startup/shutdown and sip-log files are
    // left out as well, so the expected map drops them; the pcap removals here have no effect
    // because those files are not in the standard set.
    removePcapFilesFromMap(expectedFiles);
    removeOldLogFilesFromMap(expectedFiles);

    assertLogFilesMapsEqual(actualFiles, expectedFiles);

    // Now check the report content.

    Map<String, Pattern> expectedValues = new HashMap<>();

    // The stacktrace we passed in will have had \r\n replaced by \n here.
    expectedValues.put("exception", Pattern.compile(stackTrace.replace("\r", "")));
    expectedValues.put("uncaughtexception", Pattern.compile("yes"));

    createXmlAndCheckExpectedValues(zipper, expectedValues);
  }

  @Test
  public void testGetLogFilesForOOMCrashLastTime()
  {
    ErrorReportZipper zipper = new ErrorReportZipper("",
                                                     ReportReason.OOM_CRASH_LAST_TIME,
                                                     false,
                                                     false,
                                                     false,
                                                     false);

    Map<String, String> actualFiles = zipper.getLogFiles();
    Map<String, String> expectedFiles =
        getExpectedFilesWithNoExtraIncludes();
    removePcapFilesFromMap(expectedFiles);
    removeOldLogFilesFromMap(expectedFiles);

    assertLogFilesMapsEqual(actualFiles, expectedFiles);
  }

  @Test
  public void testGetLogFilesForAutoSent()
  {
    ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                                                     ReportReason.KNOWN_PROBLEM,
                                                     false,
                                                     false,
                                                     false,
                                                     false);

    Map<String, String> actualFiles = zipper.getLogFiles();
    Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

    assertLogFilesMapsEqual(actualFiles, expectedFiles);
  }

  @Test
  public void testGetLogFilesForShutdownHang()
  {
    ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                                                     ReportReason.HANG_ON_SHUTDOWN,
                                                     false,
                                                     false,
                                                     false,
                                                     false);

    Map<String, String> actualFiles = zipper.getLogFiles();
    Map<String, String> expectedFiles =
        getExpectedFilesWithNoExtraIncludes();

    assertLogFilesMapsEqual(actualFiles, expectedFiles);
  }

  /**
   * Test that the filenames of configuration files are as we expect: that
   * "sip-communicator.properties" is replaced with "sip-communicator-(HASH).properties", where
   * (HASH) is replaced with the hash function of the user DN (in upper case) for both the active user, and any other
   * logged out user. On Windows, the Yealink logs file is also sanitised and included.
   */
  @Test
  public void testConfigFilenames() throws IOException
  {
    // Construct report
    ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                                                     ReportReason.USER,
                                                     false,
                                                     false,
                                                     false,
                                                     false);
    zipper.construct();

    // Check the filenames
    String loggedOutUserConfigFileName = "sip-communicator-" + Hasher.logHasher(LOGGED_OUT_USER_DN) + ".properties";
    String loggedInUserConfigFileName = "sip-communicator-" + Hasher.logHasher(ACTIVE_USER_DN) + ".properties";
    loggedInUserConfigFileName = loggedInUserConfigFileName.toUpperCase();
    // getFileNamesInZip reopens the zip on each call and closes it again.
    MatcherAssert.assertThat(getFileNamesInZip(), CoreMatchers.hasItem(loggedOutUserConfigFileName));
    MatcherAssert.assertThat(getFileNamesInZip(), CoreMatchers.hasItem(loggedInUserConfigFileName));

    if (OSUtils.IS_WINDOWS)
    {
      // Only the sanitised Yealink copy is checked for; the raw SDK-0.log name is not asserted
      // either way.
      MatcherAssert.assertThat(getFileNamesInZip(), CoreMatchers.hasItem(YEALINK_LOG_FILE_NAME_SANITISED));
    }
  }

  /**
   * Sanitise the Yealink log file and parse the output to confirm any lines matching the
   * expected pattern have been sanitised and rewritten to a new file.
   *
   * @throws IOException
   */
  @Test
  public void testSanitiseInputFiles() throws IOException
  {
    // On other platforms no Yealink directory is created, so this test asserts nothing there.
    if (OSUtils.IS_WINDOWS)
    {
      // Sanitise log files
      ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                                                       ReportReason.USER,
                                                       false,
                                                       false,
                                                       false,
                                                       false);

      Map<String, String> inputFiles = new HashMap<>();
      String absPath = yealinkLogDir + File.separator + YEALINK_LOG_FILE_NAME;
      inputFiles.put(YEALINK_LOG_FILE_NAME, absPath);
      zipper.sanitiseInputFiles(inputFiles);

      // Check log file contents
      String absPathSanitised =
          yealinkLogDir + File.separator + YEALINK_LOG_FILE_NAME_SANITISED;

      try (BufferedReader reader = new BufferedReader(new FileReader(absPathSanitised)))
      {
        // Only lines holding a user-profile path are rewritten, with the user name replaced by
        // "<redacted>"; line2 and line4 have to come through unchanged and in their original
        // order.
        Assertions.assertEquals(sanitizedLine1, reader.readLine());
        Assertions.assertEquals(line2, reader.readLine());
        Assertions.assertEquals(sanitizedLine3, reader.readLine());
        Assertions.assertEquals(line4, reader.readLine());
      }
    }
  }

  /**
   * Return a list of the filenames in the zip within the homeDir temporary folder.
   */
  private List<String> getFileNamesInZip() throws IOException
  {
    try (ZipFile zipFile = findZipFile())
    {
      Assertions.assertNotNull(zipFile);

      return zipFile.stream().map(ZipEntry::getName).collect(Collectors.toList());
    }
  }

  /**
   * Returns the ZipFile for the ZIP in the homeDir folder, or null if
   * none exists.
   */
  private ZipFile findZipFile() throws IOException
  {
    //todo don't use File.listFiles if you're ever on Android
    for (File f : homeDir.listFiles())
    {
      if (f.getName().endsWith(".zip"))
      {
        return new ZipFile(f);
      }
    }

    return null;
  }

  /**
   * Compare the maps that hold a list of files by their [filename,pathname]
   * pairs.
   * @param actualFiles The files provided by the code under test.
   * @param expectedFiles The files we expect the tests to return.
   */
  private void assertLogFilesMapsEqual(Map<String, String> actualFiles,
                                       Map<String, String> expectedFiles)
  {
    // Both maps must match on names and full paths; the expected map is a TreeMap, and Map
    // equality ignores ordering, so the actual map's type does not matter.
    MatcherAssert.assertThat(actualFiles, CoreMatchers.equalTo(expectedFiles));
  }

  /**
   * Create a Map of the filenames and their pathnames to what is expected
   * given the inputs used by the tests. The files in the Map are expected to be sent to
   * the endpoint (or copied into the report zip file).
   */
  private Map<String,String> getExpectedFilesWithNoExtraIncludes()
  {
    return makeExpectedFilesMap(standardIncludes());
  }

  /**
   * Create a Map of the filenames and their pathnames to what is expected
   * given the inputs used by the tests. The files in the Map are expected to be sent to
   * the endpoint (or copied into the report zip file).
   */
  private Map<String,String> getExpectedFilesWithExtras(String... extraFiles)
  {
    return makeExpectedFilesMap(ArrayUtils.addAll(standardIncludes(), extraFiles));
  }

  /**
   * Every name here is both created by makeLogFiles and expected by default, so adding one here
   * changes setup and expectations together.
   */
  private static String[] standardIncludes()
  {
    /*
     * These are all the files that are expected to be in the map of files that need to be sent.
     */
    String[] standardIncludes = new String[]{
        SIP_LOG,
        RANDOM_LOGFILE,
        NON_MEDIA_FILE_WITH_MEDIA_AT_START,
        OUTLOOK_CALENDAR_LOG_0,
        ACCESSION_FINEST_0_LOG_0,
        ACCESSION_INFO_0_LOG_0,
        ACCESSION_INFO_1_LOG_0,
        ACCESSION_CONFIG_0_LOG_0,
        SHUTDOWN_LOG_0,
        SHUTDOWN_LOG_1,
        STARTUP_LOG_0,
        STARTUP_LOG_1,
        ACCESSION_ERROR_0_LOG_0,
        ACCESSION_ERROR_1_LOG_0,
        ACCESSION_ERROR_9_LOG_0,
        ACCESSION_FINEST_0_SHUTDOWN_LOG_0,
        ACCESSION_FINEST_0_SHUTDOWN_LOG_1,
        ACCESSION_FINEST_1_SHUTDOWN_LOG_0,
        ACCESSION_HTTP_HEADERS_LOG_0,
        // Archive log files
        ACCESSION_INFO_0_LOG_1,
        ACCESSION_INFO_0_LOG_10,
        ACCESSION_CONFIG_0_LOG_1,
        ACCESSION_CONTACTS_0_LOG_2,
        ACCESSION_FINEST_0_LOG_1,
        ACCESSION_HTTP_HEADERS_LOG_10,
        ACCESSION_HTTP_HEADERS_LOG_12,
        ACCESSION_ERROR_0_LOG_1,
        ACCESSION_ERROR_0_LOG_2,
        ACCESSION_ERROR_1_LOG_1,
        ACCESSION_ERROR_2_LOG_0
    };

    // On Mac, include the Auto-Updater's log file.
    if (OSUtils.IS_MAC)
    {
      // On Mac the expected set also lists the updater's log, which makeLogFiles then creates in
      // the log directory.
      standardIncludes = ArrayUtils.add(standardIncludes, "SparkleUpdateLog.log");
    }

    return standardIncludes;
  }

  /**
   * Make temp dir folder structure (except Yealink files, see makeLogFiles()) required for unit tests.
   * @throws IOException
   */
  private void makeDirectories() throws IOException
  {
    // Top level directory, doesn't count as a 'directory' for tests.
    Path homeDirPath = temporaryFolder.resolve(APP_DATA_DIRECTORY);
    Files.createDirectories(homeDirPath);
    homeDir = homeDirPath.toFile();

    // Log file directory.
    logDir = new File(homeDir, LOG_DIRECTORY);
    // mkdir returns false if the directory already exists or its parent is missing, so the order
    // in this method matters: log and users directories first, then the user DN directories inside
    // users.
    if (!logDir.mkdir())
    {
      Assertions.fail("Couldn't make directory " + logDir);
    }

    if (OSUtils.IS_WINDOWS)
    {
      // Yealink SDK log directory, outside the app data directory.
      Path yealinkDirPath = temporaryFolder.resolve("YealinkSdk");
      // The Yealink tree is built under the temporary folder, outside APP_NAME, to match the home
      // directory property set in setUp.
      Files.createDirectories(yealinkDirPath);
      yealinkDir = yealinkDirPath.toFile();

      yealinkAppDir = new File(yealinkDir, "MaXUC.exe");
      if (!yealinkAppDir.mkdir())
      {
        Assertions.fail("Couldn't make directory " + yealinkAppDir);
      }

      yealinkLogDir = new File(yealinkAppDir, LOG_DIRECTORY);
      if (!yealinkLogDir.mkdir())
      {
        Assertions.fail("Couldn't make directory " + yealinkLogDir);
      }
    }

    // Directory to store user DN directories.
    usersDir = new File(homeDir, USERS_DIRECTORY);
    if (!usersDir.mkdir())
    {
      Assertions.fail("Couldn't make directory " + usersDir);
    }

    // Directory for the active user.
    activeUserDir = new File(usersDir, ACTIVE_USER_DN);
    if (!activeUserDir.mkdir())
    {
      Assertions.fail("Couldn't make directory " + activeUserDir);
    }

    // Some other user.
    loggedOutUserDir = new File(usersDir, LOGGED_OUT_USER_DN);
    if (!loggedOutUserDir.mkdir())
    {
      Assertions.fail("Couldn't make directory " + loggedOutUserDir);
    }
  }

  /**
   * Make standard log files and user property files.
   * @throws IOException If something goes wrong making the files.
   */
  private void makeLogFiles() throws IOException
  {
    // Standard logging files, plus files only included in the report on request
    // or never included.
    String[] names = ArrayUtils.addAll(standardIncludes(),
                                       new String[]{
                                           MEDIA_FILE_1,
                                           MEDIA_FILE_2,
                                           CONTACTS_FILE_1,
                                           LOCK_FILE,
                                           HEAP_DUMP});

    for (String logFileName : names)
    {
      makeLogFile(logDir, logFileName);
    }

    // Config files for the two users.
    makeLogFile(activeUserDir, CONFIG_FILE_NAME);
    makeLogFile(loggedOutUserDir, CONFIG_FILE_NAME);

    // Sanitised Yealink files, Windows only
    if (OSUtils.IS_WINDOWS)
    {
      // Make sdk-0.log file and write to it
      File yealinkFile = makeLogFile(yealinkLogDir, YEALINK_LOG_FILE_NAME);
      writeToYealinkLogFile(yealinkFile);
    }
  }

  /**
   * Create the Map given an entries as an array of the filenames.
   * The value for each entry is the path to that file. The order the pairs are
   * added in is irrelevant.
   * @return the created map
   */
  private Map<String,String> makeExpectedFilesMap(String... logFileNames)
  {
    // TreeMap keys are unique, so a name listed twice in the input only appears once.
    Map<String,String> files = new TreeMap<>();
    for (String logFileName : logFileNames)
    {
      files.put(logFileName, getMapValueForFilename(logFileName));
    }
    return files;
  }

  /**
   * Return a value for the Map given the filename to be
   * added. Currently all files are in the same directory, so the value is
   * the path to that file.
   * @return the map entry value
   */
  private String getMapValueForFilename(String logFileName)
  {
    return logFolderPath() + File.separator + logFileName;
  }

  /**
   * @return The path to the log directory.
   */
  private String logFolderPath()
  {
    // This has to give the same string as the paths the zipper builds; it uses the temporary
    // folder as given instead of toAbsolutePath, unlike the other paths in this class.
    return temporaryFolder + File.separator + APP_DATA_DIRECTORY + File.separator +
           LOG_DIRECTORY;
  }

  /**
   * Create a given file in a given directory.
   */
  private File makeLogFile(File directory, String logFileName) throws IOException
  {
    File logFile = new File(directory, logFileName);
    // createNewFile returns false if the file already exists, so a name repeated across
    // standardIncludes and the extras would fail setup.
    if (!logFile.createNewFile())
    {
      Assertions.fail("Couldn't make file " + logFile);
    }
    return logFile;
  }

  /**
   * Write example lines to yealink log.
   */
  private void writeToYealinkLogFile(File yealinkFile) throws IOException
  {
    // Set up writer
    BufferedWriter writer = new BufferedWriter(new FileWriter(yealinkFile));

    // Write the example lines to file, one per line
    StringBuilder sb = new StringBuilder();
    // No newline follows the last line, so the fourth readLine in the sanitise test returns line4
    // and the file has just four lines.
    sb.append(line1)
      .append("\n")
      .append(line2)
      .append("\n")
      .append(line3)
      .append("\n")
      .append(line4);

    writer.write(sb.toString());
    writer.close();
  }

  /**
   * Remove old unused files from map.
   * @param expectedFiles The map from which the files should be removed.
   */
  private void removeOldLogFilesFromMap(Map<String, String> expectedFiles)
  {
    expectedFiles.remove(ACCESSION_INFO_0_LOG_1);
    expectedFiles.remove(ACCESSION_INFO_0_LOG_10);
    expectedFiles.remove(ACCESSION_CONFIG_0_LOG_1);
    expectedFiles.remove(ACCESSION_CONTACTS_0_LOG_2);
    expectedFiles.remove(ACCESSION_FINEST_0_LOG_1);
    expectedFiles.remove(ACCESSION_HTTP_HEADERS_LOG_10);
    expectedFiles.remove(ACCESSION_HTTP_HEADERS_LOG_12);
    expectedFiles.remove(ACCESSION_ERROR_0_LOG_2);
    // SHUTDOWN_LOG and STARTUP_LOG files count as old for crash reasons even though they are not
    // archives, and ACCESSION_ERROR_0_LOG_1, ACCESSION_ERROR_1_LOG_1 and ACCESSION_ERROR_2_LOG_0
    // are kept.
    expectedFiles.remove(SHUTDOWN_LOG_0);
    expectedFiles.remove(SHUTDOWN_LOG_1);
    expectedFiles.remove(STARTUP_LOG_0);
    expectedFiles.remove(STARTUP_LOG_1);
    expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_1);
    expectedFiles.remove(ACCESSION_FINEST_1_SHUTDOWN_LOG_0);
    expectedFiles.remove(SIP_LOG);
  }

  /**
   * Remove packet capture files from the map.
   * @param expectedFiles The map from which the files should be removed.
   */
  private void removePcapFilesFromMap(Map<String, String> expectedFiles)
  {
    expectedFiles.remove(NON_MEDIA_FILE_WITH_MEDIA_IN_NAME);
    expectedFiles.remove(PACKET_CAPTURE);
  }
}
