package com.cisco.anyconnect.vpn.android.systemsupport.aidl;

import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCodeParcel;

/** Served by the separate system-signed support app: what needs system privileges. */
interface ISystemSupportService
{
    AAVKReturnCodeParcel SetSystemProperty(String key, String value);
}
