/*
 * Makes the same DNS switch by running ndc netd resolver commands through ProcessUtils.runCmd.
 * Each method returns true only when every command it runs exits with status 0; a launch exception
 * or a non-zero status returns false.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.process.ProcessUtils;

import java.util.List;

public class NativeDnsSetter extends DnsSetter {

	static private final String ENTITY_NAME = "NativeDnsSetter";
	public NativeDnsSetter(Context context) {
		super(context);
	}

	@Override
	public boolean setDns(String nameserverProxyAddr, String searchDomain, List<String> servers) {
		boolean result = false; 
		try {
			String cmd = "ndc netd resolver setifdns " + nameserverProxyAddr + " "
					+ (searchDomain == null ? "\"\"" : searchDomain);
			// An empty server list likewise becomes a single "" argument.
			if (servers.isEmpty())
				cmd += " \"\"";
			for (String server : servers) {
				cmd += " " + server;
			}
			StringBuilder output = new StringBuilder();
			int stat = ProcessUtils.runCmd(cmd, output, true);
			if (stat != 0) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setDns failed: stat=" + stat + " cmd=" + cmd);
			} else {
				// setdefaultif runs only after setifdns succeeded, so the default never moves to
				// an interface whose servers were not set.
				cmd = "ndc netd resolver setdefaultif " + nameserverProxyAddr;
				StringBuilder output1 = new StringBuilder();
				int stat1 = ProcessUtils.runCmd(cmd, output1, true);
				if (stat1 != 0) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setDns failed: stat=" + stat1 + " cmd=" + cmd);
				} else {
					result = true;
				}
			}
		} catch (ProcessUtils.ProcessLaunchException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "exception in setDns", e);
		}
		return result;
	}

	@Override
	public boolean restoreDns(String publicIfName) {
		boolean result = false;
		try {
			// Only the default interface is switched back to publicIfName; nothing clears the
			// servers that setDns gave the VPN interface.
			String cmd = "ndc netd resolver setdefaultif " + publicIfName;
			StringBuilder output = new StringBuilder();
			int stat = ProcessUtils.runCmd(cmd, output, true);
			if (stat != 0) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "setDns failed: stat=" + stat + " cmd=" + cmd);
			} else {
				result = true;
			}
		} catch (ProcessUtils.ProcessLaunchException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "exception in restoreDns", e);
		}
		return result;
	}

}
