package com.cisco.anyconnect.vpn.jni;

/**
 * One VPN host, as read from a profile or built from a connection. Filled field by field, by the
 * native layer or by the caller.
 */
public class HostEntry {
	public String name;
	public String host;
	public String profileName;
	public String userGroup;

	// Hex string of the certificate hash; the empty string when no certificate is chosen.
	public String certHash;
	public String certCommonName;
	public String ikeIdentity;

	public CertAuthMode certificateAuthMode;
	public ConnectProtocolType protocol;
	public IPsecAuthMode IPsecureAuthMode;

	public boolean activateOnImport;
	public boolean isProfileImported;
}
