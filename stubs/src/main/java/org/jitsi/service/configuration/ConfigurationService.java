// Stand-in for the communicator's configuration service API: settings in a global and a user scope.
package org.jitsi.service.configuration;

public interface ConfigurationService
{
    /**
     * The settings of the installation.
     */
    ScopedConfigurationService global();

    /**
     * The settings of the signed-in user.
     */
    ScopedConfigurationService user();
}
