/*
 * Kills processes by name by running a BusyBox killall command, but only after the BusyBox binary
 * passes a FileVerifier check against its own file signature. killProcesses hands off to
 * killProcessesWithBusybox, which builds one command string from the stored path and killall
 * arguments. It launches that string through ProcessLauncherFactory, as root when the inherited
 * root option is set, and reports what waitForProcessToFinish returns.
 */
package com.cisco.android.nchs.process;

import com.cisco.anyconnect.vpn.android.crypto.FileVerifier;
import com.cisco.anyconnect.vpn.android.process.ProcessLauncherFactory;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class BusyBoxProcessKiller extends ProcessKiller {

    private static final String ENTITY_NAME = "BusyBoxProcessKiller";

    private String mBusyBoxPath;

    public BusyBoxProcessKiller(String busyBoxPath) {
        // Rejecting null here means the command built later always starts with a real path.
        if (busyBoxPath == null) {
            throw new IllegalArgumentException("Path to BusyBox was not provided.");
        }
        mBusyBoxPath = busyBoxPath;
    }

    /**
     * Kills all processes matching the name passed in.
     *
     * @param processName The name of the process to be killed.
     * @return Boolean indicating if the operation was successful.
     */
    @Override
    public boolean killProcesses(String processName) {
        // execute
        return killProcessesWithBusybox(processName);
    }

    private String getKillallArgs(String processName) {
        // With force on, "app" becomes "-9 app"; with force off it becomes " app", giving "killall
        // app" with two spaces.
        String killall = mUseForce ? "-9 " : " ";
        killall += processName;
        return killall;
    }

    private String getBusyboxKillArgs(String processName) {
        return "killall " + getKillallArgs(processName);
    }

    private boolean killProcessesWithBusybox (String processName) {
        boolean success = false;

        try {
            // The binary is verified again on every kill call, before anything is executed.
            boolean verified = new FileVerifier.Builder(mBusyBoxPath)
                                               .setCatalog(FileVerifier.getFileSignature(mBusyBoxPath))
                                               .build()
                                               .verify();
            if (!verified) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not verify signature of busybox");
            } else {
                // build command
                String cmdArgs = mBusyBoxPath + " " + getBusyboxKillArgs(processName);

                // execute command
                Process process = ProcessLauncherFactory.getInstance(mUseRoot).exec(cmdArgs, null, null);

                // ensure process completes successfully
                success = waitForProcessToFinish(process);
            }

        } catch (Exception e) {
            // Any failure, whether verification, launch or wait, leaves success false rather than
            // propagating.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "killProcessesWithBusybox failed");
        }
        return success;
    }
}
