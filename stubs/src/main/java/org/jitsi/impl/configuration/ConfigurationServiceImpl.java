// Stand-in for the communicator's configuration service: each scope's settings live in the file
// sip-communicator.properties of its home folder, <location>/<name> for the global scope and
// <location>/<name>/users/<active user> for the user scope.
package org.jitsi.impl.configuration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

public class ConfigurationServiceImpl implements ConfigurationService
{
    /**
     * The name of the settings file in each scope's home folder.
     */
    public static final String CONFIG_FILE_NAME = "sip-communicator.properties";

    /**
     * The global property that names the signed-in user, whose folder holds the user scope.
     */
    public static final String ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    private final Scope mGlobal;

    private Scope mUser;

    /**
     * @param homeDirLocation the folder that holds the home folder
     * @param homeDirName the name of the home folder
     */
    public ConfigurationServiceImpl(String homeDirLocation, String homeDirName)
    {
        mGlobal = new Scope(homeDirLocation, homeDirName);
    }

    @Override
    public ScopedConfigurationService global()
    {
        return mGlobal;
    }

    /**
     * The scope of the user that the global property ACTIVE_USER names ("default" when unset).
     */
    @Override
    public synchronized ScopedConfigurationService user()
    {
        String userName = mGlobal.getString(ACTIVE_USER, "default");
        if (mUser == null || !mUser.mName.equals(userName))
        {
            mUser = new Scope(mGlobal.mLocation + File.separator + mGlobal.mName
                              + File.separator + "users", userName);
        }
        return mUser;
    }

    private static class Scope implements ScopedConfigurationService
    {
        private final String mLocation;

        private final String mName;

        private final File mFile;

        private final Properties mProperties = new Properties();

        Scope(String location, String name)
        {
            mLocation = location;
            mName = name;
            mFile = new File(new File(location, name), CONFIG_FILE_NAME);
            if (mFile.isFile())
            {
                try (Reader in = new FileReader(mFile))
                {
                    mProperties.load(in);
                }
                catch (IOException e)
                {
                    throw new IllegalStateException("Cannot read " + mFile, e);
                }
            }
        }

        @Override
        public String getString(String propertyName)
        {
            return mProperties.getProperty(propertyName);
        }

        @Override
        public String getString(String propertyName, String defaultValue)
        {
            return mProperties.getProperty(propertyName, defaultValue);
        }

        @Override
        public boolean getBoolean(String propertyName, boolean defaultValue)
        {
            String value = getString(propertyName);
            return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
        }

        @Override
        public int getInt(String propertyName, int defaultValue)
        {
            return (int) getLong(propertyName, defaultValue);
        }

        @Override
        public long getLong(String propertyName, long defaultValue)
        {
            String value = getString(propertyName);
            try
            {
                return value == null ? defaultValue : Long.parseLong(value.trim());
            }
            catch (NumberFormatException e)
            {
                return defaultValue;
            }
        }

        @Override
        public synchronized void setProperty(String propertyName, Object value)
        {
            if (value == null)
            {
                mProperties.remove(propertyName);
            }
            else
            {
                mProperties.setProperty(propertyName, value.toString());
            }
            mFile.getParentFile().mkdirs();
            try (Writer out = new FileWriter(mFile))
            {
                mProperties.store(out, null);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot write " + mFile, e);
            }
        }

        @Override
        public String getScHomeDirLocation()
        {
            return mLocation;
        }

        @Override
        public String getScHomeDirName()
        {
            return mName;
        }
    }
}
