// Stand-in for the communicator's diagnostics service API, which the error-report plug-in implements.
package net.java.dalvinix.communicator.service.diagnostics;

import java.util.Set;

public interface DiagnosticsService
{
    /**
     * Opens an error report frame for the reason, with the reason's name as the error ID.
     */
    void openErrorReportFrame(ReportReason reason);

    void openErrorReportFrame(ReportReason reason, String errorId);

    void openErrorReportFrame(ReportReason reason, String stackTrace, String errorId);

    /**
     * Adds a source of state that goes into each error report.
     */
    void addStateDumper(StateDumper dumper);

    Set<StateDumper> getDumpers();

    /**
     * The error IDs the user asked never to be shown again, as "[[id1], [id2]]".
     */
    String getUserSuppressedErrors();

    void setUserSuppressedErrors(String errors);

    /**
     * Called when the frame for the error closes.
     */
    void removeActiveError(String errorId);
}
