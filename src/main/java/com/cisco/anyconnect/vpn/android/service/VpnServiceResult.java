/*
 * Returns the outcome of a service operation as an enum constant that can be sent through a Parcel
 * with a Bundle of extra values, such as a certificate hash stored under EXTRA_CERTIFICATE_HASH.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public enum VpnServiceResult implements Parcelable
{
    SUCCESS,                     /// result success
    OPERATION_FAILED,            /// generic failure result
    INITIALIZATION_FAILED,
    CERT_IMPORT_INVALID_STATE,
    CERT_IMPORT_IN_PROGRESS,
    OPERATION_IN_PROGRESS,
    CONNECT_FIPS_MISMATCH,
    CONNECT_FAILED,              /// result indicating the service encountered an error while attempting to connect
    MDM_CONTROLLED_CONNECTION;   /// the operation cannot be performed because MDM restricted access/control over the current connection.
    

    public static final String EXTRA_CERTIFICATE_HASH = "certHash";
    /**
     * Each constant has a single Bundle, so extras added to a constant are seen by every holder of
     * that constant until the Bundle is replaced.
     */
    private Bundle mExtras = new Bundle();
    
    public static final Parcelable.Creator<VpnServiceResult> CREATOR
    = new Parcelable.Creator<VpnServiceResult>() {
        @Override
        public VpnServiceResult createFromParcel(Parcel in) {
            // Rebuilds the constant from its name and then replaces its Bundle with the one read
            // next, so the read order must match writeToParcel: name first, then Bundle.
            VpnServiceResult result = VpnServiceResult.valueOf(in.readString());
            result.mExtras = in.readBundle(VpnServiceResult.class.getClassLoader());
            return result;
        }

        @Override
        public VpnServiceResult[] newArray(int size) {
            return new VpnServiceResult[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
        dest.writeBundle(mExtras);
    }
    
    public Bundle getExtras()
    {
        return mExtras;
    }
}
