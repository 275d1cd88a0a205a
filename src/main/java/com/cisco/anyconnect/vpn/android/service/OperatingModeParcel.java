/*
 * Wraps an OperatingMode so it can cross the binder, sending only the constant's name and turning
 * it back with valueOf on the other side. Both sides must therefore know the same constant names,
 * or reading throws.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.OperatingMode;

/**
 * An OperatingMode that can cross the binder.
 */
public class OperatingModeParcel implements Parcelable
{
    private final OperatingMode mMode;

    public static final Parcelable.Creator<OperatingModeParcel> CREATOR = new Parcelable.Creator<OperatingModeParcel>() {
        @Override
        public OperatingModeParcel createFromParcel(Parcel in) {
            return new OperatingModeParcel(OperatingMode.valueOf(in.readString()));
        }

        @Override
        public OperatingModeParcel[] newArray(int size) {
            return new OperatingModeParcel[size];
        }
    };

    public OperatingModeParcel(OperatingMode mode)
    {
        mMode = mode;
    }

    public OperatingMode getOperatingMode()
    {
        return mMode;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Sending the name rather than the ordinal keeps the value readable even if the constants
        // are reordered.
        dest.writeString(mMode.name());
    }
}
