package com.cisco.anyconnect.vpn.jni;

/**
 * Modes the client can be asked about through IVpnApi.IsOperatingMode.
 */
public enum OperatingMode {
	FIPS,
	TrustedNetworkDetection,
	OnTrustedNetwork
}
