// Stand-in for the communicator's configuration service API: the settings of one scope.
package org.jitsi.service.configuration;

public interface ScopedConfigurationService
{
    /**
     * The value of the property, or null when it is not set.
     */
    String getString(String propertyName);

    String getString(String propertyName, String defaultValue);

    boolean getBoolean(String propertyName, boolean defaultValue);

    int getInt(String propertyName, int defaultValue);

    long getLong(String propertyName, long defaultValue);

    /**
     * Sets and stores the property; a null value removes it.
     */
    void setProperty(String propertyName, Object value);

    /**
     * The folder that holds this scope's home folder.
     */
    String getScHomeDirLocation();

    /**
     * The name of this scope's home folder.
     */
    String getScHomeDirName();
}
