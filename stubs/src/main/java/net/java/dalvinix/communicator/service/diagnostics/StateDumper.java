// Stand-in for the communicator's diagnostics API: a source of state for error reports.
package net.java.dalvinix.communicator.service.diagnostics;

public interface StateDumper
{
    String getStateDumpName();

    String getState();
}
