package net.java.dalvinix.communicator.plugin.errorreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.launcher.HostLauncher;
import net.java.dalvinix.communicator.launcher.HostMainWindow;
import net.java.dalvinix.communicator.launcher.HostServices;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.UncaughtExceptionHandlerImpl;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's jobs, run through the activator as the stand-in host's launcher starts it on a
 * Felix framework: once, in a JVM of its own (see pom.xml), as in the program. The host stops in
 * the last test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TestErrorReportHost
{
    private static final String BUSINESS_GROUP = "Sales";

    @TempDir
    static Path sHomeLocation;

    private static File sHome;

    private static HostLauncher sHost;

    /**
     * The default handler before the plug-in starts, and the exceptions passed on to it.
     */
    private static final List<Throwable> sPassedOn = new CopyOnWriteArrayList<>();

    private static final Thread.UncaughtExceptionHandler sPrevious = (t, e) -> sPassedOn.add(e);

    private static final List<String> sLog = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startHost() throws Exception
    {
        sHome = sHomeLocation.resolve("home").toFile();
        sHome.mkdirs();
        Files.writeString(new File(sHome, "sip-communicator.properties").toPath(),
            "plugin.errorreport.HANG_DELAY_MS=300\n" + HostServices.BUSINESS_GROUP + "=" + BUSINESS_GROUP);
        java.util.logging.Logger.getLogger("").addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                sLog.add(record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(sPrevious);
        sHost = new HostLauncher(sHome);
    }

    /**
     * The plug-in's services are registered, its item is in the host's Help menu, its handler
     * takes uncaught exceptions, and the branding's limit of 3 turns data sending on for the
     * sender.
     */
    @Test
    @Order(1)
    public void testStartRegistersServicesHelpMenuItemAndHandler() throws Exception
    {
        assertSame(ErrorReportActivator.getThreadDumpService(), service(ThreadDumpService.class));
        assertInstanceOf(DiagnosticsServiceImpl.class, service(DiagnosticsService.class));
        assertEquals("Report an issue", helpMenuItem().getText());
        assertInstanceOf(UncaughtExceptionHandlerImpl.class, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(ConfigurationUtils.isDataSendingEnabled());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
            .anyMatch(thread -> thread.getName().equals("ErrorReportSender")));
    }

    /**
     * The Help menu item opens the report frame; Send builds the report, which the
     * sender hands to the stub server and then deletes.
     */
    @Test
    @Order(2)
    public void testHelpMenuReportReachesTheServer() throws Exception
    {
        SwingUtilities.invokeAndWait(helpMenuItem()::doClick);
        ErrorReportFrame frame = await(() -> showing(ErrorReportFrame.class, w -> true));
        SwingUtilities.invokeAndWait(frame::okPressed);

        File[] held = await(() -> reports("errorreport-server/reports", 2));
        await(() -> reports("", 0));
        assertTrue(Arrays.stream(held).anyMatch(file -> file.getName().endsWith(".zip")));
        assertTrue(read(Arrays.stream(held).filter(file -> file.getName().endsWith(".xml"))
            .findFirst().get()).contains("MANUAL USER REPORT"));
    }

    /**
     * An exception on the event thread opens the report frame with its trace and error ID,
     * reaches the Sentry endpoint of the stub server, then the previous handler.
     */
    @Test
    @Order(3)
    public void testUncaughtExceptionIsReportedAndSentToSentry() throws Exception
    {
        String message = "Thrown in the host test";
        SwingUtilities.invokeLater(() ->
        {
            throw new IllegalStateException(message);
        });
        ErrorReportFrame frame = await(() -> showing(ErrorReportFrame.class,
            f -> f.getCause().startsWith("IllegalStateException: " + message + " at ")));
        await(() -> sPassedOn.stream().anyMatch(e -> message.equals(e.getMessage())));
        await(() -> Arrays.stream(new File(sHome, "errorreport-server/sentry").listFiles())
            .anyMatch(envelope -> read(envelope).contains(message)));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /**
     * An event thread busy past HANG_DELAY_MS is logged with a thread dump, and its hang and
     * recovery reach analytics; a free event thread is not reported.
     */
    @Test
    @Order(4)
    public void testEventThreadHangAndRecoveryAreReported() throws Exception
    {
        sLog.clear();
        Thread.sleep(1000);
        assertFalse(sLog.contains("********* DETECTED UI HANG *********"));
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        await(() -> sLog.stream().anyMatch(m -> m.startsWith("Analytics event UI_HANG_RECOVERED")));
        int detected = sLog.indexOf("********* DETECTED UI HANG *********");
        assertTrue(sLog.get(detected + 1).startsWith("Number of threads"));
        assertTrue(sLog.stream().anyMatch(m -> m.startsWith("Analytics event UI_HANG [")));
    }

    /**
     * The registered thread dump service writes every thread's stack to the log folder.
     */
    @Test
    @Order(5)
    public void testThreadDumpGoesToTheLogFolder() throws Exception
    {
        ((ThreadDumpService) service(ThreadDumpService.class)).dumpThreads();
        assertTrue(read(new File(sHome, "log/threadDump.txt"))
            .contains("Thread " + Thread.currentThread().getName() + " ["));
    }

    /**
     * The class of service comes from the host's ClassOfServiceService.
     */
    @Test
    @Order(6)
    public void testClassOfServiceComesFromTheHost()
    {
        assertEquals(BUSINESS_GROUP, ErrorReportActivator.getCPCos().getBGName());
    }

    /**
     * Stop logs a thread dump and gives the default handler back.
     */
    @Test
    @Order(7)
    public void testStopLogsThreadDumpAndRestoresHandler() throws Exception
    {
        sLog.clear();
        sHost.stop();
        assertSame(sPrevious, Thread.getDefaultUncaughtExceptionHandler());
        int dumping = sLog.indexOf("Dumping thread info");
        assertTrue(sLog.get(dumping + 1).startsWith("Number of threads"));
    }

    private static Object service(Class<?> type)
    {
        return ServiceUtils.getService(sHost.getBundleContext(), type);
    }

    /**
     * The plug-in's item in the Help menu, once the host has added it.
     */
    private static JMenuItem helpMenuItem() throws InterruptedException
    {
        JMenu help = showing(HostMainWindow.class, w -> true).getJMenuBar().getMenu(1);
        return await(() -> help.getItemCount() > 0 ? help.getItem(0) : null);
    }

    private static <T extends Window> T showing(Class<T> type, Predicate<T> test)
    {
        return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
            .map(type::cast).filter(test).findFirst().orElse(null);
    }

    /**
     * The report files in the folder of the home folder, if there are that many; else null.
     */
    private static File[] reports(String folder, int count)
    {
        File[] files = new File(sHome, folder).listFiles((dir, name) -> name.startsWith("report-"));
        return files.length == count ? files : null;
    }

    private static String read(File file)
    {
        try
        {
            return Files.readString(file.toPath());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The first answer that is neither null nor false, within 15 seconds.
     */
    private static <T> T await(Supplier<T> answer) throws InterruptedException
    {
        for (int i = 0; i < 300; i++)
        {
            T found = answer.get();
            if (found != null && !Boolean.FALSE.equals(found))
            {
                return found;
            }
            Thread.sleep(50);
        }
        fail("Timed out");
        return null;
    }
}
