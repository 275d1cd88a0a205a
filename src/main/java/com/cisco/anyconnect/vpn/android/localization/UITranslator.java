package com.cisco.anyconnect.vpn.android.localization;

import android.app.ActivityThread;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives the text shown for a string resource or a message. Works before Initialize and after
 * Invalidate too (services, receivers and widgets call it without acquiring the app's resources):
 * it then reads the resources of the running application.
 * A resource's text goes through the native translation table in use (the imported package of the
 * device's locale, else the default). The registered listeners are told when that table changes
 * and when the device locale changes.
 */
public class UITranslator {
    private static Context sContext;
    private static Locale sLocale;
    private static Context sWatched;
    private static final List<ACTranslator.IListener> sListeners = new CopyOnWriteArrayList<ACTranslator.IListener>();
    private static final ACTranslator.IListener sTableListener = new ACTranslator.IListener() {
        @Override
        public void OnTranslationTableChanged() {
            tellListeners();
        }
    };

    private UITranslator() {}

    public static synchronized void Initialize(Context context) {
        sContext = context.getApplicationContext();
        sLocale = currentLocale(sContext);
        ACTranslator.SetListener(sTableListener);
        if (sWatched != sContext) {
            sWatched = sContext;
            sContext.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    OnLocaleChanged(newConfig.locale);
                }

                @Override
                public void onLowMemory() {}
            });
        }
    }

    public static synchronized void Invalidate() {
        sContext = null;
    }

    public static synchronized String getString(int resId) {
        String text = (null != sContext ? sContext : ActivityThread.currentApplication()).getString(resId);
        String translated = ACTranslator.Translate(text);
        return null == translated ? text : translated;
    }

    /** Messages from the engine and the profile come already in the user's language. */
    public static String getString(String text) {
        return text;
    }

    public static void RegisterListener(ACTranslator.IListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void UnregisterListener(ACTranslator.IListener listener) {
        sListeners.remove(listener);
    }

    /** The device locale as language-COUNTRY (e.g. en-US), or the language alone. */
    public static String GetFormattedLocale() {
        Locale locale = currentLocale(null != sContext ? sContext : ActivityThread.currentApplication());
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    private static Locale currentLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    private static void OnLocaleChanged(Locale locale) {
        synchronized (UITranslator.class) {
            if (locale.equals(sLocale)) {
                return;
            }
            sLocale = locale;
        }
        tellListeners();
    }

    /** Not synchronized: the native side tells of a table change while it holds its own lock. */
    private static void tellListeners() {
        for (ACTranslator.IListener listener : sListeners) {
            listener.OnTranslationTableChanged();
        }
    }
}
