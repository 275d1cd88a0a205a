package com.cisco.android.nchs.aidl;

parcelable CertificateChain;
