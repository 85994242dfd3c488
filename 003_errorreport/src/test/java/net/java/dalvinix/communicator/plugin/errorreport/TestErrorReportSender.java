/*
 * Runs ErrorReportSender against a local HTTP server that records each request body and answers
 * 200 only when the body names report-a.zip, and 500 otherwise. Each test mocks the activator and
 * ConfigurationUtils statically and points the configured home folder at a temp folder. Report
 * files are written under a temporary name and then moved into place atomically. The tests check
 * that an accepted xml and zip pair is deleted after sending, that a refused pair and a lone xml
 * stay, and that nothing is posted without an upload URL or with data sending off.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockStatic;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The sender posts finished reports to a local server that takes report "a" and refuses the rest.
 */
@ExtendWith(MockitoExtension.class)
public class TestErrorReportSender
{
    @Mock ConfigurationService configService;
    @Mock ScopedConfigurationService global;

    @TempDir Path homeLocation;

    private File homeDir;
    private HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private MockedStatic<ErrorReportActivator> activatorMock;
    private MockedStatic<ConfigurationUtils> configurationUtilsMock;

    @BeforeEach
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, which server.getAddress() reports later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reports", exchange ->
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(body.contains("report-a.zip") ? 200 : 500, -1);
            exchange.close();
        });
        server.start();

        ServiceMap services = new ServiceMap();
        services.put(configService);
        // Both static mocks are closed in after(), so each test starts with fresh ones.
        activatorMock = PrepareErrorReportActivator.prepareMocks(services);
        configurationUtilsMock = mockStatic(ConfigurationUtils.class);
        lenient().when(configService.global()).thenReturn(global);
        // Together with the next line, this gives the temp folder's "home" as the home folder,
        // which setUp then creates.
        lenient().when(global.getScHomeDirLocation()).thenReturn(homeLocation.toString());
        lenient().when(global.getScHomeDirName()).thenReturn("home");
        homeDir = homeLocation.resolve("home").toFile();
        homeDir.mkdir();
    }

    @AfterEach
    public void after()
    {
        server.stop(0);
        activatorMock.close();
        configurationUtilsMock.close();
    }

    /**
     * Writes a report file the way the zipper does: whole, then renamed to its name.
     */
    private File report(String name, String extension) throws IOException
    {
        File file = new File(homeDir, "report-" + name + "." + extension);
        Path tmp = Files.writeString(Path.of(file.getPath() + ".tmp"), extension + " of " + name);
        // The atomic move makes the file appear whole under its final name, never half-written.
        Files.move(tmp, file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    private void sendWith(String uploadUrl, boolean dataSendingEnabled) throws InterruptedException
    {
        lenient().when(global.getString("plugin.errorreport.UPLOAD_URL")).thenReturn(uploadUrl);
        configurationUtilsMock.when(ConfigurationUtils::isDataSendingEnabled).thenReturn(dataSendingEnabled);
        // Each call starts a new sender, so the second test runs two senders at the same time.
        new ErrorReportSender().start();
    }

    @Test
    public void testSendsFinishedReportsAndKeepsRefusedOnes() throws Exception
    {
        File refusedXml = report("b", "xml");
        File refusedZip = report("b", "zip");
        File unfinishedXml = report("c", "xml");
        sendWith("http://127.0.0.1:" + server.getAddress().getPort() + "/reports", true);

        // A report finished while the sender runs is sent too.
        Thread.sleep(500);
        File zip = report("a", "zip");
        File xml = report("a", "xml");
        // Polls for up to 100 × 50 ms, which is 5 seconds, for the sent xml to be deleted.
        for (int i = 0; i < 100 && xml.exists(); i++)
        {
            Thread.sleep(50);
        }
        assertFalse(xml.exists());
        assertFalse(zip.exists());
        // The accepted request carries both files' contents and names the xml as report-a.xml.
        assertTrue(received.stream().anyMatch(body -> body.contains("xml of a")
            && body.contains("zip of a") && body.contains("filename=\"report-a.xml\"")));

        // Pair "b" was refused with 500, so it is kept, and "c" has no zip, so it is never sent.
        assertTrue(refusedXml.exists() && refusedZip.exists() && unfinishedXml.exists());
        assertTrue(received.stream().noneMatch(body -> body.contains("report-c")));
    }

    @Test
    public void testSendsNothingWithoutUrlOrWithDataSendingOff() throws Exception
    {
        File xml = report("a", "xml");
        report("a", "zip");
        sendWith(null, true);
        sendWith("http://127.0.0.1:" + server.getAddress().getPort() + "/reports", false);
        Thread.sleep(500);
        assertTrue(xml.exists());
        // Half a second later, neither sender has removed the file or posted anything.
        assertTrue(received.isEmpty());
    }
}
