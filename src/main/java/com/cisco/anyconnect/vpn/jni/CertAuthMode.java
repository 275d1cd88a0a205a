package com.cisco.anyconnect.vpn.jni;

/**
 * How the client certificate of a connection is chosen. Kept inside serialized connections.
 */
public enum CertAuthMode {
	Automatic,
	Manual,
	Disabled
}
