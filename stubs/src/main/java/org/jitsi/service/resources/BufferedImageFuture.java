// Stand-in for the communicator's resource service API: an image that may still be loading.
package org.jitsi.service.resources;

import java.awt.image.BufferedImage;

public interface BufferedImageFuture
{
    /**
     * Waits for the image and returns it.
     */
    BufferedImage resolve();
}
