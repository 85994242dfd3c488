// Stand-in for the communicator's launcher: boots an embedded Apache Felix framework, registers the
// stand-in host services on its system bundle's context, starts the stand-in error-report server,
// shows the host's main window and starts the error-report plug-in; closing the window stops them.
// The home folder is the folder named on the command line, else ~/.errorreport-host.
package net.java.dalvinix.communicator.launcher;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportSender;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.SentryClient;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.FrameworkFactory;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class HostLauncher
{
    private static final String MAX_ERRORS = "plugin.errorreport.BRANDING_MAX_ERRORS";

    /**
     * The host's branding limit of reports shown per error, when its settings name none.
     */
    private static final int DEFAULT_MAX_ERRORS = 3;

    private final Framework mFramework;

    private final StubServer mServer;

    private final ErrorReportActivator mActivator = new ErrorReportActivator();

    private HostMainWindow mWindow;

    /**
     * Starts the host and the plug-in in it, with the settings file and logs in the home folder.
     */
    public HostLauncher(File home) throws Exception
    {
        System.setProperty(Logger.SC_HOME_DIR_LOCATION, home.getParent());
        System.setProperty(Logger.SC_HOME_DIR_NAME, home.getName());
        mFramework = new FrameworkFactory().newFramework(Map.of(
            Constants.FRAMEWORK_STORAGE, new File(home, "felix-cache").getPath(),
            Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        mFramework.start();
        BundleContext context = mFramework.getBundleContext();

        ConfigurationService config = new ConfigurationServiceImpl(home.getParent(), home.getName());
        mServer = new StubServer(new File(home, "errorreport-server"));
        ScopedConfigurationService global = config.global();
        global.setProperty(ErrorReportSender.UPLOAD_URL, mServer.getUrl("") + StubServer.REPORTS_PATH);
        global.setProperty(SentryClient.PROPERTY_SENTRY_DSN, mServer.getUrl("host@") + "/1");
        if (global.getString(MAX_ERRORS) == null)
        {
            global.setProperty(MAX_ERRORS, DEFAULT_MAX_ERRORS);
        }

        context.registerService(ConfigurationService.class, config, null);
        context.registerService(ResourceManagementService.class, new ResourceManagementServiceImpl(), null);
        context.registerService(HostServices.NAMES, new HostServices(config), null);
        new UtilActivator().start(context);

        // The window comes first: the hang detector keeps the event thread it finds at start.
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                mWindow = new HostMainWindow(context);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
            mWindow.setVisible(true);
        });
        context.registerService(UIService.class, mWindow, null);
        mActivator.start(context);
    }

    /**
     * The system bundle's context, on which the host's and the plug-in's services are registered.
     */
    public BundleContext getBundleContext()
    {
        return mFramework.getBundleContext();
    }

    /**
     * Stops the plug-in, the framework and the server, and closes the window.
     */
    public void stop() throws Exception
    {
        mActivator.stop(getBundleContext());
        mFramework.stop();
        mFramework.waitForStop(10_000);
        mServer.stop();
        mWindow.dispose();
    }

    public static void main(String[] args) throws Exception
    {
        File home = args.length > 0 ? new File(args[0])
                                    : new File(System.getProperty("user.home"), ".errorreport-host");
        HostLauncher host = new HostLauncher(home.getAbsoluteFile());
        host.mWindow.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                try
                {
                    host.stop();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // Ends the program even if some thread of the host or the plug-in is still busy.
                System.exit(0);
            }
        });
    }
}
