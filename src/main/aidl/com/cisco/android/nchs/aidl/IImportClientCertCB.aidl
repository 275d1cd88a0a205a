package com.cisco.android.nchs.aidl;

import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;

/** Result of a client certificate picked from the system key chain: the code and the certificate's hash. */
oneway interface IImportClientCertCB
{
    void OnImportCompleted(in NCHSReturnCodeParcel code, in byte[] certHash);
}
