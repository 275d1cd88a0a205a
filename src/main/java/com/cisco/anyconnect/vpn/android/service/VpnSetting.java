/*
 * Defines the known VPN settings, each with a remote flag, a lookup key, a value type and a
 * default value kept as a string. get finds a setting by its key, ignoring case, and
 * validateStringValue checks a candidate string against that setting's rules before it is used.
 */
package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.ui.helpers.RemoteControlMode;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public enum VpnSetting
{
    Fips(false, "Fips", ValueType.Boolean,"false"),
    BlockUntrustedServers(false, "BlockUntrustedServers", ValueType.Boolean,"true"),
    RemoteControl(false, "RemoteControl", ValueType.String,"Disabled"),
    AutomaticVpn(false, "AutomaticVpn", ValueType.Boolean,"true"),
    BootLaunch(true, "BootLaunch", ValueType.Boolean,"true"),
    HideIcon(true, "HideIcon", ValueType.Boolean,"true"),
    HideVpn(false, "HideVpn", ValueType.Boolean,"false"),
    HideMdm(false, "HideMdm", ValueType.Boolean,"false"),
    BlockLocation(false, "BlockLocation", ValueType.Boolean,"false");

    private final boolean mIsRemote;
    private final String mKey;
    private final ValueType mValueType;
    private final String mDefaultValue;

    VpnSetting(boolean isRemote, String key, ValueType valueType, String defaultValue)
    {
        mIsRemote = isRemote;
        mKey = key;
        mValueType = valueType;
        mDefaultValue = defaultValue;
    }

    boolean isRemote()
    {
        return mIsRemote;
    }

    public String getKey()
    {
        return mKey;
    }

    ValueType getValueType()
    {
        return mValueType;
    }

    /**
     * Returns false for null. RemoteControl accepts any of RemoteControlMode.getStringValues(),
     * ignoring case. Boolean settings accept only "true" or "false" in any case. Other String
     * settings are logged and accepted as given.
     */
    boolean validateStringValue(String value)
    {
        boolean valid = false;
        
        if (value == null)
        {
            valid = false;
        }
        else if (RemoteControl == this)
        {
            for (String validValue : RemoteControlMode.getStringValues())
            {
                if (validValue.equalsIgnoreCase(value))
                {
                    valid = true;
                    break;
                }
            }
        }
        else if (ValueType.Boolean == mValueType)
        {
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
            {
                valid = true;
            }
        }
        else
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Not validating setting: key=" + mKey);
            valid = true;
        }

        return valid;
    }

    /**
     * Scans every constant in order and returns null when no key matches, so get("fips") returns
     * Fips.
     */
    static VpnSetting get(String key)
    {
        for (VpnSetting setting : VpnSetting.values())
        {
            if (setting.getKey().equalsIgnoreCase(key))
            {
                return setting;
            }
        }

        return null;
    }
    
    public String getDefaultValue()
    {
        return mDefaultValue;
    }

    enum ValueType
    {
        Boolean, String
    }

    public static final String ENTITY_NAME = "VpnSetting";
}
