// Stand-in for the communicator's headset manager service API.
package net.java.dalvinix.communicator.service.headsetmanager;

import java.util.List;

public interface HeadsetManagerService
{
    /**
     * The folders the headset APIs write their logs to.
     */
    List<String> getLogDirs();
}
