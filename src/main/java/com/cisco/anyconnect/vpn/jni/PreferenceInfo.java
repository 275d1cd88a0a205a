package com.cisco.anyconnect.vpn.jni;

/**
 * The user-controllable preferences of the client, filled by the native layer.
 */
public class PreferenceInfo {
	public Preference[] prefs;
}
