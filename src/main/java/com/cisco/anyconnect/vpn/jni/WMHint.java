package com.cisco.anyconnect.vpn.jni;

/**
 * Hints to the user interface sent through IVpnApiCB.WMHintCB.
 */
public enum WMHint {
	QUIT
}
