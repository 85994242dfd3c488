// Stand-in for the analytics library's names of the settings whose changes are logged.
package com.metaswitch.maxanalytics.event;

public enum Setting
{
    CALL_RATING_ENABLED("Call rating enabled");

    private final String mValue;

    Setting(String value)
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
