/*
 * Displays the alert by starting an activity through an implicit intent action, passing the
 * translated title and message plus the preference key so the receiving screen can store a
 * suppress choice.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;

public class VpnAlertPopup extends VpnAlert {
	public VpnAlertPopup(int title, int desc, String prefKey) {
		super(title, desc, prefKey);
	}

	@Override
	public void onShow(Context context) {
		Intent popupIntent = new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT");
		popupIntent.putExtra("title", UITranslator.getString(mTitle));
		popupIntent.putExtra("message", UITranslator.getString(mDescription));
		popupIntent.putExtra("preference_key", mPrefKey);
		// NEW_TASK is needed because the context may not be an Activity, and Android requires it
		// when starting an activity from such a context; NO_ANIMATION skips the transition.
		popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		context.startActivity(popupIntent);
	}
}
