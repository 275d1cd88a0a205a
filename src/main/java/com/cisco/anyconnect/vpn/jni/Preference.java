package com.cisco.anyconnect.vpn.jni;

/**
 * One preference. Its value is held in promptEntry.value ("true" or "false" for a check box).
 */
public class Preference {
	public static enum PreferenceId {
		AutomaticVPNPolicy
	}

	public PreferenceId id;
	public PromptEntry promptEntry;
}
