/*
 * Lists the ways a VPN connection can be set up, and caches the constant names in declaration
 * order for lookup by ordinal.
 */
package com.cisco.anyconnect.vpn.android.service;

public enum ConnectionType {

	// connection types
	Manual,
	Profile_Imported,
	// KNOX Profile
	Profile_Knox_System,
	// KNOX App Tunneling request
	Profile_Knox_AppTunnel;

	private static String[] mTypes = new String[ConnectionType.values().length];
	static {
		int i = 0;
		for (ConnectionType type : ConnectionType.values()) {
			mTypes[i] = type.name();
			++i;
		}
	}

	public static String[] getStringValues() {
		return mTypes;
	}

	public static String getStringValue(int value) {
		// An index past the last constant, for example 4 with these four constants, gives null.
		if (mTypes.length > value) {
			return mTypes[value];
		}
		return null;
	}
}
