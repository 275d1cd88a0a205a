package com.cisco.android.nchs.aidl;

parcelable ByteArrayParcel;
