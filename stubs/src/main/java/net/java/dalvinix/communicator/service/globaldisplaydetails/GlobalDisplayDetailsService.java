// Stand-in for the communicator's global display details service API.
package net.java.dalvinix.communicator.service.globaldisplaydetails;

public interface GlobalDisplayDetailsService
{
    /**
     * The name under which the user appears.
     */
    String getGlobalDisplayName();
}
