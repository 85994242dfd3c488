// Stand-in for the analytics library's values of the Reason of a send feedback event.
package com.metaswitch.maxanalytics.event;

public enum SendFeedbackReason
{
    USER("User"),
    CRASH_DETECTED("Crash detected"),
    HANG_ON_SHUTDOWN("Hang on shutdown"),
    MAC_AUDIO_CONFIG_ERROR("Mac audio config error"),
    OUTLOOK_CRASHED("Outlook crashed"),
    KNOWN_PROBLEM("Known problem"),
    DATABASE_MIGRATION_ERROR("Database migration error"),
    UNACKNOWLEDGED_USE_OF_STORED_CONFIG("Unacknowledged use of stored config"),
    OOM_CRASH_LAST_TIME("OOM crash last time"),
    CALL_RATING("Call rating");

    private final String mValue;

    SendFeedbackReason(String value)
    {
        mValue = value;
    }

    /**
     * The value the event carries.
     */
    public String getValue$maxanalytics()
    {
        return mValue;
    }
}
