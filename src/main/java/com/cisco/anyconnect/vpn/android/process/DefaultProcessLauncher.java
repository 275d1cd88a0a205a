package com.cisco.anyconnect.vpn.android.process;

import java.io.File;
import java.io.IOException;

/**
 * Default implementation of {@link ProcessLauncher}. Use this if root is irrelevant.
 */

public class DefaultProcessLauncher implements ProcessLauncher
{
	private static final String ENTITY_NAME = "DefaultProcessLauncher";
	
	@Override
	public Process exec(String prog, String[] env, File workingDir) throws IOException
	{
		// Runtime splits prog on whitespace. A null env inherits the current environment, and a
		// null dir uses the current working directory.
		return Runtime.getRuntime().exec(prog, env, workingDir);
	}

}
