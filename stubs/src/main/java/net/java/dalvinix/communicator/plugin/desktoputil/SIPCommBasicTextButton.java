// Stand-in for the communicator's text button.
package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JButton;

public class SIPCommBasicTextButton extends JButton
{
    private static final long serialVersionUID = 1L;

    public SIPCommBasicTextButton(String text)
    {
        super(text);
    }
}
