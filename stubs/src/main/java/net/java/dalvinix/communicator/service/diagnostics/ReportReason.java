// Stand-in for the communicator's diagnostics API: why an error report is made.
package net.java.dalvinix.communicator.service.diagnostics;

import net.java.dalvinix.communicator.util.UtilActivator;

public enum ReportReason
{
    USER("MANUAL USER REPORT", "USER", false),
    CALL_END("CALL END", "USER", false),
    TEST_MESSAGE("TEST MESSAGE", "USER", false),
    UNCAUGHT_EXCEPTION("UNCAUGHT EXCEPTION", "ERROR", true),
    OOM_CRASH_LAST_TIME("OOM CRASH LAST TIME", "OOM", true),
    HANG_ON_SHUTDOWN("HANG ON SHUTDOWN", "ERROR", false),
    KNOWN_PROBLEM("KNOWN PROBLEM", "ERROR", false),
    OUTLOOK_CRASHED("OUTLOOK CRASHED", "ERROR", false),
    DATABASE_MIGRATION_ERROR("DATABASE MIGRATION ERROR", "ERROR", false),
    UNACKNOWLEDGED_USE_OF_STORED_CONFIG("UNACKNOWLEDGED USE OF STORED CONFIG", "ERROR", false),
    MAC_AUDIO_CONFIG_ERROR("MAC AUDIO CONFIG ERROR", "MAC_AUDIO", false);

    private final String mName;

    private final String mPreambleKey;

    private final boolean mOnlyInterestedInStackTraces;

    ReportReason(String name, String preamble, boolean onlyInterestedInStackTraces)
    {
        mName = name;
        mPreambleKey = "plugin.errorreport.POP_UP_PREAMBLE_" + preamble;
        mOnlyInterestedInStackTraces = onlyInterestedInStackTraces;
    }

    /**
     * The name, which is also the error ID of a report opened for this reason alone.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * The text that heads the report frame.
     */
    public String getPreambleText()
    {
        return UtilActivator.getResources().getI18NString(mPreambleKey);
    }

    /**
     * Whether a report for this reason wants only the recent logs that hold stack traces.
     */
    public boolean onlyInterestedInStackTraces()
    {
        return mOnlyInterestedInStackTraces;
    }
}
