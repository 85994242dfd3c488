// Stand-in for the analytics library's values of the Submitted of a follow-up email event.
package com.metaswitch.maxanalytics.event;

public enum SendFollowupEmail
{
    YES("Yes"),
    NO("No"),
    NOT_ASKED("Not asked");

    private final String mValue;

    SendFollowupEmail(String value)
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
