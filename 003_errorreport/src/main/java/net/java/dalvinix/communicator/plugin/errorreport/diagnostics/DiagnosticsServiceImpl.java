package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportCallQualityFrame;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportFrame;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Implementation of the {@link DiagnosticsService}: decides which error reports are shown to the
 * user and opens their frames.
 *
 * Outside QA mode an error ID is shown at most maxErrors times, and not again while its frame is
 * open; a report for an OOM crash of the last run is always shown. The user's own reports reuse
 * the open frame, and every call rating gets a new frame.
 */
public class DiagnosticsServiceImpl
    implements DiagnosticsService
{
    private static final Logger sLog = Logger.getLogger(DiagnosticsServiceImpl.class);

    /**
     * User-scope property holding the errors the user asked never to see again.
     */
    private static final String USER_SUPPRESSED_ERRORS =
        "plugin.errorreport.USER_SUPPRESSED_ERRORS";

    private final boolean mQaMode;

    /**
     * The number of times one error ID is shown; 0 or less shows none.
     */
    private final int mMaxErrors;

    private final boolean mShowUncaughtExceptions;

    /**
     * How often each error ID has been let through since the last clear.
     */
    private final Map<String, Integer> mEncounteredErrors = new HashMap<>();

    /**
     * The error IDs whose frames are open.
     */
    private final Set<String> mActiveErrors = new HashSet<>();

    private final Set<StateDumper> mDumpers = ConcurrentHashMap.newKeySet();

    private String mUserSuppressedErrors;

    /**
     * The frame of the user's own report, reused while it is visible.
     */
    private ErrorReportFrame mUserFrame;

    public DiagnosticsServiceImpl(boolean qaMode, int maxErrors, boolean showUncaughtExceptions)
    {
        mQaMode = qaMode;
        mMaxErrors = maxErrors;
        mShowUncaughtExceptions = showUncaughtExceptions;
        String suppressed = ErrorReportActivator.getConfigurationService().user()
            .getString(USER_SUPPRESSED_ERRORS, "");
        mUserSuppressedErrors = suppressed == null ? "" : suppressed;
    }

    @Override
    public void openErrorReportFrame(ReportReason reason)
    {
        openErrorReportFrame(reason, reason.getName());
    }

    @Override
    public void openErrorReportFrame(ReportReason reason, String errorId)
    {
        openErrorReportFrame(reason, null, errorId);
    }

    /**
     * Shows the frame for the report, if the rules let it, and brings it to the front. Frames are
     * built on the Swing event thread, so a call from any other thread is passed there.
     */
    @Override
    public void openErrorReportFrame(final ReportReason reason,
                                     final String stackTrace,
                                     final String errorId)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> openErrorReportFrame(reason, stackTrace, errorId));
            return;
        }

        ErrorReportFrame frame = getErrorReportFrame(reason, stackTrace, errorId);
        if (frame != null)
        {
            frame.setVisible(true);
            frame.toFront();
        }
    }

    /**
     * The frame to show for the report: an {@link ErrorReportCallQualityFrame} for CALL_END, the
     * open frame of the user's report for USER while it is visible, else a new
     * {@link ErrorReportFrame}, or null when the report is not to be shown.
     */
    public synchronized ErrorReportFrame getErrorReportFrame(ReportReason reason,
                                                             String stackTrace,
                                                             String errorId)
    {
        if (reason == ReportReason.CALL_END)
        {
            return new ErrorReportCallQualityFrame(ErrorReportActivator.getResources()
                .getI18NString("plugin.errorreport.CALL_QUALITY_TITLE"));
        }

        if (reason == ReportReason.USER)
        {
            if (mUserFrame == null || !mUserFrame.isVisible())
            {
                mUserFrame = new ErrorReportFrame(reason, errorId, stackTrace, mQaMode);
            }
            return mUserFrame;
        }

        if (!shouldShow(reason, errorId))
        {
            return null;
        }
        mActiveErrors.add(errorId);
        return new ErrorReportFrame(reason, errorId, stackTrace, mQaMode);
    }

    private boolean shouldShow(ReportReason reason, String errorId)
    {
        if (reason == ReportReason.HANG_ON_SHUTDOWN)
        {
            sLog.info("Not showing a report for a hang on shutdown");
            return false;
        }
        if (reason == ReportReason.UNCAUGHT_EXCEPTION && !mShowUncaughtExceptions)
        {
            sLog.info("Not showing uncaught exception " + errorId);
            return false;
        }
        if (mUserSuppressedErrors.contains("[" + errorId + "]"))
        {
            sLog.info("User suppressed error " + errorId);
            return false;
        }
        if (mQaMode || reason == ReportReason.OOM_CRASH_LAST_TIME)
        {
            return true;
        }
        if (mActiveErrors.contains(errorId))
        {
            sLog.info("Frame already open for error " + errorId);
            return false;
        }
        int count = mEncounteredErrors.merge(errorId, 1, Integer::sum);
        if (count > mMaxErrors)
        {
            sLog.info("Error " + errorId + " seen " + count + " times, over the limit of "
                      + mMaxErrors);
            return false;
        }
        return true;
    }

    @Override
    public synchronized void removeActiveError(String errorId)
    {
        mActiveErrors.remove(errorId);
    }

    /**
     * A copy of the error IDs whose frames are open.
     */
    public synchronized Set<String> getActiveErrors()
    {
        return new HashSet<>(mActiveErrors);
    }

    /**
     * The errors counted towards the limit, with their counts, or "" when there are none.
     */
    public synchronized String getSystemSuppressedErrors()
    {
        return mEncounteredErrors.isEmpty() ? "" : mEncounteredErrors.toString();
    }

    /**
     * Forgets how often each error has been shown.
     */
    public synchronized void clearEncounteredErrors()
    {
        mEncounteredErrors.clear();
    }

    @Override
    public synchronized String getUserSuppressedErrors()
    {
        return mUserSuppressedErrors;
    }

    @Override
    public synchronized void setUserSuppressedErrors(String errors)
    {
        mUserSuppressedErrors = errors == null ? "" : errors;
        ErrorReportActivator.getConfigurationService().user()
            .setProperty(USER_SUPPRESSED_ERRORS, mUserSuppressedErrors);
    }

    @Override
    public void addStateDumper(StateDumper dumper)
    {
        mDumpers.add(dumper);
    }

    @Override
    public Set<StateDumper> getDumpers()
    {
        return Collections.unmodifiableSet(mDumpers);
    }
}
