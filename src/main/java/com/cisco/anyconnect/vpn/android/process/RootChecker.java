package com.cisco.anyconnect.vpn.android.process;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Class that handles determining if the device is rooted or not.
 */

public class RootChecker
{
	private static final String ENTITY_NAME = "RootChecker";
	
	/**
	 * Sentinel for "not checked yet". After the first check this holds a timestamp, and it is only
	 * compared against the sentinel.
	 */
	private static final long NO_SU_CHECK_YET = -1;
    private static final Object suCheckLock= new Object();
    
	private static long lastSuCheckTimeMillis = NO_SU_CHECK_YET;
	private static boolean lastSuCheckResult = false;

    /**
     * Returns true if root access is available on this device. The check is
     * only performed the first time; later calls return the cached result.
     * @return true if root access is available, else false.
     */
    public static boolean haveRootAccess()
    {
    	// The lock ensures that su is probed at most once. Concurrent callers wait for the first
    	// check to finish.
    	synchronized (suCheckLock)
    	{
    		// is this the first time we are checking?
    		if (lastSuCheckTimeMillis == NO_SU_CHECK_YET)
            {
		        boolean haveRootAccess = false;
		        
		        // Only these two directories are searched. An su binary anywhere else is not
		        // found.
		        final String locations[] = {"/system/bin/", "/system/xbin/"};
		    // check these locations for the 'su' command.
		    for (String pathToBinary : locations) 
		    {
		        String pathToSu = pathToBinary+"su";
		        if (new File(pathToSu).exists())
		        {
		        	try
		        	{
		        		Process suProcess = Runtime.getRuntime().exec(pathToSu);
		
		        		// be sure the process is not null.
		        		if (suProcess == null)
		        		{
		        			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,"Launching su failed");
		        		}
		        		else
		        		{
		        			PrintStream stdinToSuProcess = new PrintStream(suProcess.getOutputStream());
		        			// Runs "id" in the su shell. readLine below blocks, while holding the
		        			// lock, until su prints a line or exits.
		        			stdinToSuProcess.println("id");
		        			stdinToSuProcess.flush();
			
		        			int BUFFER_SIZE = 1024;
		        			BufferedReader mBuffer = new BufferedReader(new InputStreamReader(suProcess.getInputStream()), BUFFER_SIZE);
		        			String output = mBuffer.readLine();

		        			// it is critical to close the process right away
		        			// to avoid leaking it
		        			suProcess.destroy();

		        			// Root output such as "uid=0(root) gid=0(root)" matches the pattern
		        			// below. "uid=10123(...)" does not, because 0 must follow the "="
		        			// directly.
		        			if (output == null)
		        			{
		        				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,"Failed to execute id in su process.");
		        			}
		        			else
		        			{
		        				/**
		        				 * For the su process we look for:
		        				 * "uid=0" meaning running with the root UID.
		        				 */
		        				if (output.matches(".*uid\\s*=\\s*0.*"))
		        				{
		        					haveRootAccess = true;
		        					AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,"Have root access.");
		        					break;
		        				}
		        				else
		        				{
		        					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,"output of 'id': " + output);
		        					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,pathToSu + "exists, but cannot gain root privs");
		        				}
		        			}
		        		}
		        	}
		        	catch (IOException e)
		        	{
		        		// su threw an exception meaning we do
		        		// not have su in this location or it
		        		// not allowed to execute.
		        		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,"IOException thrown");
		        	}
		        }
		        // case where the su binary does not exists
		        // on this device.
		    }
		    // The result is cached even when it is false or came from an IOException. It is never
		    // checked again for the life of the process.
		    lastSuCheckResult = haveRootAccess;
	        lastSuCheckTimeMillis = System.currentTimeMillis();
	        return haveRootAccess;
    		}
    		return lastSuCheckResult;
    	}
    }
}
