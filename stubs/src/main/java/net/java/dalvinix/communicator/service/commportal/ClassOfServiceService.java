// Stand-in for the communicator's CommPortal API: the service that hands out the class of service.
package net.java.dalvinix.communicator.service.commportal;

public interface ClassOfServiceService
{
    /**
     * Passes the class of service to the callback, at once when it is known, else when it arrives.
     */
    void getClassOfService(CPCosGetterCallback callback);
}
