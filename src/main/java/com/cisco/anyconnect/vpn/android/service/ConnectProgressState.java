package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The progress of a state change the service has asked for, next to the VPN state itself:
 * Initializing while the service starts up, Connecting/Disconnecting from a request until the
 * engine reports the state it leads to, NoAction otherwise.
 */
public enum ConnectProgressState implements Parcelable
{
    NoAction,
    Initializing,
    Connecting,
    Disconnecting;

    public static final Parcelable.Creator<ConnectProgressState> CREATOR
    = new Parcelable.Creator<ConnectProgressState>() {
        @Override
        public ConnectProgressState createFromParcel(Parcel in) {
            return ConnectProgressState.valueOf(in.readString());
        }

        @Override
        public ConnectProgressState[] newArray(int size) {
            return new ConnectProgressState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
