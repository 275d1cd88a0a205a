package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.VpnCertificate;

interface IVpnCertificateList {
	List<VpnCertificate> GetClientCerts();
}
