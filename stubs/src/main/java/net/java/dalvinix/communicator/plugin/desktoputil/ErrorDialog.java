// Stand-in for the communicator's error dialog.
package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JOptionPane;

public class ErrorDialog
{
    private final String mTitle;

    private final String mMessage;

    public ErrorDialog(String title, String message)
    {
        mTitle = title;
        mMessage = message;
    }

    /**
     * Shows the dialog and waits for the user to close it.
     */
    public void showDialog()
    {
        JOptionPane.showMessageDialog(null, mMessage, mTitle, JOptionPane.ERROR_MESSAGE);
    }
}
