package net.java.dalvinix.communicator.plugin.errorreport;

import com.metaswitch.maxanalytics.event.SendFollowupEmail;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Asks the user, once a report is sent, whether to send a follow-up email about it to the
 * configured support address; on yes, creates that email in the user's mail program.
 */
public class ErrorReportEmailFollowUpFrame
    extends SIPCommFrame
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(ErrorReportEmailFollowUpFrame.class);

    /**
     * The user's directory number.
     */
    private static final String ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    /**
     * @param msg the message that went into the report
     * @param reportId the ID of the report
     * @param address the address the email goes to
     */
    public ErrorReportEmailFollowUpFrame(String msg, String reportId, String address)
    {
        ResourceManagementService res = ErrorReportActivator.getResources();
        setTitle(res.getI18NString("plugin.errorreport.EMAIL_FOLLOW_UP_TITLE"));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JButton yes = new SIPCommBasicTextButton(res.getI18NString("service.gui.YES"));
        yes.addActionListener(e ->
        {
            sLog.user("Follow-up email accepted");
            logAnswer(SendFollowupEmail.YES);
            createFollowUpEmail(address, msg, reportId);
            dispose();
        });
        JButton no = new SIPCommBasicTextButton(res.getI18NString("service.gui.NO"));
        no.addActionListener(e ->
        {
            sLog.user("Follow-up email declined");
            logAnswer(SendFollowupEmail.NO);
            dispose();
        });
        JPanel buttons = new TransparentPanel();
        buttons.add(yes);
        buttons.add(no);

        JPanel contents = new JPanel(new BorderLayout(0, 10));
        contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contents.add(new JLabel(res.getI18NString("plugin.errorreport.EMAIL_FOLLOW_UP_TEXT")),
                     BorderLayout.CENTER);
        contents.add(buttons, BorderLayout.SOUTH);
        add(contents);
        getRootPane().setDefaultButton(yes);
        pack();
        setLocationRelativeTo(null);
    }

    private static void logAnswer(SendFollowupEmail answer)
    {
        ErrorReportActivator.getInsightsService().logEvent(new InsightsEvent(
            "User - Send followup email",
            Map.of("Submitted", answer.getValue$maxanalytics())));
    }

    /**
     * Creates, in the user's mail program, the follow-up email about a report: the subject names
     * the message, and the body holds the message, the user's directory number and business group
     * where known, and the report ID.
     */
    static void createFollowUpEmail(String address, String msg, String reportId)
    {
        ErrorReportActivator.getAnalyticsService()
            .onEvent(AnalyticsEventType.CREATE_ERROR_EMAIL_FOLLOW_UP);
        ResourceManagementService res = ErrorReportActivator.getResources();

        StringBuilder body = new StringBuilder(msg);
        String directoryNumber =
            ErrorReportActivator.getConfigurationService().global().getString(ACTIVE_USER);
        if (directoryNumber != null)
        {
            body.append(res.getI18NString("plugin.errorreport.DIRECTORY_NUMBER",
                                          new String[] {directoryNumber}));
        }
        CPCos cos = ErrorReportActivator.getCPCos();
        if (cos != null && cos.getBGName() != null)
        {
            body.append(res.getI18NString("plugin.errorreport.BUSINESS_GROUP_ID",
                                          new String[] {cos.getBGName()}));
        }
        body.append(res.getI18NString("plugin.errorreport.REPORT_ID", new String[] {reportId}));

        EmailUtils.createEmail(address,
            res.getI18NString("plugin.errorreport.EMAIL_SUBJECT", new String[] {msg}),
            body.toString());
    }
}
