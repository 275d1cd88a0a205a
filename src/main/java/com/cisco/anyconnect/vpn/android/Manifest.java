package com.cisco.anyconnect.vpn.android;

/**
 * Class for holding the set of permissions protecting pieces of
 * "internal" functionality.
 */
// CHECKSTYLE:OFF
public final class Manifest {
	
	/**
	 * Permission name string, kept as a constant for checks and declarations.
	 */
	public static final class permission { 
		/** Permission to access protected part(s) of internal VPN APIs */
		public static final String INTERNAL_VPN_STATE = "com.cisco.anyconnect.vpn.android.permission.INTERNAL_VPN_STATE";
	}
}
// CHECKSTYLE:ON
