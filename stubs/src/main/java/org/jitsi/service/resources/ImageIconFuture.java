// Stand-in for the communicator's resource service API: an icon that may still be loading.
package org.jitsi.service.resources;

import javax.swing.JLabel;

public interface ImageIconFuture
{
    /**
     * Shows the icon on the label, once it has loaded.
     */
    void addToLabel(JLabel label);
}
