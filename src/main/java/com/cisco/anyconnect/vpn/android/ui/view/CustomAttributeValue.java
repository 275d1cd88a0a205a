package com.cisco.anyconnect.vpn.android.ui.view;

import android.content.Context;

/**
 * The raw value of a custom layout attribute: a resource reference (aapt writes "@string/name" as
 * "@" and the resource id) or a literal text.
 */
public class CustomAttributeValue {

	private final String mRawValue;

	public CustomAttributeValue(String rawAttrValue) {
		mRawValue = rawAttrValue;
	}

	public CharSequence getStringValue(Context context) {
		if (mRawValue.startsWith("@")) {
			try {
				return context.getString(Integer.parseInt(mRawValue.substring(1)));
			} catch (NumberFormatException e) {
				// not a resource id: the text itself
			}
		}
		return mRawValue;
	}
}
