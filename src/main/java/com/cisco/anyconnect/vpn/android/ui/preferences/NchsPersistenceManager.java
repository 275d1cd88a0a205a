/*
 * Keeps settings as properties of the network component owned by mPackageName in the host service
 * reached through mNchs. The string getter and setter each make one binder call. The boolean
 * methods go through the string methods, so a boolean is stored as the text "true" or "false".
 * When a call does not complete or throws RemoteException, a read gives the caller's default and a
 * write gives false; the exception is only logged.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.os.RemoteException;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Stores every setting as a property of this package's network component in NCHS. Booleans are
 * written with Boolean.toString and parsed back on read.
 */
public class NchsPersistenceManager implements IPersistenceManager
{
    private static final String ENTITY_NAME = "NchsPersistenceManager";
    /**
     * The package whose component properties are read and written, fixed for the object's life.
     */
    private final String                       mPackageName;
    private final INetworkComponentHostService mNchs;

    public NchsPersistenceManager(String packageName, INetworkComponentHostService nchs)
    {
        mPackageName = packageName;
        mNchs = nchs;
    }

    public String GetStringProperty(String key, String defaultVal)
    {
        // The default survives unless the host answers RESULT_OPERATION_COMPLETED, so a missing
        // key and a failed call look the same to the caller.
        String value = defaultVal;
        try
        {
            // The host fills this parcel as an output argument; its text is read only on a
            // completed call.
            StringBuilderParcel valueParcel = new StringBuilderParcel();
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED ==
                    mNchs.GetNetworkComponentProperty(mPackageName, key, valueParcel).getCode())
            {
                value = valueParcel.getStringBuilder().toString();
            }
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "RemoteException in GetNetworkComponentProperty: key=" + key);
        }

        return value;
    }

    public boolean SetStringProperty(String key, String value)
    {
        boolean result = false;
        try
        {
            // Any return code other than RESULT_OPERATION_COMPLETED gives false, just as a
            // RemoteException does.
            result = NCHSReturnCode.RESULT_OPERATION_COMPLETED ==
                    mNchs.SetNetworkComponentProperty(mPackageName, key, value).getCode();
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "RemoteException in SetNetworkComponentProperty: key=" + key + " value=" + value);
        }

        return result;
    }

    public boolean GetBooleanProperty(String key, boolean defaultVal)
    {
        // The default goes in as text, so a missing key with default true yields "true" and parses
        // back to true. Boolean.valueOf is true only for "true" in any case, so stored text such
        // as "yes" reads as false, not as the default.
        return Boolean.valueOf(GetStringProperty(key, Boolean.toString(defaultVal)));
    }

    public boolean SetBooleanProperty(String key, boolean value)
    {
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
