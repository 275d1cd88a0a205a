/*
 * Launches an external binary on its own thread and supervises it, optionally restarting it each
 * time it exits. StartProcess starts the thread and waits up to 10 seconds on mOpResult for run to
 * post whether the first launch worked. RequestKillProcess sets a shutdown flag, interrupts the
 * thread and joins it. run first clears leftover instances named in the kill list through the
 * shared ProcessKiller and marks the binary executable. It then loops: it launches the command
 * with a merged environment, waits for it to exit and tells the callback about starts, stops and
 * restarts. The loop ends after 25 consecutive runs that each last under 5 seconds.
 */
package com.cisco.android.nchs.process;

import com.cisco.android.nchs.io.FileUtils;
import com.cisco.anyconnect.vpn.android.process.ProcessLauncherFactory;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessMonitorThread extends Thread {
    private static final String ENTITY_NAME = "ProcessMonitorThread";

    private final static int PROCESS_FORCE_KILL_DELAY_MILLISECONDS = 1500;
    private final static int PROCESS_START_TIMEOUT_MILLISECONDS = 10000;
    /**
     * A run shorter than this counts as a rapid restart.
     */
    private static final long START_SPAM_THRESHOLD_MS = 5000;
    /**
     * After this many rapid restarts in a row, run stops relaunching.
     */
    private static final int MAX_CONSECUTIVE_START_SPAM_ATTEMPTS = 25;

    private String mBinPath;
    private String mArgs;
    private String[] mEnv;
    /**
     * Incremented for each run under START_SPAM_THRESHOLD_MS and reset to 0 by any longer run.
     */
    private int mConsecutiveStartSpamAttempt;
    private IProcessMonitorCB mCallback;
    private Process mProcess;
    private ProcessKiller mProcessKiller;

    /**
     * Serves as both the lock and the mailbox: run adds a Boolean launch result, and StartProcess
     * waits on it and removes the result.
     */
    private final LinkedList<Object> mOpResult = new LinkedList<Object>();
    private List<String> mProcessKillNameList;
    private File mWorkingDirectory;
    private boolean mStartAsRoot;
    private boolean mRestartOnCrash;
    private boolean mShutdownRequested;
    private final Object mShutdownLock = new Object();

    public ProcessMonitorThread(IProcessMonitorCB cb, String binPath, String args, List<String> env, List<String> processKillNameList,
                                File workingDirectory, boolean startAsRoot, boolean restartOnCrash, ProcessKiller processKiller) {
        mBinPath = binPath;
        mArgs = args;
        // env is not part of the null check below, so a null list fails here with
        // NullPointerException.
        mEnv = env.toArray(new String[0]);
        mProcessKillNameList = processKillNameList;
        mConsecutiveStartSpamAttempt = 0;
        mCallback = cb;
        mWorkingDirectory = workingDirectory;
        mStartAsRoot = startAsRoot;
        mRestartOnCrash = restartOnCrash;
        mProcessKiller = processKiller;

        // args may be null; toString and run then use the binary path alone.
        if ((mBinPath == null) || (mCallback == null) || (mWorkingDirectory == null) || (processKiller == null) || (processKillNameList == null)) {
            throw new IllegalArgumentException("binPath, cb, and workingDirectory cannot not be null");
        }
    }

    /**
     * Only affects kills and launches that happen after the call, including restarts inside run.
     */
    public synchronized void setStartAsRoot(boolean startAsRoot) {
        mStartAsRoot = startAsRoot;
    }

    private boolean killAllProcesses(boolean waitAndForceKill) {
        boolean opSuccess = true;
        boolean killSuccess = false;
        // An empty kill list leaves killSuccess false, so the method returns false. For names [a,
        // b] where only b fails, it also returns false.
        for (String name: mProcessKillNameList) {
            boolean ret = killExistingProcess(name, waitAndForceKill);
            if (!ret) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Failed to kill existing instance of " + name);
                opSuccess = false;
            } else
                killSuccess = true;
        }

        // Succeeds only if every kill succeeded and at least one process was killed
        return opSuccess && killSuccess;
    }

    /**
     * Kills existing process(es) by binary name, optionally waiting and then
     * force killing any that remain.
     */
    private boolean killExistingProcess(String binName, boolean waitAndForceKill) {
        boolean success = false;
        // The killer is reused across calls, and a previous call may have left force on (see the
        // forced retry below), so options are cleared first.
        mProcessKiller.resetOptions();

        // Kill the process gently
        mProcessKiller.setUseForce(false);

        // If necessary, kill with root
        mProcessKiller.setUseRoot(mStartAsRoot);

        // Used only for the file name in the forced-kill log message.
        File binFile = new File(mBinPath);

        // - First, try to kill the process.
        // - If success is good, leave
        // - If waitAndForceKill is set,
        // -     Sleep for a bit
        // -     force kill it.
        boolean ret = mProcessKiller.killProcesses(binName);
        if (ret) {
            if (!waitAndForceKill) {
                success = true;
            } else {
                // Give the process time to terminate
                try {
                    // An interruption during this pause is ignored and the forced kill still runs.
                    Thread.sleep(PROCESS_FORCE_KILL_DELAY_MILLISECONDS);
                } catch (InterruptedException e) {

                }

                mProcessKiller.setUseForce(true);

                ret = mProcessKiller.killProcesses(binName);
                if (ret)
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Forcefully killed existing instances of " + binFile.getName() + " because they did not terminate in time.");
                // Once the gentle kill succeeded, the result is true whatever the forced attempt
                // returns; that return value only decides whether a log line is written.
                success = true;
            }
        }
        return success;
    }

    /**
     * A null result adds nothing but still wakes the waiting StartProcess.
     */
    private void setOpResult(Object result) {
        synchronized (mOpResult) {
            if (result != null)
                mOpResult.add(result);
            mOpResult.notify();
        }
    }

    /**
     * Caller-supplied entries come first and take precedence, and a system variable is added only
     * if no supplied entry starts with "NAME=". For supplied ["PATH=/x"] and system PATH and HOME,
     * the result is ["PATH=/x", "HOME=…"].
     */
    private String[] getEnv() {
        List<String> tempList = new ArrayList<String>();
        for(String env : mEnv)
            tempList.add(env);

        // get the environment variables
        Map<String, String> envMap = System.getenv();

        // loop through environment variables and append any that were not specified, if found
        for (String envItem : envMap.keySet()) {
            // determine if the item already exists
            String itemName = envItem + "=";
            boolean exists = false;
            for (String env : mEnv) {
                if (env.startsWith(itemName)) {
                    exists = true;
                    break;
                }
            }

            // append item to list if it did not exist in user-supplied list
            if (!exists) {
              tempList.add(itemName + envMap.get(envItem));
            }
        }

        // convert to String[]
        return tempList.toArray(new String[0]);
    }

    public String toString() {
        return (mArgs != null) ? mBinPath + " " + mArgs : mBinPath;
    }

    /**
     * start() is called while mOpResult is held, and wait releases it, so run's setOpResult cannot
     * notify before this thread is waiting. A thread can be started only once, so calling this
     * after the thread has finished throws IllegalThreadStateException, which the generic catch
     * turns into false. If the wait times out with nothing posted, the result is false.
     */
    synchronized public boolean StartProcess() {
        boolean success = false;
        synchronized (mOpResult) {
            if (this.isAlive()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "StartProcess invoked when ProcessMonitorThread is already active for " + mBinPath);
                success = true;
            } else {
                try {
                    this.start();
                    mOpResult.wait(PROCESS_START_TIMEOUT_MILLISECONDS);
                } catch (InterruptedException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected InterruptedException in StartProcess", e);
                    return success;
                } catch (Exception e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected Exception in StartProcess", e);
                    return success;
                }

                if (mOpResult.isEmpty()) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No result from starting process");
                } else {
                    success = ((Boolean) mOpResult.removeLast()).booleanValue();
                }
            }
            return success;
        }
    }

    /**
     * Returns true straight away when the thread is not running. The flag is set before interrupt
     * so the loop exits even if the interrupt misses waitFor. When it does hit waitFor, run's
     * InterruptedException branch kills the process and reports the stop. join then blocks until
     * run returns.
     */
    synchronized public boolean RequestKillProcess() {
        boolean success = true;
        if (this.isAlive()) {
            synchronized (mShutdownLock) {
                mShutdownRequested = true;
            }
            try {
                this.interrupt();
                this.join();
            } catch (InterruptedException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected InterruptionException in RequestKillProcess", e);
                success = false;
            } catch (Exception e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected Exception in RequestKillProcess", e);
                success = false;
            }
        }

        return success;
    }

    public void run() {

        // Kill any leftover instances before starting
        if (mProcessKillNameList.size() > 0)
            killAllProcesses(true);

        // Absolute paths are used as given; a relative "bin/x" with working directory "/w" becomes
        // "/w/bin/x".
        File binaryFile;
        if (mBinPath.startsWith(File.separator))
            binaryFile = new File(mBinPath);
        else
            binaryFile = new File(mWorkingDirectory.getAbsolutePath() + File.separator + mBinPath);

        // Make sure file is executable.
        try {
            // A failure to set the executable bit is only logged and the launch is still tried. An
            // interruption returns before any result is posted, so StartProcess times out and
            // returns false.
            FileUtils.SetExecutable(binaryFile.getAbsolutePath(), true);
        } catch (IOException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to set executable: " + binaryFile.getAbsolutePath(), e);
        } catch (InterruptedException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Process launch interrupted before starting.");
            return;
        }

        // Start the process in its working directory and restart it until shutdown
        // is requested, restarting is declined or it keeps exiting right away
        boolean first = true;
        while(!isShutdownRequested()) {
            // The counter rises by one per loop, so it reaches this value exactly.
            if (MAX_CONSECUTIVE_START_SPAM_ATTEMPTS == mConsecutiveStartSpamAttempt) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "max start attempts reached for process " + mProcess);
                break;
            }
            // Taken before exec, so the measured run time includes the launch itself.
            long startTime = System.currentTimeMillis();
            try {
                String cmdLine = binaryFile.getAbsolutePath() + ((mArgs != null) ? " " + mArgs : "");
                mProcess = ProcessLauncherFactory.getInstance(mStartAsRoot).exec(cmdLine, getEnv(), mWorkingDirectory);
            } catch (IOException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException", e);
                mProcess = null;
            }

            // Only the first launch's outcome is reported to StartProcess; a later failed launch
            // just ends the loop.
            if (first) {
                first = false;
                setOpResult(mProcess != null);
            }

            // A failed launch ends monitoring without calling OnProcessStopped.
            if (mProcess == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to start process " + mBinPath);
                break;
            } else {
                mCallback.OnProcessStarted(this);
            }
            try {
                // Blocks until the process exits; the interrupt sent by RequestKillProcess arrives
                // here as InterruptedException.
                mProcess.waitFor();
                // Without restart-on-crash, the first exit ends monitoring and the callback is
                // never asked about restarting.
                if (!mRestartOnCrash) {
                    mCallback.OnProcessStopped(this);
                    mProcess.destroy();
                    mProcess = null;
                    break;
                }

                boolean restart = mCallback.OnProcessRestarting(this);

                if (!restart) {
                    mCallback.OnProcessStopped(this);
                    mProcess.destroy();
                    mProcess = null;
                    break;
                }

                // On the restart path, the old process is destroyed before the next loop
                // relaunches it.
                mProcess.destroy();

                // A run that exits after 2000 ms adds one to the count, while one that exits after
                // 6000 ms resets it to 0.
                if (System.currentTimeMillis() - startTime < START_SPAM_THRESHOLD_MS) {
                    mConsecutiveStartSpamAttempt++;
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                            "consecutive start attempt: " + mConsecutiveStartSpamAttempt);
                } else
                    mConsecutiveStartSpamAttempt = 0;

            } catch (InterruptedException e) {
                // mProcess is non-null here because waitFor is only reached after a successful
                // launch. The kill list is used without the force delay; if it reports failure
                // (which includes an empty list), the process is destroyed directly.
                boolean ret = killAllProcesses(false);
                if (!ret)
                    mProcess.destroy();
                mProcess = null;
                mCallback.OnProcessStopped(this);
                break;
            }
        }
    }

    /**
     * Read under the same lock RequestKillProcess writes under, so the loop sees the flag.
     */
    private boolean isShutdownRequested() {
        synchronized (mShutdownLock) {
            return mShutdownRequested;
        }
    }
}
