package net.java.dalvinix.communicator.plugin.errorreport;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Sends the finished error reports to the error-report server. A finished report is a
 * report-*.xml in the global home folder with the .zip of the same name beside it. Each is posted
 * as multipart/form-data (parts "xml" and "zip") to the URL in UPLOAD_URL; both files are deleted
 * when the server answers 2xx, else kept for the next start. The sender runs in the background:
 * it sends the reports it finds at start, then each report as it is finished.
 */
public class ErrorReportSender
    extends Thread
{
    private static final Logger sLog = Logger.getLogger(ErrorReportSender.class);

    public static final String UPLOAD_URL = "plugin.errorreport.UPLOAD_URL";

    private static final Duration TIMEOUT = Duration.ofMinutes(2);

    private final File mHomeDir;

    private final String mUploadUrl;

    private final boolean mDataSendingEnabled;

    /**
     * The reports the server refused in this run, kept for the next start.
     */
    private final Set<String> mRefused = new HashSet<>();

    /**
     * Reads the settings on the caller's thread.
     */
    public ErrorReportSender()
    {
        super("ErrorReportSender");
        setDaemon(true);
        ScopedConfigurationService global = ErrorReportActivator.getConfigurationService().global();
        mHomeDir = new File(global.getScHomeDirLocation(), global.getScHomeDirName());
        mUploadUrl = global.getString(UPLOAD_URL);
        mDataSendingEnabled = ConfigurationUtils.isDataSendingEnabled();
    }

    @Override
    public void run()
    {
        if (mUploadUrl == null || mUploadUrl.isEmpty())
        {
            sLog.info("No " + UPLOAD_URL + " set, so error reports are not sent");
            return;
        }
        if (!mDataSendingEnabled)
        {
            sLog.info("Data sending is off, so error reports are not sent");
            return;
        }

        try (WatchService watcher = FileSystems.getDefault().newWatchService())
        {
            mHomeDir.mkdirs();
            // Watched before the first look, so that no report finished in between is missed.
            mHomeDir.toPath().register(watcher, ENTRY_CREATE);
            while (true)
            {
                sendFinishedReports();
                WatchKey key = watcher.take();
                key.pollEvents();
                key.reset();
            }
        }
        catch (IOException e)
        {
            sLog.error("Cannot watch " + mHomeDir + " for error reports", e);
        }
        catch (InterruptedException e)
        {
            sLog.info("Error report sender stopped");
        }
    }

    private void sendFinishedReports()
    {
        File[] xmls = mHomeDir.listFiles((dir, name) ->
            name.startsWith("report-") && name.endsWith(".xml") && !mRefused.contains(name));
        if (xmls == null)
        {
            return;
        }
        for (File xml : xmls)
        {
            String name = xml.getName();
            File zip = new File(mHomeDir, name.substring(0, name.length() - 4) + ".zip");
            if (!zip.isFile())
            {
                continue;
            }
            try
            {
                int status = send(xml, zip);
                if (status / 100 == 2)
                {
                    sLog.info("Sent error report " + name);
                    Files.delete(xml.toPath());
                    Files.delete(zip.toPath());
                    continue;
                }
                sLog.error("Error report server answered " + status + " for " + name);
            }
            catch (IOException e)
            {
                sLog.error("Failed to send error report " + name, e);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
            mRefused.add(name);
        }
    }

    /**
     * Posts the report's two files and returns the server's status code.
     */
    private int send(File xml, File zip) throws IOException, InterruptedException
    {
        String boundary = UUID.randomUUID().toString();
        List<byte[]> body = new ArrayList<>();
        for (File file : new File[] {xml, zip})
        {
            String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            body.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + extension
                      + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/"
                      + extension + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.add(Files.readAllBytes(file.toPath()));
            body.add("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpRequest request = HttpRequest.newBuilder(URI.create(mUploadUrl))
            .timeout(TIMEOUT)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArrays(body))
            .build();
        return HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
            .send(request, HttpResponse.BodyHandlers.discarding())
            .statusCode();
    }
}
