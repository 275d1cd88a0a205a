package com.cisco.android.nchs.process;

/**
 * Every callback runs on the monitor thread, not on the thread that called StartProcess or
 * RequestKillProcess.
 */
public interface IProcessMonitorCB {
    void OnProcessStarted(ProcessMonitorThread processMonitor);
    void OnProcessStopped(ProcessMonitorThread processMonitor);
    /**
     * Called when the process has exited and may be restarted.
     * @return true if it should restart and false if not.
     */
    boolean OnProcessRestarting(ProcessMonitorThread processMonitor);
}
