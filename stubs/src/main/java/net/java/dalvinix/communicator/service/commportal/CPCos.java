// Stand-in for the communicator's CommPortal API: a class of service, of which the plug-in reads the business group.
package net.java.dalvinix.communicator.service.commportal;

public interface CPCos
{
    String getBGName();
}
