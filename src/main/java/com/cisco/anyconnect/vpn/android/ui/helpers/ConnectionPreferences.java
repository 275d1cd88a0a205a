/*
 * Presents one VpnConnection as both SharedPreferences and IPersistenceManager, so preference rows
 * can edit the connection directly. A read maps the key through an if-chain to a connection getter
 * and returns its result as text; a write passes the text to the matching setter and then tells
 * the listeners. Booleans travel through the string path as "true" or "false", while bytes serve
 * only the certificate hash key. edit() throws, so callers must write through the Set*Property
 * methods.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.SharedPreferences;

import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.preferences.IPersistenceManager;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The preferences of one VpnConnection: each key (Globals.VPN_CONNECTION_KEY_*) reads and writes
 * a field of the connection. Other keys hold nothing: reads give the default, writes are ignored.
 * Every write is reported to the registered change listeners.
 */
public class ConnectionPreferences implements SharedPreferences, IPersistenceManager
{
    /**
     * Not final: SetConnection swaps the backing connection, keeps the registered listeners and
     * tells none of them about the swap.
     */
    private VpnConnection mConnection;
    private final List<OnSharedPreferenceChangeListener> mListeners = new ArrayList<OnSharedPreferenceChangeListener>();

    public ConnectionPreferences(VpnConnection connection)
    {
        mConnection = connection;
    }

    public void SetConnection(VpnConnection connection)
    {
        mConnection = connection;
    }

    public String GetStringProperty(String key, String defaultVal)
    {
        // Held as Object so that getters of any type become text through toString; a getter
        // returning null yields defaultVal.
        Object value = null;
        if (Globals.VPN_CONNECTION_KEY_NAME.equals(key))
        {
            value = mConnection.GetName();
        }
        else if (Globals.VPN_CONNECTION_KEY_HOST.equals(key))
        {
            value = mConnection.GetHost();
        }
        else if (Globals.VPN_CONNECTION_KEY_TYPE.equals(key))
        {
            // TYPE can be read but has no branch in SetStringProperty, so writing it returns false
            // and changes nothing.
            value = mConnection.GetType().name();
        }
        else if (Globals.VPN_CONNECTION_KEY_IKE_IDENTITY.equals(key))
        {
            value = mConnection.GetIKEIdentity();
        }
        else if (Globals.VPN_CONNECTION_KEY_IPSEC_ACTIVE.equals(key))
        {
            value = mConnection.GetIsIPsecUsed();
        }
        else if (Globals.VPN_CONNECTION_KEY_IPSEC_AUTH_MODE.equals(key))
        {
            value = mConnection.GetIPsecAuthMode();
        }
        else if (Globals.VPN_CONNECTION_KEY_CERTAUTHMODE.equals(key))
        {
            value = mConnection.GetCertAuthMode().name();
        }
        else if (Globals.VPN_CONNECTION_KEY_CERT_NAME.equals(key))
        {
            value = mConnection.GetCertCommonName();
        }
        // For example, an unknown key "foo" with default "x" returns "x".
        return (null == value) ? defaultVal : value.toString();
    }

    public boolean SetStringProperty(String key, String value)
    {
        if (Globals.VPN_CONNECTION_KEY_NAME.equals(key))
        {
            mConnection.SetName(value);
        }
        else if (Globals.VPN_CONNECTION_KEY_HOST.equals(key))
        {
            mConnection.SetHost(value);
        }
        else if (Globals.VPN_CONNECTION_KEY_IKE_IDENTITY.equals(key))
        {
            // No identity is an empty one, as on a new connection.
            mConnection.SetIKEIdentity((null == value) ? "" : value);
        }
        else if (Globals.VPN_CONNECTION_KEY_IPSEC_ACTIVE.equals(key))
        {
            // parseBoolean gives true only for "true" in any letter case; null or any other text
            // stores false.
            mConnection.SetIsIPsecUsed(Boolean.parseBoolean(value));
        }
        else if (Globals.VPN_CONNECTION_KEY_IPSEC_AUTH_MODE.equals(key) && null != value)
        {
            // A null value fails the check on this branch and falls to the final else, so it
            // returns false and notifies nobody.
            mConnection.SetIPsecAuthModeViaURI(value);
        }
        else if (Globals.VPN_CONNECTION_KEY_CERTAUTHMODE.equals(key) && null != value)
        {
            // valueOf throws IllegalArgumentException for a name CertAuthMode lacks, before
            // anything is changed or notified.
            CertAuthMode mode = CertAuthMode.valueOf(value);
            if (CertAuthMode.Manual == mode)
            {
                // Manual mode reapplies the certificate name and hash already stored on the
                // connection, so those must be written before the mode.
                mConnection.SetManualCertAuthMode(mConnection.GetCertCommonName(), mConnection.GetCertHash());
            }
            else
            {
                mConnection.SetCertAuthMode(mode);
            }
        }
        else if (Globals.VPN_CONNECTION_KEY_CERT_NAME.equals(key))
        {
            mConnection.SetCertCommonName(value);
        }
        else
        {
            return false;
        }
        // Listeners hear only about keys that were actually written.
        notifyChanged(key);
        return true;
    }

