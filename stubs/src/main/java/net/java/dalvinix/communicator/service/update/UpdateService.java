// Stand-in for the communicator's update service API.
package net.java.dalvinix.communicator.service.update;

import java.io.IOException;

public interface UpdateService
{
    /**
     * Whether the running version is the latest one.
     *
     * @throws IOException if the update server cannot be asked
     */
    boolean isLatestVersion() throws IOException;
}
