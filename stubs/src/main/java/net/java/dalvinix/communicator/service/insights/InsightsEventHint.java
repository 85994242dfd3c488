// Stand-in for the communicator's insights API: the names of the events the plug-in logs.
package net.java.dalvinix.communicator.service.insights;

public enum InsightsEventHint
{
    EVENT_CRASH_REPORT
}
