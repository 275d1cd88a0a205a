package com.cisco.anyconnect.vpn.android.systemsupport.aidl;

/**
 * Result of a call to the system support service; parcels carry the ordinal.
 */
public enum AAVKReturnCode
{
    RESULT_OPERATION_COMPLETED,
    RESULT_OPERATION_FAILED,
    RESULT_PERMISSION_DENIED
}