    public boolean GetBooleanProperty(String key, boolean defaultVal)
    {
        // An absent or unknown key returns Boolean.toString(defaultVal), which parses back to
        // defaultVal; for example, default false becomes "false" and then false.
        return Boolean.parseBoolean(GetStringProperty(key, Boolean.toString(defaultVal)));
    }

    public boolean SetBooleanProperty(String key, boolean value)
    {
        // Only IPSEC_ACTIVE parses this text as a boolean; NAME, for example, would store the text
        // "true".
        return SetStringProperty(key, Boolean.toString(value));
    }

    public byte[] GetBytesProperty(String key, byte[] defaultVal)
    {
        byte[] value = null;
        if (Globals.VPN_CONNECTION_KEY_CERT_HASH.equals(key))
        {
            // The certificate hash is the only key with a bytes value; any other key returns
            // defaultVal.
            value = mConnection.GetCertHash();
        }
        return (null == value) ? defaultVal : value;
    }

    public boolean SetBytesProperty(String key, byte[] value)
    {
        if (!Globals.VPN_CONNECTION_KEY_CERT_HASH.equals(key))
        {
            return false;
        }
        mConnection.SetCertHash(value);
        notifyChanged(key);
        return true;
    }

    private void notifyChanged(String key)
    {
        // Iterates over a copy, so a listener may unregister itself during the callback without a
        // ConcurrentModificationException.
        for (OnSharedPreferenceChangeListener listener : new ArrayList<OnSharedPreferenceChangeListener>(mListeners))
        {
            listener.onSharedPreferenceChanged(this, key);
        }
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        // Duplicates are kept: a listener registered twice is called twice per change, and remove
        // drops one of the copies.
        mListeners.add(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public Map<String, ?> getAll()
    {
        Map<String, Object> all = new HashMap<String, Object>();
        // CERT_HASH is left out because it is read only as bytes; keys whose getter gives null are
        // skipped.
        for (String key : new String[] { Globals.VPN_CONNECTION_KEY_NAME, Globals.VPN_CONNECTION_KEY_HOST,
                Globals.VPN_CONNECTION_KEY_TYPE, Globals.VPN_CONNECTION_KEY_IKE_IDENTITY,
                Globals.VPN_CONNECTION_KEY_IPSEC_ACTIVE, Globals.VPN_CONNECTION_KEY_IPSEC_AUTH_MODE,
                Globals.VPN_CONNECTION_KEY_CERTAUTHMODE, Globals.VPN_CONNECTION_KEY_CERT_NAME })
        {
            String value = GetStringProperty(key, null);
            if (null != value)
            {
                all.put(key, value);
            }
        }
        return all;
    }

    @Override
    public String getString(String key, String defValue)
    {
        return GetStringProperty(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        // No key holds a set, an int, a long or a float, so these getters always return the given
        // default.
        return defValues;
    }

    @Override
    public int getInt(String key, int defValue)
    {
        return defValue;
    }

    @Override
    public long getLong(String key, long defValue)
    {
        return defValue;
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        return defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        return GetBooleanProperty(key, defValue);
    }

    @Override
    public boolean contains(String key)
    {
        // True only for a text key with a non-null value, so it is false for CERT_HASH and for
        // unknown keys.
        return null != GetStringProperty(key, null);
    }

    /**
     * Changes go through the Set*Property calls, which write straight into the connection.
     */
    @Override
    public Editor edit()
    {
        throw new UnsupportedOperationException("ConnectionPreferences are written through SetStringProperty");
    }
}
