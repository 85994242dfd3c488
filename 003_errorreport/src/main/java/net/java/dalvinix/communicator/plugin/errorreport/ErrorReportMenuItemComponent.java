package net.java.dalvinix.communicator.plugin.errorreport;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The menu item with which the user reports a problem: it opens the error report frame for the
 * user's own report.
 */
public class ErrorReportMenuItemComponent
    implements PluginComponent
{
    private static final Logger sLog = Logger.getLogger(ErrorReportMenuItemComponent.class);

    private final Container mContainer;

    /**
     * Made when the host first asks for it, on the Swing event thread.
     */
    private JMenuItem mMenuItem;

    public ErrorReportMenuItemComponent(Container container)
    {
        mContainer = container;
    }

    @Override
    public synchronized JMenuItem getComponent()
    {
        if (mMenuItem == null)
        {
            mMenuItem = new JMenuItem(ErrorReportActivator.getResources()
                .getI18NString("plugin.errorreport.REPORT_AN_ISSUE"));
            mMenuItem.addActionListener(e ->
            {
                sLog.user("Report an issue selected");
                ErrorReportActivator.getDiagnosticsService()
                    .openErrorReportFrame(ReportReason.USER);
            });
        }
        return mMenuItem;
    }

    @Override
    public Container getContainer()
    {
        return mContainer;
    }
}
