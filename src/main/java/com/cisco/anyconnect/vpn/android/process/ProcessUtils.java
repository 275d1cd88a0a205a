package com.cisco.anyconnect.vpn.android.process;

import android.content.Context;

import com.cisco.android.nchs.io.FileUtils;
import com.cisco.anyconnect.vpn.android.crypto.FileVerifier;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Static API for Process activities.
 */
public final class ProcessUtils {
	/**
	 * Generic exception types.
	 */
	public static class ProcessLaunchException extends Exception {
		private static final long serialVersionUID = 1L;

		public ProcessLaunchException(String message) {
			super(message);
		}

		public ProcessLaunchException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	// Utility classes should not be instantiated.
	private ProcessUtils() {
		// Throws even if the constructor is reached through reflection.
		throw new IllegalAccessError(ENTITY_NAME + " cannot be instantiated");
	}

	// The size of the newly created file buffer reader.
	private static final int BUFFER_SIZE = 4096;

	private static final String ENTITY_NAME = "ProcessUtils";

	/**
	 * See {@link ProcessUtils#runCmd(String, StringBuilder, boolean)}. This is
	 * an overload to pass UNROOTED in the execution.
	 */
	public static int runCmd(String cmd, StringBuilder output)
			throws ProcessLaunchException {
		return runCmd(cmd, output, false);
	}

	/**
	 * Shorthand for running a command in a process and capture it's output.
	 * 
	 * @param cmd
	 *            The command to run. This can't be null.
	 * 
	 * @param output
	 *            A modifiable string buffer where data read from the process
	 *            output stream is appended. This cannot be null.
	 * @param asRoot
	 *            true if running the cmd as ROOT
	 * 
	 * @return the result of the process execution.
	 * 
	 * @throws ProcessLaunchException
	 *             in case of any error happening during execution.
	 */
	public static int runCmd(String cmd, StringBuilder output, boolean asRoot)
			throws ProcessLaunchException {
		if ((cmd == null) || (output == null)) {
			throw new IllegalArgumentException("unexpected null input");
		}

		// Approve the commands before starting.
		verifySignature(cmd);

		BufferedReader myBuffer = null;
		Process p = null;

		try {
			// The root launcher can return null, or the factory can yield null. The resulting
			// NullPointerException is caught below and wrapped as ProcessLaunchException.
			p = ProcessLauncherFactory.getInstance(asRoot).exec(cmd,
					null, null);

			myBuffer = new BufferedReader(new InputStreamReader(
					p.getInputStream()), BUFFER_SIZE);
			String line;
			// Reads stdout until EOF, so this blocks until the process closes it. stderr is not
			// read. Every line gets a trailing "\n", e.g. output "a" and "b" becomes "a\nb\n".
			do {
				line = myBuffer.readLine();
				if (line != null) {
					output.append(line);
					output.append("\n");
				}
			} while (line != null);

			return p.waitFor();
		} catch (Exception e) {
			throw new ProcessLaunchException("failed to launch" + cmd, e);
		} finally {
			if (myBuffer != null) {
				try {
					myBuffer.close();
				} catch (Exception e) {
				}
			}

			if (p != null) {
				p.destroy();
			}
		}
	}

	/**
	 * See {@link ProcessUtils#runCmd(String, File, boolean)}. This is an
	 * overload to pass UNROOTED in the execution.
	 */
	public static int runCmd(String cmd, File outFile)
			throws ProcessLaunchException {
		return runCmd(cmd, outFile, false);
	}

	/**
	 * Shorthand for running a command in a process and capture it's output.
	 * 
	 * @param cmd
	 *            the command to run. This can't be null.
	 * 
	 * @param outFile
	 *            the file where data read from the process output stream is
	 *            written. This cannot be null.
	 * 
	 * @param asRoot
	 *            true if running the cmd as ROOT
	 * 
	 * @return the result of the process execution.
	 * 
	 * @throws ProcessLaunchException
	 *             in case of any error happening during execution.
	 */
	public static int runCmd(String cmd, File outFile, boolean asRoot)
			throws ProcessLaunchException {
		if ((cmd == null) || (outFile == null)) {
			throw new IllegalArgumentException("unexpected null input");
		}

		// Approve the commands before starting.
		verifySignature(cmd);

		OutputStream out = null;
		Process p = null;

		try {
			// This has the same null case as the StringBuilder variant, which also ends up as
			// ProcessLaunchException.
			p = ProcessLauncherFactory.getInstance(asRoot).exec(cmd, null, null);

			// The output file is created or truncated only after the process has started.
			out = new FileOutputStream(outFile);
			FileUtils.CopyStreams(p.getInputStream(), out);

			return p.waitFor();
		} catch (Exception e) {
			throw new ProcessLaunchException("failed to launch" + cmd, e);
		} finally {
			// Close the destination if any was provided.
			if (out != null) {
				// Flush and close errors are swallowed so they cannot replace the returned exit
				// code or the launch exception.
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
				}
			}

			// Destroy the process
			if (p != null) {
				// After waitFor has returned this has no further effect. On a failure it stops a
				// process that is still running.
				p.destroy();
			}
		}
	}

	/**
	 * Used to filter out any third party executable, if signed.
	 * 
	 * @param cmd
	 *            the command line received.
	 * 
	 * @throws ProcessLaunchException
	 *             thrown if the executable fails the verification or any other
	 *             type of error occurs during verification.
	 */
	private static void verifySignature(String cmd)
			throws ProcessLaunchException {
		// Isolate the executable- it's the first token as passed in.
		String exe = cmd.split(" ")[0];
		try {
			// Executables without a signature pass unchecked. Only signed ones must verify. exe is
			// the first space-separated token of cmd.
			if (FileVerifier.isFileSigned(exe)) {
				FileVerifier fv = new FileVerifier.Builder(exe)
						.setCatalog(FileVerifier.getFileSignature(exe)).build();
				if (!fv.verify()) {
					throw new ProcessLaunchException("Failed the integrity of: "
							+ exe);
				}
			}
		} catch (FileVerifier.FileVerifierException e) {
			throw new ProcessLaunchException("Failed the integrity of: " + exe,
					e);
		}
	}

	/**
	 * Kills the given process as root through busybox.
	 */
	public static void KillPid(Context context, int processId) {
		// The kill runs as root through busybox when root is available. Failures are only logged
		// and are never reported to the caller.
		String cmd = Globals.GetBusyBoxCmd(context, "kill " + processId);
		StringBuilder output = new StringBuilder();
		int val = 0;
		try {
			val = runCmd(cmd, output, true);
			if (val != 0) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"Cmd: " + cmd + " failed with ouput: " + output
								+ " and ret code: " + val);
			}
		} catch (ProcessLaunchException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Exception on running cmd: " + cmd, e);
		}
	}
}
