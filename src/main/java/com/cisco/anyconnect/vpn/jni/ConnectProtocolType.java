package com.cisco.anyconnect.vpn.jni;

/**
 * Tunnel protocol of a connection.
 */
public enum ConnectProtocolType {
	Ssl,
	Ipsec
}
