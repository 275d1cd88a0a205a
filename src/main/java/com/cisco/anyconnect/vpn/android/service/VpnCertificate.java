/*
 * Holds a certificate as its DER bytes and derives everything else from them on demand. GetHash
 * digests the bytes with SHA-1, GetX509 parses them anew on each call, and equals and hashCode
 * compare their content, so two objects with the same bytes are equal. The parcel carries just the
 * bytes.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A certificate as DER bytes, passed between the service and the screens. Its hash is the SHA-1
 * of the DER, the form connections keep for a chosen client certificate.
 */
public class VpnCertificate implements Parcelable
{
    private static final String ENTITY_NAME = "VpnCertificate";

    private final byte[] mDer;

    public static final Parcelable.Creator<VpnCertificate> CREATOR = new Parcelable.Creator<VpnCertificate>() {
        @Override
        public VpnCertificate createFromParcel(Parcel in) {
            return new VpnCertificate(in.createByteArray());
        }

        @Override
        public VpnCertificate[] newArray(int size) {
            return new VpnCertificate[size];
        }
    };

    public VpnCertificate(byte[] der)
    {
        // The array is stored as passed, not copied, so later changes the caller makes to it show
        // through in the hash, the parse and equality.
        mDer = der;
    }

    public byte[] GetHash()
    {
        try {
            // The result is 20 bytes; if SHA-1 is missing, the caller gets null instead.
            return MessageDigest.getInstance("SHA-1").digest(mDer);
        }
        catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SHA-1 not available", e);
            return null;
        }
    }

    /** Returns null when the bytes are not an X.509 certificate. */
    public X509Certificate GetX509()
    {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(mDer));
        }
        catch (CertificateException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "not a valid certificate", e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof VpnCertificate && Arrays.equals(mDer, ((VpnCertificate) o).mDer);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(mDer);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeByteArray and createByteArray keep a null array null across the parcel.
        dest.writeByteArray(mDer);
    }
}
