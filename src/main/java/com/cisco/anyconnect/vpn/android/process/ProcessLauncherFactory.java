/*
 * Picks a process launcher. A root launcher is returned only when root is requested and root
 * access is detected; every other case gets the default launcher.
 */
package com.cisco.anyconnect.vpn.android.process;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class ProcessLauncherFactory 
{
	private static final String ENTITY_NAME = "ProcessLauncherFactory";
		
	public static ProcessLauncher getInstance(boolean asRoot)
	{
		if(!asRoot)
				return new DefaultProcessLauncher();
		
		if(Prerequisites.haveRootAccess())
			return createRootProcessLauncher();
			
		return new DefaultProcessLauncher();
	}
	
	private static ProcessLauncher createRootProcessLauncher()
	{
		ProcessLauncher pl = null;
		try
		{
			// The class is loaded by name and needs a public no-argument constructor. Any failure
			// is logged and null is returned.
			Class<?> cls = Class.forName("com.cisco.anyconnect.vpn.android.process.RootProcessLauncher");
			pl = (ProcessLauncher) cls.newInstance();
			return pl;
		} 
		catch (Exception e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "createRootProcessLauncher failed", e);
		}		
		
		return pl;
	}
}
