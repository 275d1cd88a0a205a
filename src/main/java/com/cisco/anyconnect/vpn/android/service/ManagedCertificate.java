/*
 * Extends VpnCertificate with the engine store's record for the certificate. The DER goes to the
 * parent, so hashing, X.509 parsing and equality come from VpnCertificate, while this class keeps
 * the whole ManagedCertInfo and hands its fields out through getters. writeToParcel replaces the
 * parent's, writing one layout that this class's own CREATOR reads back.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;

import java.security.cert.X509Certificate;

/**
 * A certificate of one of the engine's stores (client, system trusted, server) with what the store
 * says about it.
 */
public class ManagedCertificate extends VpnCertificate
{
    /**
     * Holds the same derBlob array the parent was given, so GetDerBlob and the parent's bytes are
     * one array.
     */
    private final ManagedCertInfo mInfo;

    public static final Parcelable.Creator<ManagedCertificate> CREATOR = new Parcelable.Creator<ManagedCertificate>() {
        @Override
        public ManagedCertificate createFromParcel(Parcel in) {
            // The field order must match writeToParcel: DER, id, type, property, then the three
            // flags as ints, where only 1 reads as true.
            ManagedCertInfo info = new ManagedCertInfo();
            info.derBlob = in.createByteArray();
            info.id = in.readString();
            info.certType = in.readInt();
            info.certProperty = in.readInt();
            info.isReadOnly = in.readInt() == 1;
            info.isKeyChainCert = in.readInt() == 1;
            info.isDeviceCert = in.readInt() == 1;
            return new ManagedCertificate(info);
        }

        @Override
        public ManagedCertificate[] newArray(int size) {
            return new ManagedCertificate[size];
        }
    };

    public ManagedCertificate(ManagedCertInfo info)
    {
        // Equality and hashCode come from the parent and compare only these bytes, so two entries
        // with the same certificate but different ids or flags are equal.
        super(info.derBlob);
        mInfo = info;
    }

    public byte[] GetDerBlob()
    {
        return mInfo.derBlob;
    }

    public String GetId()
    {
        return mInfo.id;
    }

    public int GetCertType()
    {
        return mInfo.certType;
    }

    public int GetCertProperty()
    {
        return mInfo.certProperty;
    }

    public boolean isReadOnly()
    {
        return mInfo.isReadOnly;
    }

    public boolean isKeyChainCert()
    {
        return mInfo.isKeyChainCert;
    }

    public boolean isCiscoDeviceCert()
    {
        return mInfo.isDeviceCert;
    }

    /** The subject's common name (or unit/organization); null when unreadable. */
    public String getSubjectShortName()
    {
        // Parses the DER again on each call through GetX509.
        X509Certificate cert = GetX509();
        return null == cert ? null : new X509NameParser(cert.getSubjectX500Principal()).getShortName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByteArray(mInfo.derBlob);
        dest.writeString(mInfo.id);
        dest.writeInt(mInfo.certType);
        dest.writeInt(mInfo.certProperty);
        dest.writeInt(mInfo.isReadOnly ? 1 : 0);
        dest.writeInt(mInfo.isKeyChainCert ? 1 : 0);
        dest.writeInt(mInfo.isDeviceCert ? 1 : 0);
    }
}
