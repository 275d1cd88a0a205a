package com.cisco.anyconnect.vpn.android.process;

import java.io.File;
import java.io.IOException;

/**
 * Interface to launch a process, identical to the Runtime's version. See its documentation 
 */

public interface ProcessLauncher 
{	
	/**
	 * Same contract as Runtime.exec(String, String[], File). Null envp and directory mean inherit
	 * from the caller.
	 */
	public Process exec(String prog, String[] envp, File directory) throws IOException;
}
