// Stand-in for the communicator's insights service API.
package net.java.dalvinix.communicator.service.insights;

import java.util.Map;

public interface InsightsService
{
    void logEvent(InsightsEvent event);

    void logEvent(String eventName, Map<String, Object> parameters);
}
