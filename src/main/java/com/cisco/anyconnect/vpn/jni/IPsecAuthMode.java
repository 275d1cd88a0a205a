package com.cisco.anyconnect.vpn.jni;

/**
 * Authentication method of an IPsec connection. toString gives the form shown in the editor and
 * used in URIs, e.g. "EAP-GTC" or "IKE-RSA".
 */
public enum IPsecAuthMode {
	USER_AUTH_IKE_EAP_ANYCONNECT("EAP-AnyConnect"),
	USER_AUTH_IKE_EAP_GTC("EAP-GTC"),
	USER_AUTH_IKE_EAP_MD5("EAP-MD5"),
	USER_AUTH_IKE_EAP_MSCHAPv2("EAP-MSCHAPv2"),
	USER_AUTH_IKE_RSA("IKE-RSA");

	private final String mDisplayName;

	private IPsecAuthMode(String displayName) {
		mDisplayName = displayName;
	}

	@Override
	public String toString() {
		return mDisplayName;
	}

	/**
	 * The toString forms of all modes, in declaration order.
	 */
	public static String[] getAvailableStringValues() {
		IPsecAuthMode[] modes = values();
		String[] names = new String[modes.length];
		for (int i = 0; i < modes.length; i++) {
			names[i] = modes[i].toString();
		}
		return names;
	}
}
