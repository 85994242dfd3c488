// Stand-in for the communicator's main window and its UI service: the Help menu takes the
// component of each PluginComponent registered for Container.CONTAINER_HELP_MENU, and the Host
// events menu raises the host's own events: the end of a call, an exception on the event thread,
// a blocked event thread and running out of memory.
package net.java.dalvinix.communicator.launcher;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

public class HostMainWindow
    extends JFrame
    implements UIService, ServiceListener
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(HostMainWindow.class);

    /**
     * The plug-in's setting of how long the event thread may be busy before it counts as hung.
     */
    private static final String HANG_DELAY = "plugin.errorreport.HANG_DELAY_MS";

    private final transient BundleContext mContext;

    private final JMenu mHelpMenu = new JMenu("Help");

    HostMainWindow(BundleContext context) throws InvalidSyntaxException
    {
        super("Communicator (stand-in host)");
        mContext = context;
        JMenu events = new JMenu("Host events");
        addItem(events, "End a call", this::endCall);
        addItem(events, "Throw an exception on the event thread", () ->
        {
            throw new IllegalStateException("Thrown by the host on the event thread");
        });
        addItem(events, "Block the event thread", this::blockEventThread);
        addItem(events, "Run out of memory",
                () -> new Thread(HostMainWindow::fillMemory, "OutOfMemory").start());
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(events);
        menuBar.add(mHelpMenu);
        setJMenuBar(menuBar);
        add(new JLabel("  Stand-in host of the error-report plug-in"));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(480, 240);
        setLocationRelativeTo(null);
        context.addServiceListener(this, "(&(objectClass=" + PluginComponent.class.getName() + ")("
            + Container.CONTAINER_ID + "=" + Container.CONTAINER_HELP_MENU.getID() + "))");
    }

    private static void addItem(JMenu menu, String text, Runnable action)
    {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e ->
        {
            sLog.user(text);
            action.run();
        });
        menu.add(item);
    }

    /**
     * Adds the component of a PluginComponent registered for the Help menu to the Help menu.
     */
    @Override
    public void serviceChanged(ServiceEvent event)
    {
        if (event.getType() == ServiceEvent.REGISTERED)
        {
            PluginComponent plugin = (PluginComponent) mContext.getService(event.getServiceReference());
            SwingUtilities.invokeLater(() -> mHelpMenu.add((Component) plugin.getComponent()));
        }
    }

    /**
     * Asks for the call's rating unless the user asked not to be asked again.
     */
    private void endCall()
    {
        if (!ConfigurationUtils.getShowCallRating())
        {
            sLog.info("Call ended; the user asked not to rate calls");
            return;
        }
        ServiceUtils.getService(mContext, DiagnosticsService.class)
            .openErrorReportFrame(ReportReason.CALL_END);
    }

    /**
     * Keeps the event thread busy for twice the hang delay and a second more, so that a probe of
     * the hang detector waits longer than the delay wherever in its cycle the block starts.
     */
    private void blockEventThread()
    {
        long delay = ServiceUtils.getService(mContext, ConfigurationService.class).global()
            .getLong(HANG_DELAY, 5000);
        try
        {
            Thread.sleep(2 * delay + 1000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static void fillMemory()
    {
        List<long[]> memory = new ArrayList<>();
        while (true)
        {
            memory.add(new long[1 << 20]);
        }
    }
}
