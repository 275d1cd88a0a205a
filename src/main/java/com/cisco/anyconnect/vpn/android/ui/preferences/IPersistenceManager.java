/*
 * The key-value contract preference rows read and write through. Getters return defaultVal when
 * nothing is found, and setters report whether the value was stored.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

/**
 * Where a preference row reads and stores its value.
 */
public interface IPersistenceManager
{
    String GetStringProperty(String key, String defaultVal);

    boolean SetStringProperty(String key, String value);

    boolean GetBooleanProperty(String key, boolean defaultVal);

    boolean SetBooleanProperty(String key, boolean value);

    byte[] GetBytesProperty(String key, byte[] defaultVal);

    boolean SetBytesProperty(String key, byte[] value);
}
