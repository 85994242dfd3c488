// Stand-in for the communicator's diagnostics API: the thread and heap dump service the plug-in implements.
package net.java.dalvinix.communicator.service.diagnostics;

import java.io.IOException;

public interface ThreadDumpService
{
    String getThreads();

    void dumpThreads() throws IOException;

    void triggerHeapDump() throws IOException;
}
