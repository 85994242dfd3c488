// Stand-in for the analytics library's values of the Submitted of a send feedback event.
package com.metaswitch.maxanalytics.event;

public enum SendFeedbackSubmitted
{
    YES("Yes"),
    NO("No");

    private final String mValue;

    SendFeedbackSubmitted(String value)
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
