// Stand-in for the analytics library's names of the pages on which settings change.
package com.metaswitch.maxanalytics.event;

public enum PageName
{
    CALL_RATING("Call rating");

    private final String mValue;

    PageName(String value)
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
