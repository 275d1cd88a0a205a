package com.cisco.anyconnect.vpn.android.localization;

import android.content.Context;

/**
 * Gives the text shown for a string resource. Only the members the code signature checks reach
 * through Globals and Prerequisites are here: the app's own strings, once Initialize has been
 * given the application.
 */
public class UITranslator {
    private static Context sContext;

    private UITranslator() {}

    public static synchronized void Initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized String getString(int resId) {
        return sContext.getString(resId);
    }
}
