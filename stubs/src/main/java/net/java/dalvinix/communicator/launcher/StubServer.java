// Stand-in for the error-report server and the Sentry endpoint: one HTTP server on the loopback
// address that stores the files of each report upload (multipart/form-data posted to /reports) in
// its folder's "reports" folder and each Sentry envelope (posted to /api/<project>/envelope/) in
// its "sentry" folder, and logs what it took.
package net.java.dalvinix.communicator.launcher;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.java.dalvinix.communicator.util.Logger;

public class StubServer
{
    private static final Logger sLog = Logger.getLogger(StubServer.class);

    public static final String REPORTS_PATH = "/reports";

    private static final String SENTRY_PATH = "/api/";

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]+)\"");

    private final HttpServer mServer;

    private final File mReports;

    private final File mSentry;

    public StubServer(File folder) throws IOException
    {
        mReports = new File(folder, "reports");
        mSentry = new File(folder, "sentry");
        mReports.mkdirs();
        mSentry.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(REPORTS_PATH, this::takeReport);
        mServer.createContext(SENTRY_PATH, this::takeEnvelope);
        mServer.start();
        sLog.info("Stub server listening at " + getUrl(""));
    }

    /**
     * The server's address as an http URL, with the user part (such as "key@") before the host.
     */
    public String getUrl(String userPart)
    {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + userPart + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    /**
     * Stores each file part of the upload under its file name; answers 400 when there is none.
     */
    private void takeReport(HttpExchange exchange) throws IOException
    {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        int boundary = type == null ? -1 : type.indexOf("boundary=");
        List<String> taken = new ArrayList<>();
        if (boundary >= 0)
        {
            for (String part : body.split(Pattern.quote("--" + type.substring(boundary + 9))))
            {
                int content = part.indexOf("\r\n\r\n");
                Matcher name = FILE_NAME.matcher(part.substring(0, Math.max(content, 0)));
                if (name.find() && part.endsWith("\r\n"))
                {
                    File file = new File(mReports, new File(name.group(1)).getName());
                    Files.write(file.toPath(),
                                part.substring(content + 4, part.length() - 2).getBytes(ISO_8859_1));
                    taken.add(file.getName());
                }
            }
        }
        sLog.info(taken.isEmpty() ? "Refused an upload without files"
                                  : "Took error report " + taken + " into " + mReports);
        exchange.sendResponseHeaders(taken.isEmpty() ? 400 : 200, -1);
        exchange.close();
    }

    private void takeEnvelope(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
        {
            in = new GZIPInputStream(in);
        }
        byte[] envelope = in.readAllBytes();
        File file = File.createTempFile("envelope-", ".txt", mSentry);
        Files.write(file.toPath(), envelope);
        sLog.info("Took Sentry envelope " + file.getName() + " (" + envelope.length + " bytes) into "
                  + mSentry);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
