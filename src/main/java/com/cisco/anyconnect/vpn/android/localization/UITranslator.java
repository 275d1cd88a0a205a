package com.cisco.anyconnect.vpn.android.localization;

import android.app.ActivityThread;
import android.content.Context;

import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gives the text shown for a string resource or a message. Works before Initialize and after
 * Invalidate too (services, receivers and widgets call it without acquiring the app's resources):
 * it then reads the resources of the running application.
 */
public class UITranslator {
    private static Context sContext;
    private static final List<ACTranslator.IListener> sListeners = new ArrayList<ACTranslator.IListener>();

    private UITranslator() {}

    public static synchronized void Initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized void Invalidate() {
        sContext = null;
    }

    public static synchronized String getString(int resId) {
        return (null != sContext ? sContext : ActivityThread.currentApplication()).getString(resId);
    }

    /** Messages from the engine and the profile come already in the user's language. */
    public static String getString(String text) {
        return text;
    }

    /** Keeps the listener to be told of translation table changes. */
    public static void RegisterListener(ACTranslator.IListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
    }

    public static void UnregisterListener(ACTranslator.IListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    /** The device locale as the translation tables name it, e.g. "en-us". */
    public static String GetFormattedLocale() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return (locale.getLanguage() + (country.length() > 0 ? "-" + country : "")).toLowerCase(Locale.US);
    }
}
