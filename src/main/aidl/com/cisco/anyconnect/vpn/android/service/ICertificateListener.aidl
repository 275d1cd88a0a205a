package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;

interface ICertificateListener {
	void ClientCertificateCB(IVpnCertificateList certList);
	void ImportPKCS12CompleteCB(in byte[] certHash, String error);
	void SCEPEnrollStartCB();
	void SCEPEnrollExitCB();
}
