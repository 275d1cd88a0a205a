/*
 * Implements IPersistenceManager by forwarding string reads and writes to the VPN service's
 * private API, and stores booleans as their string form through the same calls. setVpnService
 * swaps the service for later calls. A RemoteException is logged and becomes a null read or a
 * false write.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class VpnSettingPersistenceManager implements IPersistenceManager
{
    private static final String ENTITY_NAME = "NchsPersistenceManager";
    private IVpnService         mVpnService;

    public VpnSettingPersistenceManager(IVpnService vpnService)
    {
        mVpnService = vpnService;
    }

    public void setVpnService(IVpnService vpnService)
    {
        mVpnService = vpnService;
    }

    public String GetStringProperty(String key, String defaultVal)
    {
        // Stays null if the remote call throws, so on failure callers receive null rather than
        // defaultVal.
        String value = null;
        try
        {
            value = mVpnService.GetPrivateApi().GetSetting(key, defaultVal);
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "RemoteException in GetSetting: key=" + key);
        }

        return value;
    }

    public boolean SetStringProperty(String key, String value)
    {
        boolean result = false;
        try
        {
            result = mVpnService.GetPrivateApi().SetSetting(key, value);
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "RemoteException in SetString: key=" + key + " value=" + value);
        }

        return result;
    }

    public boolean GetBooleanProperty(String key, boolean defaultVal)
    {
        String val = GetStringProperty(key, Boolean.toString(defaultVal));
        // A failed remote read gives null and therefore defaultVal. Otherwise Boolean.valueOf
        // returns true only for "true" in any letter case; for example, "yes" gives false.
        return (val != null ? Boolean.valueOf(val) : defaultVal);
    }

    public boolean SetBooleanProperty(String key, boolean value)
    {
        // Stores "true" or "false" and returns the result of SetSetting, or false after a
        // RemoteException.
        return SetStringProperty(key, Boolean.toString(value));
    }

    public byte[] GetBytesProperty(String key, byte[] defaultVal)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "GetBytesProperty is not implemented.");
        return null;
    }

    public boolean SetBytesProperty(String key, byte[] value)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetBytesProperty is not implemented.");
        return false;
    }
}
