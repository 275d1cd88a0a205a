/*
 * Sends a VPNState with the engine's text for it across the binder: the state as its constant
 * name, then the text, read back in the same order.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.VPNState;

/**
 * The VPN state as the engine reported it, with the engine's text for it.
 */
public class StateInfo implements Parcelable
{
    private final VPNState mState;
    /**
     * The text is only carried in the parcel, since the class hands out just the state. A reader
     * that does not know a state name fails in valueOf.
     */
    private final String mStateString;

    public static final Parcelable.Creator<StateInfo> CREATOR = new Parcelable.Creator<StateInfo>() {
        @Override
        public StateInfo createFromParcel(Parcel in) {
            return new StateInfo(VPNState.valueOf(in.readString()), in.readString());
        }

        @Override
        public StateInfo[] newArray(int size) {
            return new StateInfo[size];
        }
    };

    public StateInfo(VPNState state, String stateString)
    {
        mState = state;
        mStateString = stateString;
    }

    public VPNState getState()
    {
        return mState;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mState.name());
        dest.writeString(mStateString);
    }
}
