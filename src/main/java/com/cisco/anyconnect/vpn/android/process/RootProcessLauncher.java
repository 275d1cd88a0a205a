package com.cisco.anyconnect.vpn.android.process;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Class that verifies the device is indeed rooted, and launches processes as
 * root
 */
public class RootProcessLauncher implements ProcessLauncher {

	private static final String ENTITY_NAME = "RootProcessLauncher";

	/**
	 * Launches an 'su' process if root access is available on this device.
	 * 
	 * @return the su process, or null if it could not be launched.
	 */
	private Process getRootEnabledProcess() {
		if (Prerequisites.haveRootAccess()) {
			Process suProcess = null;
			
			final String locations[] = { "/system/bin/", "/system/xbin/" };
			// check these locations for the 'su' command.
			for (String pathToBinary : locations) {
				String pathToSu = pathToBinary + "su";
				if (new File(pathToSu).exists()) {
					try {
						suProcess = Runtime.getRuntime().exec(pathToSu);
						// be sure the process is not null.
						if (suProcess == null) {
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
									ENTITY_NAME, "Launching su failed");
						}
					} catch (IOException e) {
						// su threw an exception meaning we do
						// not have su in this location or it
						// not allowed to execute.
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
								ENTITY_NAME,
								"IOException thrown when trying to get root process",
								e);
					}
					// The search stops at the first su that exists, even if launching it failed.
					// The second location is then not tried.
					break; // don't check anything else if su exists
				}
			}

			return suProcess;
		} 
		else {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"System does not have root privs, cannot get root process");
			return null;
		}
	}

	@Override
	public Process exec(String prog, String[] envp, File directory)
			throws IOException {
		Process p = getRootEnabledProcess();
		if (p == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Could not execute process as root");
			return null;
		}

		// Commands are written to su's stdin in order: exports, cd, then prog as a shell line.
		// Closing stdin ends the input, so su exits after prog.
		DataOutputStream os = new DataOutputStream(p.getOutputStream());

		try
		{
			if(envp != null){
				for(String e : envp)
					os.writeBytes("export " + e + "\n");
			}

			if(directory != null)
				os.writeBytes("cd " + directory.getAbsolutePath() + "\n");

			os.writeBytes(prog + "\n");
			os.flush();
			os.close();
		}
		catch(IOException e)
		{
			try { os.close(); } catch(IOException ignored) {}
			p.destroy();
			throw e;
		}

		// Will only throw exception if process is still running.
		// By catch it we know exec was successful.
		try
		{
			// This is checked immediately. Usually su is still running, exitValue throws, and p is
			// returned. Null is returned only if su has already exited with a nonzero code.
			int exitVal = p.exitValue();
			if(exitVal != 0)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "exit value was an error code");
				p = null;
			}
		}
		catch(IllegalThreadStateException e){}

		return p;
	}
}
