/*
 * Backs preference rows with a SharedPreferences file. Reads take the raw map value and its text,
 * so booleans are read through "true"/"false" and bytes as Base64 text without line breaks. Every
 * write commits synchronously and returns the commit result.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Stores values in the app's own SharedPreferences. A value stored under another type (the service
 * writes booleans into the same file) is read back through its text.
 */
public class LocalPersistenceManager implements IPersistenceManager
{
    private final SharedPreferences mPrefs;

    public LocalPersistenceManager(SharedPreferences prefs)
    {
        mPrefs = prefs;
    }

    public String GetStringProperty(String key, String defaultVal)
    {
        // getAll avoids the ClassCastException that getString throws when the key holds a boolean.
        Object value = mPrefs.getAll().get(key);
        return (value == null) ? defaultVal : value.toString();
    }

    public boolean SetStringProperty(String key, String value)
    {
        // commit blocks until the write finishes and returns false if it failed.
        return mPrefs.edit().putString(key, value).commit();
    }

    public boolean GetBooleanProperty(String key, boolean defaultVal)
    {
        String value = GetStringProperty(key, null);
        return (value == null) ? defaultVal : Boolean.parseBoolean(value);
    }

    public boolean SetBooleanProperty(String key, boolean value)
    {
        // Stored as a real boolean; GetStringProperty later reads it back as "true" or "false".
        return mPrefs.edit().putBoolean(key, value).commit();
    }

    public byte[] GetBytesProperty(String key, byte[] defaultVal)
    {
        String value = GetStringProperty(key, null);
        // For example, stored text "AQID" decodes to the bytes 1, 2, 3; text that is not Base64
        // makes decode throw IllegalArgumentException.
        return (value == null) ? defaultVal : Base64.decode(value, Base64.NO_WRAP);
    }

    public boolean SetBytesProperty(String key, byte[] value)
    {
        // A null array passes null to putString, which removes the key, so later reads return the
        // default.
        return SetStringProperty(key, (value == null) ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }
}
