package com.cisco.anyconnect.vpn.jni;

/**
 * One certificate of a store, as listed by IVpnApi.EnumerateCertificates.
 */
public class ManagedCertInfo {
	public static final int CERT_TYPE_CLIENT = 0;
	public static final int CERT_TYPE_SYSTEM_TRUSTED = 1;
	public static final int CERT_TYPE_SERVER = 2;

	public static final int CERT_PROPERTY_INTERMEDIATE = 1;
	public static final int CERT_PROPERTY_ROOT = 2;

	public byte[] derBlob;
	// Hex SHA-1 of the certificate; the id passed to IVpnApi.DeleteCertificates.
	public String id;
	public int certType;
	public int certProperty;
	public boolean isReadOnly;
	public boolean isKeyChainCert;
	public boolean isDeviceCert;
}
