// Stand-in for the communicator's panel that lets its parent's background show through.
package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class TransparentPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    public TransparentPanel()
    {
        this(new FlowLayout());
    }

    public TransparentPanel(LayoutManager layout)
    {
        super(layout);
        setOpaque(false);
    }
}
