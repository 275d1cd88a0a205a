/*
 * Carries an engine log record across the binder by copying its three text fields into this
 * subclass. writeToParcel and CREATOR use the same order, timestamp then severity then message,
 * and that order is the whole wire format.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ACLogEntry;

/**
 * A copy of an engine log record that can cross the binder.
 */
public class ACLogEntryParcel extends ACLogEntry implements Parcelable
{
    public static final Parcelable.Creator<ACLogEntryParcel> CREATOR = new Parcelable.Creator<ACLogEntryParcel>() {
        @Override
        public ACLogEntryParcel createFromParcel(Parcel in) {
            // The record is read into a plain ACLogEntry first because the only constructor here
            // copies from one.
            ACLogEntry entry = new ACLogEntry();
            entry.timestamp = in.readString();
            entry.severity = in.readString();
            entry.message = in.readString();
            return new ACLogEntryParcel(entry);
        }

        @Override
        public ACLogEntryParcel[] newArray(int size) {
            return new ACLogEntryParcel[size];
        }
    };

    public ACLogEntryParcel(ACLogEntry entry)
    {
        timestamp = entry.timestamp;
        severity = entry.severity;
        message = entry.message;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(timestamp);
        dest.writeString(severity);
        dest.writeString(message);
    }
}
