/*
 * Lays out a label, the report message read-only in a scrolling text area, and a single OK button.
 * The button logs the action and disposes the window; closing from the title bar disposes it too.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Confirms to the user that their report has been made, with the message that went into it.
 * Shown after a report is sent when the branding flag SHOW_MSW_FEEDBACK_CONFIRM_FRAME is on.
 */
public class ErrorReportMswConfirmFrame
    extends SIPCommFrame
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(ErrorReportMswConfirmFrame.class);

    public ErrorReportMswConfirmFrame(String msg)
    {
        ResourceManagementService res = ErrorReportActivator.getResources();
        setTitle(res.getI18NString("plugin.errorreport.REPORT_AN_ISSUE"));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Six rows by 40 columns set the preferred size that pack uses. Wrapping at word
        // boundaries keeps long messages within that width, so only vertical scrolling is needed.
        JTextArea message = new JTextArea(msg, 6, 40);
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);

        JButton ok = new SIPCommBasicTextButton(res.getI18NString("service.gui.OK"));
        ok.addActionListener(e ->
        {
            sLog.user("Error report confirmation closed");
            dispose();
        });
        JPanel buttons = new TransparentPanel();
        buttons.add(ok);

        // A 10-pixel vertical gap between the regions and a 10-pixel empty margin around them all.
        JPanel contents = new JPanel(new BorderLayout(0, 10));
        contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contents.add(new JLabel(res.getI18NString("plugin.errorreport.CONFIRM_SENT")),
                     BorderLayout.NORTH);
        contents.add(new JScrollPane(message), BorderLayout.CENTER);
        contents.add(buttons, BorderLayout.SOUTH);
        add(contents);
        // Makes Enter press OK.
        getRootPane().setDefaultButton(ok);
        // pack sizes the window first, so that setLocationRelativeTo(null) centres it on the
        // screen at its real size.
        pack();
        setLocationRelativeTo(null);
    }
}
