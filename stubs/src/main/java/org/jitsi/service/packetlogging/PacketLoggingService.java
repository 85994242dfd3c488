// Stand-in for the communicator's packet logging service API.
package org.jitsi.service.packetlogging;

public interface PacketLoggingService
{
    /**
     * Whether media packets may be captured for a report.
     */
    boolean allowedToWriteMedia();

    /**
     * Writes the buffered media packets to the media capture file in the log folder.
     */
    void dumpMediaBuffer();
}
