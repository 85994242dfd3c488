package net.java.dalvinix.communicator.plugin.errorreport;

import com.metaswitch.maxanalytics.event.SendFeedbackMethod;
import com.metaswitch.maxanalytics.event.SendFeedbackReason;
import com.metaswitch.maxanalytics.event.SendFeedbackSubmitted;
import com.metaswitch.maxanalytics.event.SendFollowupEmail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * The base frame for reporting problems - where there is text to enter, and
 * screenshots to take. Can be extended for different situations.
 */
public class ErrorReportFrame
    extends SIPCommFrame
{
    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = 1L;

    //Attributes
    private final ReportReason mReportReason;
    private final String mErrorID;
    private final String mTrace;

    private final boolean mQaMode;

    /**
     * The maximum width of the text area that displays the information hint in
     * the window, as a number of pixels.
     */
    private static final int MAX_MSG_PANE_WIDTH = ScaleUtils.scaleInt(450);

    /**
     * The maximum height of the text area that displays the information hint in
     * the window, as a number of pixels.
     */
    private static final int MAX_MSG_PANE_HEIGHT = ScaleUtils.scaleInt(800);

    /**
     * Upper limit on the length of the sanitised window title used in screenshot file names.
     */
    private static final int MAX_FILENAME = 64;
    
    //Configuration
    private static final String SHOW_MSW_FEEDBACK_CONFIRM_FRAME =
            "net.java.dalvinix.communicator.plugin.errorreport.SHOW_MSW_FEEDBACK_CONFIRM_FRAME";

    private static final String EMAIL_FOLLOW_UP =
            "net.java.dalvinix.communicator.plugin.errorreport.ERROR_REPORT_EMAIL";

    private static final String DUMP_HEAP_ON_OOM =
            "plugin.errorreport.DUMP_HEAP_ON_OOM";

    private static final String CONTACT_STORE_KEY =
            "net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE";

    //Reused String Literals
    private static final String SCREENSHOT_FILE_STEM =
        "Screenshot";

    private static final String LOG_FOLDER_NAME =
        "log";

    private static final String OPEN_FOLDER_LINK = "OFHLink";

    private JTextArea entryField;
    private JCheckBox pcapCheckbox;
    private JCheckBox screenshotCheckbox;
    private JCheckBox suppressCheckbox;
    private JCheckBox contactsCheckbox;
    private JCheckBox heapDumpCheckbox;

    /**
     * The 'Cancel' button, used to close the dialog.
     */
    private JButton cancelButton;

    /**
     * The resources service used to load resources.
     */
    protected final ResourceManagementService mResourceService
        = ErrorReportActivator.getResources();

    /**
     * This is used to store configuration information
     */
    private final ConfigurationService mConfigService
        = ErrorReportActivator.getConfigurationService();

    private final DiagnosticsService mDiagsService
        = ErrorReportActivator.getDiagnosticsService();

    private static final Logger sLog
        = Logger.getLogger(ErrorReportMenuItemComponent.class);

    private final String mGlobalHomeDir;

    public ErrorReportFrame(ReportReason reportReason,
                            String errorID,
                            String stackTrace,
                            boolean qaMode)
    {
        // All fields must be assigned before init runs, because init reads the reason, QA mode,
        // trace and home directory.
        mReportReason = reportReason;
        mQaMode = qaMode;
        mErrorID = errorID;
        mTrace = stackTrace;
        ConfigurationService cfg = ErrorReportActivator.getConfigurationService();
        mGlobalHomeDir = cfg.global().getScHomeDirLocation() +
            File.separator + cfg.global().getScHomeDirName();
        init();
    }

    @Override
    public void dispose()
    {
        sLog.user("Error report dialog closed");
        // Only error-driven reports register an active error, so USER and CALL_END reports have
        // nothing to remove. This matches the reasons for which the suppress checkbox is shown.
        if((mReportReason != ReportReason.USER) && (mReportReason != ReportReason.CALL_END))
        {
            // Every close goes through here, including Send, Cancel, Escape and the window close
            // button, so the active error is cleared however the dialog ends.
            mDiagsService.removeActiveError(mErrorID);
        }
        super.dispose();
    }

    @Override
    public void setVisible(boolean isVisible)
    {
        super.setVisible(isVisible);
        // Focus goes to the text box every time the frame is shown, so the user can start typing
        // straight away.
        entryField.requestFocus();
    }

    /**
     * Takes the screenshots and builds the contents of the frame.
     */
    @SuppressWarnings("serial")
    private void init()
    {
        // We want the screenshots to be taken before any error dialog appears
        grabNewScreenshots();
        
        // The title text is the same in both cases
        String windowTitle
            = mResourceService.getI18NString("plugin.errorreport.REPORT_AN_ISSUE");
        setTitle(windowTitle);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Set starting size
        setMinimumSize(new Dimension(ScaleUtils.scaleInt(590),
                                     ScaleUtils.scaleInt(460)));

        // Create the hint text

        JEditorPane text = new JEditorPane();
        text.putClientProperty(
                "JEditorPane.honorDisplayProperties", true);
        ScaleUtils.scaleFontAsDefault(text);
        text.setEditable(false);
        text.setOpaque(false);
        text.setContentType("text/html");
        text.setText(createHint());
        text.setAlignmentX(0.5f);
        text.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        text.addHyperlinkListener((e) ->
        {
            String href = e.getDescription();
            sLog.user("User clicked the link to open the folder containing logs.");
            // Only activation of the folder link opens the log folder. Other links in the hint
            // text are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && href.equals(OPEN_FOLDER_LINK))
            {
                try
                {
                    // The path is built from the same home directory and log folder name that
                    // grabNewScreenshots writes into.
                    Desktop.getDesktop().open(new File(mGlobalHomeDir +
                        File.separator + LOG_FOLDER_NAME));
                }
                catch (IOException ioException)
                {
                    sLog.error("Log folder not found");
                }
            }
        });
        // A fixed width is set first so the HTML text wraps. The preferred height read next is
        // then the wrapped height at that width.
        text.setSize(new Dimension(MAX_MSG_PANE_WIDTH, MAX_MSG_PANE_HEIGHT));
        text.setPreferredSize(new Dimension(MAX_MSG_PANE_WIDTH,
                text.getPreferredSize().height));
        
        //Create initial text
        String inputText = getInputText();
        
        // Rows come from getTextEntryRows so subclasses can make the box taller or shorter. The
        // width is fixed at 32 columns.
        entryField = new NoTabTextArea(inputText, getTextEntryRows(), 32);
        ScaleUtils.scaleFontAsDefault(entryField);
        entryField.setEditable(true);
        entryField.setLineWrap(true);
        entryField.setWrapStyleWord(true);
        entryField.setForeground(Color.BLACK);
        AccessibilityUtils.setName(entryField,
            mResourceService.getI18NString("plugin.errorreport.POP_UP_HINT"));

        // Create the text area panel - put the text area in a
        // scroll panel, and then wrap that as the north panel
        JScrollPane scrollPane = new JScrollPane(entryField);
        scrollPane.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(0.5f);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 30));
        scrollPane.setViewportBorder(BorderFactory.createLineBorder(Color.GRAY));
        scrollPane.setOpaque(false);
        
        // Add the Cancel and Send buttons
        JPanel buttonsPane = new JPanel();
        cancelButton = new SIPCommBasicTextButton(getCancelButtonText());
        cancelButton.addActionListener((ae) ->
        {
            sLog.user("Error report dialog dismissed without sending report");
            cancelPressed();
        });
        JButton sendButton = new SIPCommBasicTextButton(
            mResourceService.getI18NString("service.gui.SEND"));
        sendButton.addActionListener((ae) -> okPressed());
        buttonsPane.add(sendButton);
        buttonsPane.add(cancelButton);
        buttonsPane.setOpaque(false);
        buttonsPane.setAlignmentX(0.5f);

        // Create the non text panel
        JPanel checkboxes = createNonTextInputPanel();

        // Now create the top panel that wraps the text label and
        // non-text entry panel
        JPanel mainContents = new JPanel(new BorderLayout());
        mainContents.setAlignmentY(0.0f);
        mainContents.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        mainContents.setOpaque(false);
        TransparentPanel textAndCheckboxes = new TransparentPanel(new BorderLayout());
        textAndCheckboxes.setAlignmentX(0.0f);
        textAndCheckboxes.setAlignmentY(0.0f);
        textAndCheckboxes.add(text, BorderLayout.NORTH);
        textAndCheckboxes.add(checkboxes, BorderLayout.SOUTH);
        mainContents.add(textAndCheckboxes, BorderLayout.NORTH);
        mainContents.add(scrollPane, BorderLayout.CENTER);

        JPanel bottomPanel = createBottomPanel();
        // A subclass may return null from createBottomPanel, and then nothing is added to the
        // south of the layout.
        if (bottomPanel != null)
        {
            mainContents.add(bottomPanel, BorderLayout.SOUTH);
        }

        // Put the icon on the left
        JLabel imageLabel = new JLabel();
        ImageIconFuture image =
                mResourceService.getImage(
                        "service.gui.SIP_COMMUNICATOR_LOGO_64x64");
        image.addToLabel(imageLabel);
        imageLabel.setAlignmentY(0.0f);
        JPanel topContents = new TransparentPanel();
        topContents.setLayout(new BoxLayout(topContents, BoxLayout.X_AXIS));
        topContents.add(imageLabel);
        topContents.add(mainContents);
        topContents.setOpaque(false);

        JPanel allContents= new JPanel();
        allContents.setLayout(new BoxLayout(allContents, BoxLayout.Y_AXIS));
        allContents.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        allContents.setOpaque(false);
        allContents.add(topContents);
        allContents.add(buttonsPane);

        setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
        this.setResizable(true);

        // Position the dialog somewhere, then resize correctly, then reposition.
        // The locationRelativeTo is set so the window doesn't appear
        // in strange locations
        setLocationRelativeTo(null);
        this.add(allContents, BorderLayout.CENTER);
        // This is weirdness so the actual width minus whitespace doesn't get displayed on screen before the window is resized
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Dimension allContentsSize = allContents.getSize();
                    displayJFrame((int) Math.max(allContentsSize.getWidth(), 800),
                            (int) Math.max(allContentsSize.getHeight(), 600));
                    //We deliberately do NOT take a screenshot here - the users won't appreciate our dialog showing
                    //up in their error report!
                }
                catch (Exception ex)
                {
                    // Not going to do anything just leave it be
                }
            }
        });

        entryField.requestFocusInWindow();
    }
    
    /**
     * Sets the width and height used by the ER Frame.
     * @param fullSizeWidth The width that the ER Frame should be
     * @param fullSizeHeight The height that the ER Frame should be
     */
    private void displayJFrame(int fullSizeWidth, int fullSizeHeight)
    {	
        Dimension erFrameSize = new Dimension(fullSizeWidth, fullSizeHeight);
        // Allow ourselves to be resized. This calls pack() at the end of 
        // the method, this sets them to their correct sizes.
        try 
        {
            this.setPreferredSize(erFrameSize);
        } 
        catch (Exception ex) 
        {
            // Not going to do anything just leave it be
        }

        this.setMinimumSize(erFrameSize);
        this.setSize(erFrameSize);
        // pack() recomputes the size from the preferred size set above and moves the window, so
        // the frame is centred again afterwards.
        this.pack();
        // Repositions the ER frame as pack() causes setLocationRelativeTo(null) to forget where it is
        setLocationRelativeTo(null);
        // This is the first point at which the frame is shown. The constructor only builds it.
        this.setVisible(true);
    }

    /**
     * Gets the number of rows used for the Text Entry field.
     * @return The number of rows used for the Text Entry field. This is passed
     * to the JTextArea on construction.
     */
    protected int getTextEntryRows()
    {
        return 4;
    }
    
    /**
     * Creates the main box the GUI which holds the extra checkboxes 
     * (media, screenshot, suppress)
     * @return TransparentPanel of the created main controls
     */
    protected JPanel createNonTextInputPanel()
    {
        // The include media checkbox
        String sendMediaText
                = mResourceService.getI18NString(
                        "plugin.errorreport.INCLUDE_MEDIA_DUMP");
        
        pcapCheckbox = new SIPCommCheckBox(sendMediaText, false);
        pcapCheckbox.setOpaque(false);
        pcapCheckbox.setAlignmentX(0.0f);
        pcapCheckbox.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
        pcapCheckbox.putClientProperty(
                "JEditorPane.honorDisplayProperties", true);
        
        // The include screenshot checkbox
        String screenshotText =
                mResourceService.getI18NString(
                        "plugin.errorreport.INCLUDE_SCREENSHOT");
        screenshotCheckbox = new SIPCommCheckBox(screenshotText, false);
        screenshotCheckbox.setOpaque(false);
        screenshotCheckbox.setAlignmentX(0.0f);
        screenshotCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        screenshotCheckbox.putClientProperty(
                "JEditorPane.honorDisplayProperties", true);
        
        // The include Contacts checkbox
        String contactsText;
        // The Outlook wording is used only on Windows when the personal contact store is
        // CSProtocol.
        if (OSUtils.IS_WINDOWS &&
            "CSProtocol".equals(mConfigService.user().getString(CONTACT_STORE_KEY)))
        {
            contactsText =
                    mResourceService.getI18NString(
                            "plugin.errorreport.INCLUDE_CONTACTS_AND_OUTLOOK");
        }
        else
        {
            contactsText =
                    mResourceService.getI18NString(
                            "plugin.errorreport.INCLUDE_CONTACTS");
        }
        
        contactsCheckbox = new SIPCommCheckBox(contactsText, false);
        contactsCheckbox.setOpaque(false);
        contactsCheckbox.setAlignmentX(0.0f);
        contactsCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        contactsCheckbox.putClientProperty(
                "JEditorPane.honorDisplayProperties", true);
        
        // The don't ask again checkbox
        String suppressText =
                mResourceService.getI18NString(
                        "plugin.errorreport.STOP_SHOWING_ERROR_TEXT");
        suppressCheckbox = new SIPCommCheckBox(suppressText, false);
        suppressCheckbox.setOpaque(false);
        suppressCheckbox.setAlignmentX(0.0f);
        suppressCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 5, 0));
        suppressCheckbox.putClientProperty(
            "JEditorPane.honorDisplayProperties", true);

        // Create the panel to hold the checkboxes
        JPanel checkboxes = new TransparentPanel();
        checkboxes.setLayout(new BoxLayout(checkboxes, BoxLayout.PAGE_AXIS));
        checkboxes.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        PacketLoggingService packetLogger
            = ErrorReportActivator.getPacketLoggingService();
        if(packetLogger.allowedToWriteMedia())
        {
            checkboxes.add(pcapCheckbox);
        }
        // Call-end reports offer neither screenshots nor contacts.
        if(mReportReason != ReportReason.CALL_END)
        {
            checkboxes.add(screenshotCheckbox);
            checkboxes.add(contactsCheckbox);
        }
        // The heap dump box appears only after an out-of-memory crash, with heap dumping enabled
        // and at least one dump file present. It starts ticked.
        if (mReportReason == ReportReason.OOM_CRASH_LAST_TIME &&
                mConfigService.global().getBoolean(DUMP_HEAP_ON_OOM, false) &&
                ErrorReportActivator.getHeapDumpFiles().size() > 0)
        {
            sLog.info("Add heap dump checkbox");
            heapDumpCheckbox = new SIPCommCheckBox(
                    mResourceService.getI18NString("plugin.errorreport.INCLUDE_HEAP_DUMPS"), true);
            heapDumpCheckbox.setOpaque(false);
            heapDumpCheckbox.setAlignmentX(0.0f);
            heapDumpCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            heapDumpCheckbox.putClientProperty(
                    "JEditorPane.honorDisplayProperties", true);
            checkboxes.add(heapDumpCheckbox);
        }
        // The "stop showing" option only makes sense for automatic error reports, the same reasons
        // whose active error dispose removes.
        if((mReportReason != ReportReason.USER) && (mReportReason != ReportReason.CALL_END))
        {
            checkboxes.add(suppressCheckbox);
        }
        return checkboxes;
    }
    
    /**
     * Gets the text that will initially appear in the text box
     * @return The text that will initially appear in the text box
     */
    protected String getInputText()
    {
        // In QA mode the text box is pre-filled with the stack trace, or the
        // error ID if there is no trace
        return mQaMode ? (mTrace != null ? mTrace : mErrorID) : "";
    }
    
    /**
     * Gets the text that will appear on the cancel button
     * @return The text to use for the cancel button
     */
    protected String getCancelButtonText()
    {
        return mResourceService.getI18NString("service.gui.CANCEL");
    }

    /**
     * Creates the hint that will appear at the top of the window.
     * The hint tells the user what is about to happen, and sometimes why.
     * @return The text to display in the the hint area
     */
    protected String createHint()
    {
        String preamble;
        if (mQaMode)
        {
          preamble = mResourceService.getI18NString("plugin.errorreport.POP_UP_PREAMBLE_QA_MODE");
        } 
        else
        {
          preamble = mReportReason.getPreambleText();
        }
        String hint;
        // The hint is the preamble, then the GDPR and screenshot notices, then the folder link. It
        // is wrapped in HTML for the editor pane.
        hint = preamble + mResourceService.getI18NString("plugin.errorreport.POP_UP_GDPR_INFO") +
        mResourceService.getI18NString("plugin.errorreport.POP_UP_SCREENSHOT_INFO");
        hint += openScreenshotFolder();
        return "<html><body>" + hint + "</body></html>";
    }

    /**
     * Gets the link which instructs the user to open the
     * SC folder and its Logs folders.
     * @return A link which instructs the user to open the
     * SC folder and its Logs folders.
     */
    protected String openScreenshotFolder() {
        // The href is the OPEN_FOLDER_LINK token that the hyperlink listener in init matches.
        // Changing one without the other breaks the link.
        return " <a href='" + OPEN_FOLDER_LINK + "'>" + mResourceService.getI18NString("service.gui.OPEN_FOLDER") + "</a>";
    }
    
    /**
     * Creates an (optional) panel that will appear at the bottom of the window
     * @return The panel that will appear at the bottom of the window or null
     * for no panel
     */
    protected JPanel createBottomPanel()
    {
        return null;
    }
    
    public String getCause()
    {
        return mErrorID;
    }
    
    /**
     * A text area in which the tab key moves focus to the next component
     * instead of inserting a tab character.
     */
    private class NoTabTextArea extends JTextArea
    {
        private static final long serialVersionUID = 1L;
    
        public NoTabTextArea(String text, int rows, int cols)
         {
             super(text, rows, cols);
         }

        @Override
        protected void processComponentKeyEvent(KeyEvent e)
        {
            // On tab, move focus to the next component and swallow the key
        	if(e.getKeyCode() == KeyEvent.VK_TAB)
        	{
        	    transferFocus();
        	    e.consume();
        	}
        	else
        	{
        	    super.processComponentKeyEvent(e);
        	}
        }
    }
    
    /**
     * Called when the "Send" button is clicked - resubmits the error or
     * warning, or sends the message as feedback.
     */
    protected void okPressed()
    {
        // Log analytics event
        ErrorReportActivator.getAnalyticsService().onEvent(AnalyticsEventType.SEND_ERROR_REPORT);
        sendFeedbackAnalyticEvent(SendFeedbackSubmitted.YES);

        String msg = getReportMessage();
        sLog.user("Error report submitted with message: " + msg);
        // Every checkbox is created in createNonTextInputPanel, even when it is not added to the
        // panel. An unshown box keeps its default of false.
        boolean includeScreenshots = screenshotCheckbox.isSelected();
        sLog.user("Include screenshots allowed: " + includeScreenshots);
        boolean suppressError = suppressCheckbox.isSelected();
        sLog.info("Manually suppressing error in future: " + suppressError);
        if(suppressError)
        {
            addSuppressedError();
        }

        boolean includeContacts = contactsCheckbox.isSelected();
        sLog.info("Include contacts allowed: " + includeContacts);

        // The heap dump checkbox exists only when the OOM conditions held at construction, so null
        // means heap dumps are not included.
        boolean includeHeapDumps = heapDumpCheckbox != null ? heapDumpCheckbox.isSelected() : false;
        sLog.info("Include heap dumps allowed: " + includeHeapDumps);

        PacketLoggingService packetLogger
            = ErrorReportActivator.getPacketLoggingService();
        boolean allowedToWriteMedia = packetLogger.allowedToWriteMedia();
        sLog.user("Write media allowed: " + allowedToWriteMedia);
        boolean includesMedia = false;
        // The pcap box is read only when media writing is allowed now, so a box left over from
        // construction cannot cause a dump if permission has changed.
        if(allowedToWriteMedia)
        {
            boolean includeMedia = pcapCheckbox.isSelected();
            sLog.info("Pcap selected " + includeMedia);
            if(includeMedia)
            {
                // The media buffer is dumped before the zipper is created, so the dump is ready
                // when the zipper starts.
                packetLogger.dumpMediaBuffer();
                includesMedia = true;
            }
        }

        // The frame is hidden before the zipper starts. It is disposed after the zipper starts, so
        // the report ID can still be read for the email follow-up.
        setVisible(false);

        ErrorReportZipper errorReportZipper =
                new ErrorReportZipper(msg, mReportReason,
                                      includesMedia, includeScreenshots,
                                      includeContacts, includeHeapDumps);
        errorReportZipper.start();
        // Disposing here also clears the active error, before any follow-up frame opens.
        dispose();
        // Both follow-up frames get the same message that went into the report, including the
        // appended error ID outside QA mode.
        maybeShowMetaswitchConfirmFrame(msg);
        maybeShowSendEmail(msg, errorReportZipper.getReportId());
    }
    
    /**
     * Called when the "Cancel" button is clicked - returns without sending the
     * report.
     */
    protected void cancelPressed()
    {
        sLog.info("User dismissing dialog without sending report");
        ErrorReportActivator.getAnalyticsService().onEvent(AnalyticsEventType.ERROR_WINDOW_OPEN,
                new String[]{"Report sent","false"});
        // Cancel records both the legacy analytics event and the insights event with Submitted set
        // to NO. Send records YES and also adds the Method field.
        sendFeedbackAnalyticEvent(SendFeedbackSubmitted.NO);
        dispose();
        // Screenshots are kept only when a report is sent. Cancelling deletes them from the log
        // folder.
        removeOldScreenshots();
    }

    /**
     * Stores the supplied error to the list of internal errors WHICH SHOULD
     * NOT BE REPORTED.
     */
    public void addSuppressedError()
    {
        String fullList = mDiagsService.getUserSuppressedErrors();
        // An empty list starts as "[[id]]". Each later error goes before the final bracket, so
        // "[[A]]" becomes "[[A], [B]]".
        if ((fullList == null)||(fullList.equals("")))
        {
            fullList = "[["+mErrorID+"]]";
        }
        else
        {
            try
            {
                // This drops only the last character, the outer closing bracket, and relies on the
                // stored list already ending in "]".
                fullList = fullList.substring(0, fullList.length()-1);
                fullList = fullList + ", ["+mErrorID+"]]";
            }
            catch (Exception e)
            {
                sLog.error("Exception reported in storing suppressed error: " + mErrorID);
            }
        }
        mDiagsService.setUserSuppressedErrors(fullList);
    }
    
    private void sendFeedbackAnalyticEvent(SendFeedbackSubmitted submitted) {
      Map<String, String> params = new HashMap<>();
      params.put("Submitted", submitted.getValue$maxanalytics());
      params.put("Reason", getSendFeedbackReason().getValue$maxanalytics());
      // Method is only meaningful for a submitted report, so it is left out on cancel.
      if (submitted == SendFeedbackSubmitted.YES) {
        params.put("Method", SendFeedbackMethod.EAS.getValue$maxanalytics());
      }
      InsightsEvent feedbackEvent = new InsightsEvent("User - Send feedback", params);
      ErrorReportActivator.getInsightsService().logEvent(feedbackEvent);
    }

    private void maybeShowMetaswitchConfirmFrame(String msg)
    {
        // Both the branding flag and the subclass eligibility check must allow it before the
        // confirm frame is shown. The flag defaults to off.
        if (!mConfigService.global().getBoolean(SHOW_MSW_FEEDBACK_CONFIRM_FRAME, false))
        {
            sLog.debug("Don't show MSW confirm frame for branding");
            return;
        }
        if (!isEligibleForMswConfirmFrame())
        {
            sLog.debug("Don't show MSW confirm frame: " + this.getClass());
            return;
        }

        ErrorReportMswConfirmFrame confirmFrame = new ErrorReportMswConfirmFrame(msg);
        confirmFrame.setVisible(true);
    }

    private void maybeShowSendEmail(String msg, String reportID)
    {
        String emailFollowUp = mConfigService.global().getString(EMAIL_FOLLOW_UP);
        // If no follow-up email address is configured, the frame is skipped. The insights event
        // records that the user was never asked.
        if (emailFollowUp == null)
        {
            ErrorReportActivator.getInsightsService().logEvent(
                    new InsightsEvent(
                            "User - Send followup email",
                            Map.of("Submitted", SendFollowupEmail.NOT_ASKED.getValue$maxanalytics())));
            sLog.debug("Don't show email follow up frame.");
            return;
        }

        sLog.debug("Show email follow up frame.");
        ErrorReportEmailFollowUpFrame confirmFrame
                = new ErrorReportEmailFollowUpFrame(msg, reportID, emailFollowUp);
        confirmFrame.setVisible(true);
    }

    /**
     * Subclasses can override this to stop the branded confirm frame from appearing after they
     * send a report.
     */
    boolean isEligibleForMswConfirmFrame()
    {
        return true;
    }
    
    /**
     * Gets the message to send with the report. This default implemenation
     * returns the content of the text area. Other implementations may
     * add to this (or ignore it) depending upon the reason for the
     * report.
     * @return The message to sent with the report
     */
    protected String getReportMessage()
    {
        String msg;
        if (mQaMode)
        {
          msg = entryField.getText();
        }
        else
        {
          // This adds the error ID after the explanation from the user
          msg = entryField.getText() + System.getProperty("line.separator") + mErrorID;
        }
        return msg;
    }

    /**
     * Get the maximum text area width
     * @return MAX_MSG_PANE_WIDTH;
     */
    static int getMaxMessagePaneWidth()
    {
        return MAX_MSG_PANE_WIDTH;
    }

    /**
     * Get the maximum text area height
     * @return MAX_MSG_PANE_HEIGHT;
     */
    static int getMaxMessagePaneHeight()
    {
        return MAX_MSG_PANE_HEIGHT;
    }

    /**
     * Grabs a screenshot of each open window and saves the image to disk
     */
    private void grabNewScreenshots()
    {
        sLog.debug("Taking screenshots");
        Window[] windows = Window.getWindows();
        sLog.debug("Number of windows=" + windows.length);
        int imageNum = 0;
        for (Window window : windows)
        {
            // Only windows actually on screen are captured, so hidden or disposed frames do not
            // produce blank images.
            if (window.isVisible() && window.isShowing())
            {
                File file = null;
                String name = null;
                String title = window.getClass().getSimpleName();
                if (window instanceof JFrame)
                {
                    title = title + "-" + ((JFrame) window).getTitle();
                }
                sLog.debug("Adding screenshot");
                BufferedImage screenshot =
                    new BufferedImage(window.getWidth(), window.getHeight(),
                                      BufferedImage.TYPE_INT_RGB);
                try
                {
                    window.paint(screenshot.getGraphics());
                    // The index is added after the title, so two windows whose sanitised titles
                    // match still get different file names.
                    name = SCREENSHOT_FILE_STEM + "-" + sanitiseTitle(title) + "-" + imageNum + ".jpg";
                    // The counter only moves on after painting succeeds. A failed paint therefore
                    // leaves no gap in the numbering.
                    imageNum++;
                    file = new File(mGlobalHomeDir + File.separator + LOG_FOLDER_NAME, name);
                    ImageIO.write(screenshot, "JPG", file);
                }
                catch (IOException e)
                {
                    sLog.error("Failed to write image file with name: " + name, e);
                }
                catch (Exception e)
                {
                    sLog.error("Unable to write screen shot for " + name, e);
                }
            }
        }
    }

    /**
     * Keeps only ASCII letters, digits, dots and hyphens, then cuts to MAX_FILENAME characters.
     * For example "JFrame-Chat: Bob (2)" becomes "JFrame-ChatBob2".
     */
    private String sanitiseTitle(String title)
    {
        String sanitisedTitle = title.replaceAll("[^a-zA-Z\\d\\.\\-]", "");
        if (sanitisedTitle.length() > MAX_FILENAME)
        {
            sanitisedTitle = sanitisedTitle.substring(0, MAX_FILENAME);
        }
        return sanitisedTitle;
    }

    /**
     * Remove screenshot files from the log folder. Called if no report
     * generated.
     */
    private void removeOldScreenshots()
    {
        try
        {
            // Screenshots are written to, and removed from, the same "log" folder under the home
            // directory that the hint link opens.
            File directory = new File(mGlobalHomeDir + File.separator + LOG_FOLDER_NAME);
            // If the folder is missing, listFiles returns null and the loop throws. The catch
            // below only logs this, so cancelling still completes.
            for (File file : directory.listFiles())
            {
                // Any file in the log folder whose name starts with the stem is deleted, not just
                // the ones this dialog created.
                if (file.getName().startsWith(SCREENSHOT_FILE_STEM))
                {
                    sLog.debug("Deleting:" + file.getName());
                    file.delete();
                }
            }
        }
        catch (Exception e)
        {
            sLog.error("Error removing screenshots.");
        }
    }

    private SendFeedbackReason getSendFeedbackReason()
    {
        SendFeedbackReason reason;
        switch (mReportReason)
        {
            case HANG_ON_SHUTDOWN:
                reason = SendFeedbackReason.HANG_ON_SHUTDOWN;
                break;
            // Test messages are reported to analytics as user feedback.
            case TEST_MESSAGE:
            case USER:
                reason = SendFeedbackReason.USER;
                break;
            case UNCAUGHT_EXCEPTION:
                reason = SendFeedbackReason.CRASH_DETECTED;
                break;
            case MAC_AUDIO_CONFIG_ERROR:
                reason = SendFeedbackReason.MAC_AUDIO_CONFIG_ERROR;
                break;
            case OUTLOOK_CRASHED:
                reason = SendFeedbackReason.OUTLOOK_CRASHED;
                break;
            case KNOWN_PROBLEM:
                reason = SendFeedbackReason.KNOWN_PROBLEM;
                break;
            case DATABASE_MIGRATION_ERROR:
                reason = SendFeedbackReason.DATABASE_MIGRATION_ERROR;
                break;
            case UNACKNOWLEDGED_USE_OF_STORED_CONFIG:
                reason = SendFeedbackReason.UNACKNOWLEDGED_USE_OF_STORED_CONFIG;
                break;
            case OOM_CRASH_LAST_TIME:
                reason = SendFeedbackReason.OOM_CRASH_LAST_TIME;
                break;
            case CALL_END:
                reason = SendFeedbackReason.CALL_RATING;
                break;
            // Every ReportReason handled here has a feedback reason. Any other value throws, so
            // new reasons must be added to this switch.
            default:
                throw new IncompatibleClassChangeError();
        }
        return reason;
    }

    /**
     * Closes this dialog by pressing the Cancel button (the escape key
     * shortcut for the dialog).
     *
     * @param isEscaped <tt>true</tt> if this method is called as part of
     * handling the Escape key shortcut; otherwise, <tt>false</tt>
     */
    protected void close(boolean isEscaped)
    {
        // Escape goes through the Cancel button, so it triggers the same analytics and screenshot
        // cleanup as clicking Cancel.
        cancelButton.doClick();
    }
}
