// Stand-in for the communicator's analytics service API (the host's service registry hands it in).
package net.java.dalvinix.communicator.service.analytics;

public interface AnalyticsService
{
    /**
     * Records an event with its parameters, given as name, value, name, value...
     */
    void onEvent(AnalyticsEventType eventType, String... nameValuePairs);

    /**
     * Sends the events gathered so far now instead of with the next batch.
     */
    void dumpImmediately(boolean onShutdown);
}
