// Stand-in for the communicator's ConfigurationUtils: named reads and writes of the host's settings.
package net.java.dalvinix.communicator.util;

import java.util.UUID;

import org.jitsi.service.configuration.ConfigurationService;

public class ConfigurationUtils
{
    private static final String QA_MODE = "net.java.dalvinix.communicator.QA_MODE";

    private static final String SHOW_UNCAUGHT_EXCEPTIONS =
        "net.java.dalvinix.communicator.SHOW_UNCAUGHT_EXCEPTIONS";

    private static final String SEND_CALL_RATING_ERROR_REPORT =
        "plugin.errorreport.SEND_CALL_RATING_ERROR_REPORT";

    private static final String SHOW_CALL_RATING = "net.java.dalvinix.communicator.SHOW_CALL_RATING";

    private static final String UUID_PROPERTY = "net.java.dalvinix.communicator.UUID";

    /**
     * The configuration service; when null, the one UtilActivator finds.
     */
    public static ConfigurationService configService;

    private static volatile boolean sDataSendingEnabled = false;

    private static ConfigurationService cfg()
    {
        return configService != null ? configService : UtilActivator.getConfigurationService();
    }

    public static boolean isQaMode()
    {
        return cfg().global().getBoolean(QA_MODE, false);
    }

    public static boolean isShowingUncaughtExceptions()
    {
        return cfg().global().getBoolean(SHOW_UNCAUGHT_EXCEPTIONS, true);
    }

    /**
     * Whether data such as error reports may leave this machine, as the branding set at start.
     */
    public static boolean isDataSendingEnabled()
    {
        return sDataSendingEnabled;
    }

    public static void setDataSendingEnabled(boolean enabled)
    {
        sDataSendingEnabled = enabled;
    }

    /**
     * Whether a poor call rating offers to send an error report.
     */
    public static boolean sendCallRatingErrorReport()
    {
        return cfg().global().getBoolean(SEND_CALL_RATING_ERROR_REPORT, true);
    }

    /**
     * Whether the host asks for a rating when a call ends; the call rating's "Do not ask again"
     * turns it off.
     */
    public static boolean getShowCallRating()
    {
        return cfg().user().getBoolean(SHOW_CALL_RATING, true);
    }

    public static void setShowCallRating(boolean show)
    {
        cfg().user().setProperty(SHOW_CALL_RATING, show);
    }

    /**
     * The ID of this installation, made and stored on first use.
     */
    public static synchronized String getUuid()
    {
        String uuid = cfg().global().getString(UUID_PROPERTY);
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString().replace("-", "");
            cfg().global().setProperty(UUID_PROPERTY, uuid);
        }
        return uuid;
    }
}
