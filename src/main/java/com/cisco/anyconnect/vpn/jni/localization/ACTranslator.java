package com.cisco.anyconnect.vpn.jni.localization;

/**
 * The native translation tables. Listeners are told when a table changes.
 */
public class ACTranslator {
	public interface IListener
	{
		void OnTranslationTableChanged();
	}
}
