// Stand-in for the communicator's base frame: a JFrame with the application's icon that closes on Escape.
package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class SIPCommFrame extends JFrame
{
    private static final long serialVersionUID = 1L;

    public SIPCommFrame()
    {
        BufferedImage icon = ImageUtils.getBufferedImage(
            DesktopUtilActivator.getResources().getImageURL("service.gui.SIP_COMMUNICATOR_LOGO"));
        // An icon without pixels would show as nothing, so the platform's own icon stays.
        if (icon != null && icon.getWidth() * icon.getHeight() > 0)
        {
            setIconImage(icon);
        }

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });
    }

    /**
     * Closes the frame; subclasses may close it their own way.
     *
     * @param isEscaped whether the Escape key asked for it
     */
    protected void close(boolean isEscaped)
    {
        dispose();
    }
}
