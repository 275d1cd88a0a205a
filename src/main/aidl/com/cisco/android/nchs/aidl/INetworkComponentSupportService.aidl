package com.cisco.android.nchs.aidl;

import android.content.Intent;
import com.cisco.android.nchs.aidl.ByteArrayParcel;
import com.cisco.android.nchs.aidl.CertificateChain;
import com.cisco.android.nchs.aidl.IImportClientCertCB;
import com.cisco.android.nchs.aidl.NCHSCertStoreParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;

interface INetworkComponentSupportService
{
    String GetDeviceID();
    void SafeActivated();
    NCHSReturnCodeParcel ImportServerCertificateChain(in NCHSCertStoreParcel store, in CertificateChain serverCertChain, String certGroupId, String category);
    int ImportServerCertificate(in NCHSCertStoreParcel store, in ByteArrayParcel derBlob, String certName, in Intent resultIntent, String certGroupId, String category);
    NCHSReturnCodeParcel GetDeviceAdminPKCS12ClientCertificates(String password, out ByteArrayParcel outPkcs12Blob);
    int ImportPKCS12ClientCertificates(in NCHSCertStoreParcel store, in byte[] pkcs12, String password, String name, in Intent resultIntent, String certGroupId, String category);
    int ImportAliasCertificate(in NCHSCertStoreParcel store, String alias);
    List<String> GetAliasList(String category);
    int VerifyServerCertificateChain(in CertificateChain serverCertChain);
    int VerifyServerCertificateChainForHostname(in CertificateChain certChain, String serverName);
    boolean isCertificateInstalled(String name, in NCHSCertStoreParcel store);
    boolean deleteCertificates(String certGroupId, String tag, String certName, in NCHSCertStoreParcel store);
    boolean deleteCertificate(String certGroupId, String tag, String certName, in NCHSCertStoreParcel store);
    CertificateChain GetACCerts(boolean isClient, String certGroupId, String category);
    NCHSReturnCodeParcel RequestClientCertFromSystem(IImportClientCertCB callback);
}
