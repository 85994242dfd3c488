// Stand-in for the communicator's check box.
package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JCheckBox;

public class SIPCommCheckBox extends JCheckBox
{
    private static final long serialVersionUID = 1L;

    public SIPCommCheckBox(String text, boolean selected)
    {
        super(text, selected);
    }
}
