// Stand-in for the communicator's EmailUtils: hands an email to the desktop's mail program.
package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.java.dalvinix.communicator.util.Logger;

public final class EmailUtils
{
    private static final Logger sLog = Logger.getLogger(EmailUtils.class);

    private EmailUtils()
    {
    }

    /**
     * Opens a new email to the address with the subject and body in the desktop's mail program,
     * through a mailto: URI; where the desktop has none, logs that.
     */
    public static void createEmail(String to, String subject, String body)
    {
        String uri = "mailto:" + encode(to) + "?subject=" + encode(subject) + "&body=" + encode(body);
        try
        {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
            {
                sLog.warn("No mail program to open " + uri);
                return;
            }
            Desktop.getDesktop().mail(new URI(uri));
        }
        catch (Exception e)
        {
            sLog.error("Cannot open " + uri, e);
        }
    }

    private static String encode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
