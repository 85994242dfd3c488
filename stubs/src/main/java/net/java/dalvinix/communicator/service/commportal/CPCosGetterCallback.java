// Stand-in for the communicator's CommPortal API: the callback that receives the class of service.
package net.java.dalvinix.communicator.service.commportal;

public interface CPCosGetterCallback
{
    void onCosReceived(CPCos classOfService);
}
