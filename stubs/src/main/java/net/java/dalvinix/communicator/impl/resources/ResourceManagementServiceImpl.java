// Stand-in for the communicator's resource service: strings and settings come from the plug-in's
// resource file resources/errorreport.properties; every image is a blank one.
package net.java.dalvinix.communicator.impl.resources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.ImageIcon;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Unlike the communicator's real resource service, which draws strings and images from its
 * resource packs, this stub reads every string and setting from one properties file, and hands out
 * blank 16-pixel images and no image URLs.
 */
public class ResourceManagementServiceImpl implements ResourceManagementService
{
    private static final Logger sLog = Logger.getLogger(ResourceManagementServiceImpl.class);

    public static final String RESOURCE_FILE = "resources/errorreport.properties";

    private static final int BLANK_IMAGE_SIZE = 16;

    private final Properties mStrings = new Properties();

    public ResourceManagementServiceImpl()
    {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(RESOURCE_FILE))
        {
            if (in == null)
            {
                throw new IOException("not on the class path");
            }
            mStrings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read " + RESOURCE_FILE, e);
        }
    }

    /**
     * The string for the key; the key itself, logged, when the file lacks it.
     */
    @Override
    public String getI18NString(String key)
    {
        String value = mStrings.getProperty(key);
        if (value == null)
        {
            sLog.warn("No string for resource key " + key);
            return key;
        }
        return value;
    }

    @Override
    public String getI18NString(String key, String[] params)
    {
        return MessageFormat.format(getI18NString(key), (Object[]) params);
    }

    @Override
    public String getSettingsString(String key)
    {
        return mStrings.getProperty(key);
    }

    @Override
    public ImageIconFuture getImage(String key)
    {
        return label -> label.setIcon(new ImageIcon(blankImage()));
    }

    @Override
    public BufferedImageFuture getBufferedImage(String key)
    {
        return ResourceManagementServiceImpl::blankImage;
    }

    /**
     * Null: the images have no files.
     */
    @Override
    public URL getImageURL(String key)
    {
        return null;
    }

    private static BufferedImage blankImage()
    {
        return new BufferedImage(BLANK_IMAGE_SIZE, BLANK_IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
    }
}
