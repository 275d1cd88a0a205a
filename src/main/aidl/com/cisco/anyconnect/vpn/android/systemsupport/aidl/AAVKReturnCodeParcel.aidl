package com.cisco.anyconnect.vpn.android.systemsupport.aidl;

parcelable AAVKReturnCodeParcel;
