package com.cisco.anyconnect.vpn.jni;

/**
 * One route of VPNStats.
 */
public class RouteInfo {
	public String network;
	public String subnet;
}
