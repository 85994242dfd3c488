/*
 * Call-quality rating dialog built on ErrorReportFrame, showing a five-star RatingWidget, optional
 * error-report inputs and a "do not ask again" box. OK requires a rating, which is recorded in
 * analytics and insights. A full error report goes through super.okPressed only when call-rating
 * reports are enabled and the rating is below GOOD_CALL_RATING_THRESHOLD; otherwise the dialog
 * just closes. Both OK and cancel save the checkbox as the show-call-rating setting and log an
 * insights event.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.PageName;
import com.metaswitch.maxanalytics.event.SendFeedbackSubmitted;
import com.metaswitch.maxanalytics.event.Setting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

public class ErrorReportCallQualityFrame extends ErrorReportFrame {

    private static final long serialVersionUID = 1L;
    private static final Logger sLog = Logger.getLogger(ErrorReportCallQualityFrame.class);
    /**
     * Strings and images are resolved when the class loads, through the activator, so the class
     * must first be used after the activator has its bundle context.
     */
    private static final ResourceManagementService sRes = ErrorReportActivator.getResources();
    private static final String CALL_QUALITY_TEXT = sRes.getI18NString("plugin.errorreport.CALL_QUALITY");
    private static final String NO_RATING_TITLE = sRes.getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TITLE");
    private static final String NO_RATING_TEXT = sRes.getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TEXT");
    private static final String PREAMBLE = sRes.getI18NString("plugin.errorreport.CALL_QUALITY_HINT");
    private static final String GDPR_INFO = sRes.getI18NString("plugin.errorreport.CALL_QUALITY_GDPR_INFO");
    private static final String DO_NOT_ASK_AGAIN_TEXT = sRes.getI18NString("service.gui.DO_NOT_ASK_AGAIN");

    /**
     * RatingWidget takes the size of every star slot from STAR_HOVER's width.
     */
    private static final BufferedImage STAR_HOVER = sRes.getBufferedImage("plugin.errorreport.STAR_HOVER").resolve();
    private static final BufferedImage STAR_SELECTED = sRes.getBufferedImage("plugin.errorreport.STAR_SELECTED").resolve();
    private static final BufferedImage STAR_UNSELECTED = sRes.getBufferedImage("plugin.errorreport.STAR_UNSELECTED").resolve();

    /**
     * Ratings 1 to 3 count as poor: with reports enabled, a rating of 3 sends a report and a
     * rating of 4 closes the dialog.
     */
    protected static final int GOOD_CALL_RATING_THRESHOLD = 4;

    private RatingWidget mWidget;
    private JCheckBox doNotAskAgainCheckbox;

    public ErrorReportCallQualityFrame(String title) {
        super(ReportReason.CALL_END, ReportReason.CALL_END.getName(), null, false);
        setMinimumSize(new Dimension(ScaleUtils.scaleInt(560),
                                     ScaleUtils.scaleInt(450)));
        setTitle(title);
    }

    @Override
    protected JPanel createNonTextInputPanel() {
        TransparentPanel widgetContainer = new TransparentPanel(new BorderLayout(ScaleUtils.scaleInt(4), ScaleUtils.scaleInt(1)));
        JLabel text = new JLabel(CALL_QUALITY_TEXT);
        mWidget = new RatingWidget();
        if (!OSUtils.isUT()) {
            widgetContainer.setBorder(ScaleUtils.createEmptyBorder(10, 0, 10, 0));
            widgetContainer.add(text, BorderLayout.WEST);
            widgetContainer.add(mWidget, BorderLayout.CENTER);
            widgetContainer.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        // When call-rating reports are enabled, the rating row is placed at index 0, above the
        // parent's checkboxes.
        if (ConfigurationUtils.sendCallRatingErrorReport()) {
            JPanel checkboxes = super.createNonTextInputPanel();
            checkboxes.add(widgetContainer, 0);
            return checkboxes;
        } else {
            return widgetContainer;
        }
    }

    @Override
    protected JPanel createBottomPanel() {
        // okPressed and cancelPressed both read this checkbox, so they depend on createBottomPanel
        // having run.
        doNotAskAgainCheckbox = new SIPCommCheckBox(DO_NOT_ASK_AGAIN_TEXT, false);
        doNotAskAgainCheckbox.setOpaque(false);
        doNotAskAgainCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        doNotAskAgainCheckbox.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
        doNotAskAgainCheckbox.putClientProperty("JEditorPane.honorDisplayProperties", true);

        JPanel doNotAskAgainPanel = new TransparentPanel();
        doNotAskAgainPanel.setLayout(new BoxLayout(doNotAskAgainPanel, BoxLayout.PAGE_AXIS));
        doNotAskAgainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        doNotAskAgainPanel.add(doNotAskAgainCheckbox);

        return doNotAskAgainPanel;
    }

    @Override
    protected String getCancelButtonText() {
        return this.mResourceService.getI18NString("service.gui.CLOSE");
    }

    @Override
    protected String createHint() {
        // The GDPR notice is added only when a report may actually be sent.
        return "<html>" + PREAMBLE + (ConfigurationUtils.sendCallRatingErrorReport() ? GDPR_INFO : "") + "</html>";
    }

    @Override
    protected void okPressed() {
        // A level of -1 means no star was clicked: an error dialog is shown and the frame stays
        // open, although the do-not-ask-again choice has already been saved.
        int level = mWidget.getLevel();
        sLog.user("Ok pressed in call quality window");
        updateDoNotAskAgainConfig();
        if (level < 0) {
            new ErrorDialog(NO_RATING_TITLE, NO_RATING_TEXT).showDialog();
        } else {
            ErrorReportActivator.getAnalyticsService().onEvent(
                    AnalyticsEventType.CALL_RATING,
                    new String[] {
                            "Rating", String.valueOf(level)
                    });
            if (ConfigurationUtils.sendCallRatingErrorReport() && level < GOOD_CALL_RATING_THRESHOLD) {
                super.okPressed();
            } else {
                dispose();
            }
            // The insights event is logged after the report is sent or the dialog is disposed, and
            // carries the numeric rating.
            ErrorReportActivator.getInsightsService().logEvent(new InsightsEvent("User - Rate call",
                    Map.of(
                    "Submitted", SendFeedbackSubmitted.YES.getValue$maxanalytics(),
                    "Rating", String.valueOf(level))
            ));
        }
    }

    @Override
    protected void cancelPressed() {
        // The parent handles closing first. Then the setting is saved and a "not submitted" event
        // is logged without a rating.
        super.cancelPressed();
        updateDoNotAskAgainConfig();
        ErrorReportActivator.getInsightsService().logEvent(new InsightsEvent("User - Rate call",
                Map.of(
                        "Submitted", SendFeedbackSubmitted.NO.getValue$maxanalytics())
        ));
    }

    private void updateDoNotAskAgainConfig() {
        // A ticked box calls setShowCallRating(false), and the insights event records "false" as
        // the new value.
        boolean selected = doNotAskAgainCheckbox.isSelected();
        sLog.user("Don't ask again: " + selected + " selected");
        ConfigurationUtils.setShowCallRating(!selected);
        ErrorReportActivator.getInsightsService().logEvent(new InsightsEvent("User - Settings - Change",
                Map.of(
                        "Setting", Setting.CALL_RATING_ENABLED.getValue$maxanalytics(),
                        "Result", AnalyticsResult.Success.INSTANCE.getValue(),
                        "New value", String.valueOf(!selected),
                        "Page Name", PageName.CALL_RATING.getValue$maxanalytics())
        ));
    }

    @Override
    protected int getTextEntryRows() {
        return 2;
    }

    @Override
    protected String getReportMessage() {
        // The parent's message gets the star count and the window title as a prefix.
        return "CallRating: " + mWidget.getLevel() + " Stars\n" +
                "Title: " + getTitle() + "\n" + super.getReportMessage();
    }

    /**
     * Stars are laid out left to right at a stride of star size plus GAP. mLevel is the committed
     * rating, -1 for none, and mMouseLevel is the hovered count, 0 for none.
     */
    public static class RatingWidget extends TransparentPanel implements
                                                             MouseListener,
                                                             MouseMotionListener {

        private static final int NUMBER_RATINGS = 5;
        private static final int GAP = ScaleUtils.scaleInt(5);

        private static final long serialVersionUID = 1L;

        private final int mStarSize;

        private int mLevel = -1;
        private int mMouseLevel = 0;

        public RatingWidget() {
            mStarSize = STAR_HOVER.getWidth();
            // With 20-pixel stars and a 5-pixel gap, the widget is (20 + 5) × 5 = 125 wide and 21
            // high.
            Dimension size = new Dimension((mStarSize + GAP) * NUMBER_RATINGS, mStarSize + 1);
            setPreferredSize(size);
            setMaximumSize(size);

            addMouseListener(this);
            addMouseMotionListener(this);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D graphics2D = (Graphics2D) g;
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Layers are painted in order: all unselected stars, then the selected count, then the
            // hover count on top. A count of -1 or 0 draws nothing.
            drawStars(g, STAR_UNSELECTED, NUMBER_RATINGS);
            drawStars(g, STAR_SELECTED, mLevel);
            drawStars(g, STAR_HOVER, mMouseLevel);
        }

        private void drawStars(Graphics g, BufferedImage star, int number) {
            for (int i = 0; i < number; i++) {
                // With 20-pixel stars and a 5-pixel gap, the third star (i = 2) starts at x = 50.
                int x = i * (mStarSize + GAP);
                int y = 0;
                g.drawImage(star, x, y, null);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Clicks while no star is hovered are ignored; otherwise the hovered count becomes the
            // rating.
            if (mMouseLevel != 0) {
                mLevel = mMouseLevel;
                repaint();
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {}

        @Override
        public void mouseReleased(MouseEvent e) {}

        @Override
        public void mouseEntered(MouseEvent e) {
            // Entering reuses the move logic, so the hover state shows without waiting for a
            // further move.
            mouseMoved(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // A repaint happens only when the hover state actually changes.
            if (mMouseLevel != 0) {
                mMouseLevel = 0;
                repaint();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {}

        @Override
        public void mouseMoved(MouseEvent e) {
            // With a stride of 25, x = 60 gives 60 / 25 + 1 = 3. The gap after a star maps to the
            // next star, and x of 125 or more gives 6, which clears the hover.
            int mouseLevel = e.getX() / (mStarSize + GAP) + 1;
            if (mouseLevel <= NUMBER_RATINGS) {
                if (mMouseLevel != mouseLevel) {
                    mMouseLevel = mouseLevel;
                    repaint();
                }
            } else {
                mouseExited(e);
            }
        }

        /**
         * Stays -1 until a star is clicked.
         */
        protected int getLevel() {
            return mLevel;
        }
    }

    @Override
    public boolean isEligibleForMswConfirmFrame() {
        return false;
    }
}
