package com.cisco.android.nchs.process;

/**
 * Ends processes by name. The options hold for the next kills until reset.
 */
public abstract class ProcessKiller {

    /** Kill with SIGKILL rather than SIGTERM. */
    protected boolean mUseForce;

    /** Run the kill as root. */
    protected boolean mUseRoot;

    public void resetOptions() {
        mUseForce = false;
        mUseRoot = false;
    }

    public void setUseForce(boolean useForce) {
        mUseForce = useForce;
    }

    public void setUseRoot(boolean useRoot) {
        mUseRoot = useRoot;
    }

    /**
     * Kills all processes with the given name.
     * @return whether the kill succeeded
     */
    public abstract boolean killProcesses(String processName);

    /**
     * Waits for the kill command to end.
     * @return true if it exited with 0
     */
    protected boolean waitForProcessToFinish(Process process) throws InterruptedException {
        return 0 == process.waitFor();
    }
}
