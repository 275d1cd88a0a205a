// Stand-in for the Samsung Knox SDK's IKnoxVpnService: the interface the Knox framework calls on a
// VPN vendor's service, with the methods the app implements.
package com.sec.enterprise.mdm.services.vpn.knoxvpn;

import android.app.enterprise.CertificateInfo;

interface IKnoxVpnService
{
    int createConnection(String jsonProfile);
    int removeConnection(String profileName);
    List<String> getAllConnections();
    String getConnection(String profileName);
    boolean setUserCertificate(String profileName, in byte[] pkcs12Blob, String password);
    boolean setCACertificate(String profileName, in byte[] certificateBlob);
    int startConnection(String profileName);
    int stopConnection(String profileName);
    int getState(String profileName);
    String getErrorString(String profileName);
    int setVpnModeOfOperation(String profileName, int vpnMode);
    int getVpnModeOfOperation(String profileName);
    boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enableValidation, in List condition, int frequency);
    boolean setAutoRetryOnConnectionError(String profileName, boolean enable);
    CertificateInfo getUserCertificate(String profileName);
    CertificateInfo getCACertificate(String profileName);
}
