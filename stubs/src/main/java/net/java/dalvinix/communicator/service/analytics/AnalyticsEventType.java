// Stand-in for the communicator's analytics API: the event types the error-report plug-in raises.
package net.java.dalvinix.communicator.service.analytics;

public enum AnalyticsEventType
{
    CALL_RATING,
    CREATE_ERROR_EMAIL_FOLLOW_UP,
    DEADLOCK,
    ERROR_WINDOW_OPEN,
    OOM_LAST_TIME,
    SEND_ERROR_REPORT,
    UI_HANG,
    UI_HANG_RECOVERED,
    UNCAUGHT_EXCEPTION
}
