package com.cisco.anyconnect.vpn.jni;

/**
 * One record of the native log.
 */
public class ACLogEntry {
	public String timestamp;
	public String severity;
	public String message;

	@Override
	public String toString() {
		return timestamp + " " + severity + " " + message;
	}
}
