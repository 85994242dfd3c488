// Stand-in for the communicator's own services that the error-report plug-in looks up, in one
// object: analytics and insights log each event, there is no media to capture, no update server
// and no headset, the display name is the system user's, and the class of service names the
// business group of the setting BUSINESS_GROUP.
package net.java.dalvinix.communicator.launcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;

public class HostServices
    implements AnalyticsService, InsightsService, PacketLoggingService, ThreadingService,
               UpdateService, HeadsetManagerService, GlobalDisplayDetailsService,
               ClassOfServiceService
{
    private static final Logger sLog = Logger.getLogger(HostServices.class);

    /**
     * The names this object is registered under.
     */
    static final String[] NAMES = Arrays.stream(HostServices.class.getInterfaces())
        .map(Class::getName).toArray(String[]::new);

    /**
     * The global setting naming the user's business group in the class of service.
     */
    public static final String BUSINESS_GROUP =
        "net.java.dalvinix.communicator.service.commportal.BUSINESS_GROUP";

    private final ConfigurationService mConfig;

    HostServices(ConfigurationService config)
    {
        mConfig = config;
    }

    @Override
    public void onEvent(AnalyticsEventType eventType, String... nameValuePairs)
    {
        sLog.info("Analytics event " + eventType + " " + Arrays.toString(nameValuePairs));
    }

    /**
     * Nothing waits: each event was logged as it came.
     */
    @Override
    public void dumpImmediately(boolean onShutdown)
    {
        sLog.info("Analytics events sent");
    }

    @Override
    public void logEvent(InsightsEvent event)
    {
        sLog.info("Insights event " + event.getEventType() + " " + event.getProperties());
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> parameters)
    {
        sLog.info("Insights event " + eventName + " " + parameters);
    }

    /**
     * The host makes no calls, so it has no media to capture.
     */
    @Override
    public boolean allowedToWriteMedia()
    {
        return false;
    }

    @Override
    public void dumpMediaBuffer()
    {
        sLog.info("No media to dump");
    }

    @Override
    public boolean isLatestVersion() throws IOException
    {
        throw new IOException("The stand-in host has no update server");
    }

    @Override
    public List<String> getLogDirs()
    {
        return List.of();
    }

    @Override
    public String getGlobalDisplayName()
    {
        return System.getProperty("user.name");
    }

    @Override
    public void getClassOfService(CPCosGetterCallback callback)
    {
        callback.onCosReceived(() -> mConfig.global().getString(BUSINESS_GROUP));
    }
}
