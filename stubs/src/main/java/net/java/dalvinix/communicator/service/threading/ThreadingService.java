// Stand-in for the communicator's threading service API; the plug-in only looks it up.
package net.java.dalvinix.communicator.service.threading;

public interface ThreadingService
{
}
