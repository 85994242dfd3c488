// Stand-in for the communicator's insights API: an event with its properties.
package net.java.dalvinix.communicator.service.insights;

import java.util.Map;

public class InsightsEvent
{
    private final String mEventType;

    private final Map<String, String> mProperties;

    public InsightsEvent(String eventType, Map<String, String> properties)
    {
        mEventType = eventType;
        mProperties = properties;
    }

    public String getEventType()
    {
        return mEventType;
    }

    public Map<String, String> getProperties()
    {
        return mProperties;
    }
}
