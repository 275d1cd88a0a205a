package com.cisco.anyconnect.vpn.jni;

/**
 * One tunnel protocol of VPNStats; the one in use has isActive set.
 */
public class ProtocolInfo {
	public boolean isActive;
	public String protocol;
	public String cipher;
	public String compression;
}
