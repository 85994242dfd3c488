// Stand-in for the communicator's ImageUtils.
package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import net.java.dalvinix.communicator.util.Logger;

public final class ImageUtils
{
    private static final Logger sLog = Logger.getLogger(ImageUtils.class);

    private ImageUtils()
    {
    }

    /**
     * The image at the location, or null when there is none or it cannot be read.
     */
    public static BufferedImage getBufferedImage(URL url)
    {
        if (url == null)
        {
            return null;
        }
        try
        {
            return ImageIO.read(url);
        }
        catch (IOException e)
        {
            sLog.error("Cannot read image " + url, e);
            return null;
        }
    }
}
