package com.cisco.anyconnect.vpn.jni;

/**
 * Tunnel states reported through IVpnApiCB.StateCB.
 */
public enum VPNState {
	CONNECTED,
	CONNECTING,
	DISCONNECTED,
	DISCONNECTING,
	RECONNECTING,
	PAUSING,
	OPENPAUSED
}
