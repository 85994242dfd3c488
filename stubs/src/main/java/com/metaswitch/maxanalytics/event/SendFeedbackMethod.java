// Stand-in for the analytics library's values of the Method of a send feedback event.
package com.metaswitch.maxanalytics.event;

public enum SendFeedbackMethod
{
    EAS("EAS");

    private final String mValue;

    SendFeedbackMethod(String value)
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
