/*
 * Base for alerts described by title and description string resource ids and an optional
 * preference key. show runs the subclass's onShow unless a user preference stored under that key
 * is true, which lets the user suppress the alert.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.Globals;

public abstract class VpnAlert {
	/**
	 * The 'key' is the key to the preference used to suppress this alert
	 * Get the key from this.getPreferenceKey()
	 */
	protected final int mTitle;
	protected final int mDescription;
	protected final String mPrefKey;

	public VpnAlert(int title, int desc, String prefKey) {
		mTitle = title;
		mDescription = desc;
		mPrefKey = prefKey;
	}

	public String getPreferenceKey() {
		return mPrefKey;
	}

	public int getTitle() {
		return mTitle;
	}

	public int getDescription() {
		return mDescription;
	}

	abstract public void onShow(Context context);

	public void show(Context context) {
		// A null key means the alert is never suppressed; otherwise it shows only while the stored
		// preference is false.
		if (mPrefKey == null || Globals.GetUserPreference(context, mPrefKey) == false) {
			onShow(context);
		}
	}

	@Override
	public String toString() {
		// Translates the title resource for a readable log form.
		return "Alert: " + UITranslator.getString(mTitle);
	}
}
