// Stand-in for the communicator's CommPortal service API; the plug-in only looks it up.
package net.java.dalvinix.communicator.service.commportal;

public interface CommPortalService
{
}
