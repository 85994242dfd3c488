// Stand-in for the communicator's insights API: the parameters of a crash report event.
package net.java.dalvinix.communicator.service.insights.parameters;

public enum ErrorReportParameterInfo
{
    CRASH_EXCEPTION,
    CRASH_SUMMARY,
    CRASH_STACKTRACE
}
