package com.cisco.anyconnect.vpn.jni.localization;

/**
 * Thin wrapper around the native translation tables. The table in use is the imported package of
 * the device's locale, else the default one; the listener is told when the table in use changes.
 * The native methods are in the libraries that ACAndroidEnv loads at the app's start.
 */
public class ACTranslator {
	public interface IListener
	{
		void OnTranslationTableChanged();
	}

	/**
	 * @return the text's translation in the table in use, or null when the table has none
	 */
	public static String Translate(String text) {
		return translatorTranslate(text);
	}

	/**
	 * The native side tells this listener when the table in use changes; null tells no one.
	 */
	public static void SetListener(IListener listener) {
		translatorSetListener(listener);
	}

	private static native String translatorTranslate(String text);
	private static native void translatorSetListener(IListener listener);
}
