/*
 * Sends exceptions to Sentry, adding details about the host, device and application, unless QA
 * mode is switched on in the global configuration. The constructor reads the QA flag. If it is
 * off, it decrypts the DSN from configuration with SecurityUtils, starts the Sentry SDK and
 * attaches an operating-system context to the shared scope. After that, captureException builds
 * user, device and app contexts in a scope that lasts only for that call, then captures the
 * exception. The QA flag is read once at construction and controls both methods, so a client must
 * be constructed before captureException is used.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import io.sentry.Sentry;
import io.sentry.protocol.App;
import io.sentry.protocol.Device;
import io.sentry.protocol.OperatingSystem;
import io.sentry.protocol.User;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.mixpanel.SecurityUtils;
import net.java.dalvinix.communicator.util.launchutils.LaunchArgHandler;

import org.jitsi.util.Hasher;

import oshi.SystemInfo;

/**
 * A class to handle the reporting of exceptions to Sentry.
 */
public class SentryClient {
    public static final String PROPERTY_SENTRY_DSN
        = "net.java.dalvinix.communicator.plugin.errorreport.diagnostics.SENTRY_DSN";
    static final String PROPERTY_PRODUCT_NAME = "service.gui.APPLICATION_NAME_ASCII";
    static final String DEFAULT_STRING = "Unknown";
    static final String QA_MODE = "net.java.dalvinix.communicator.QA_MODE";
    /**
     * Set only in the constructor; when true, Sentry is never initialised and captureException
     * does nothing.
     */
    private boolean isQAMode;

    // Placeholder key material for decrypting the configured DSN.
    private static final byte[] SENTRY_PASSWORD = new byte[32];
    
    private static final byte[] SENTRY_SALT = new byte[8];
    
    public SentryClient() {
        // Defaults to false, so reporting is on when the property is absent.
        isQAMode = ErrorReportActivator.getConfigurationService().global()
            .getBoolean(QA_MODE, false);
        
        if (!isQAMode) {
            final String encrypted = ErrorReportActivator.getConfigurationService().global()
                .getString(PROPERTY_SENTRY_DSN);
            // The decrypted value is passed unchanged to the SDK as its DSN.
            final String decrypted = SecurityUtils.decrypt(encrypted, SENTRY_PASSWORD, SENTRY_SALT);
            
            io.sentry.Sentry.init(options -> {
                options.setDsn(decrypted);
                // Default PII is turned off; the user id and device name set later are sent as
                // hashes instead.
                options.setSendDefaultPii(false);
                // Uncaught exceptions are not reported automatically, so only explicit
                // captureException calls produce events.
                options.setEnableUncaughtExceptionHandler(false);
            });

             // configureScope changes the scope that later events share, so the OS context is
             // collected once here and is attached to every report.
             Sentry.configureScope(
                    scope -> {
                        SystemInfo systemInfo = new SystemInfo();
                        OperatingSystem operatingSystem = new OperatingSystem();
                        operatingSystem.setName(systemInfo.getOperatingSystem().getFamily());
                        operatingSystem.setVersion(systemInfo.getOperatingSystem().getVersionInfo().getVersion());
                        operatingSystem.setBuild(systemInfo.getOperatingSystem().getVersionInfo().getBuildNumber());
                        scope.setContexts("os", operatingSystem);
            });
            
        }
        
    }

    public void captureException(Throwable throwable) {
        if (!isQAMode) {
            // withScope gives a temporary scope, so the user, device and app contexts set below
            // apply only to the event captured inside this lambda and do not carry over to later
            // reports.
            Sentry.withScope(
                    scope -> {
                        // The display name is hashed with logHasher, so the raw name is never used
                        // as the Sentry user id.
                        String userId = Hasher.logHasher(
                            ErrorReportActivator.getGlobalDisplayDetailsService().getGlobalDisplayName());
                        User user = new User();
                        user.setId(userId);
                        scope.setUser(user);
            
                        SystemInfo systemInfo = new SystemInfo();
                        
                        Device device = new Device();
                        // The host name is hashed in the same way before it is reported.
                        device.setName(Hasher.logHasher(systemInfo.getOperatingSystem().getNetworkParams().getHostName()));
                        device.setArchs(new String[] {System.getProperty("os.arch")});
                        device.setModel(systemInfo.getHardware().getComputerSystem().getModel());
                        device.setProcessorCount(systemInfo.getHardware().getProcessor().getLogicalProcessorCount());
                        device.setCpuDescription(systemInfo.getHardware().getProcessor().getProcessorIdentifier().getName());
                        device.setMemorySize(systemInfo.getHardware().getMemory().getTotal());
                        device.setFreeMemory(systemInfo.getHardware().getMemory().getAvailable());
                        // Usable memory is reported as this process's resident set size, not as a
                        // figure for the whole system.
                        device.setUsableMemory(systemInfo.getOperatingSystem().getCurrentProcess().getResidentSetSize());
                        device.setLocale(Locale.getDefault().toString());
                        device.setTimezone(TimeZone.getDefault());
            
                        String appVersion = System.getProperty("sip-communicator.version", "");
                        String appName = getGlobalString(PROPERTY_PRODUCT_NAME);
                        String appIdentifier = LaunchArgHandler.getInstance().getPackageName();
                        // The start time is the current time minus the process uptime in
                        // milliseconds; for example, now = 1,000,000 and uptime = 400,000 gives
                        // 600,000.
                        Date appStartTime = new Date(System.currentTimeMillis() - 
                            systemInfo.getOperatingSystem().getCurrentProcess().getUpTime());
                        App app = new App();
                        app.setAppIdentifier(appIdentifier);
                        app.setAppName(appName);
                        app.setAppVersion(appVersion);
                        app.setAppBuild("7e8ccd7b");
                        app.setAppStartTime(appStartTime);
                        
                        // Add the contexts
                        scope.setContexts("device", device);
                        scope.setContexts("app", app);
                        // This call must stay inside the withScope lambda so the event picks up
                        // the contexts set just above.
                        Sentry.captureException(throwable);                
                    });
        }
    }
    
    /**
     * Returns "Unknown" when the configuration service is null, the property is unset, or its
     * value is empty; for example, a stored "" also yields "Unknown".
     */
    public static String getGlobalString(String property) {
        if (ErrorReportActivator.getConfigurationService() != null) {
            String value = ErrorReportActivator.getConfigurationService().global()
                .getString(property, DEFAULT_STRING);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return DEFAULT_STRING;
    }
}
