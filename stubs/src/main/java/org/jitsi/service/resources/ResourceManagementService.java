// Stand-in for the communicator's resource service API: translated strings, settings and images.
package org.jitsi.service.resources;

import java.net.URL;

public interface ResourceManagementService
{
    String getI18NString(String key);

    /**
     * The string with its {0}, {1}... placeholders filled from params.
     */
    String getI18NString(String key, String[] params);

    String getSettingsString(String key);

    ImageIconFuture getImage(String key);

    BufferedImageFuture getBufferedImage(String key);

    /**
     * The location of the image file, or null when there is none.
     */
    URL getImageURL(String key);
}
