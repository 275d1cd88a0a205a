/*
 * Pairs a notice text and its MessageType with the moment it was made. The time is taken once in
 * the public constructor and carried through both the parcel and Java serialization, so a notice
 * keeps its original time wherever it is shown. Only the text can be replaced later.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.jni.MessageType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A notice of the engine or the service, with the time it was made.
 */
public class NoticeInfo implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;

    private String mNotice;
    private final MessageType mMessageType;
    private final long mTime;

    public static final Parcelable.Creator<NoticeInfo> CREATOR = new Parcelable.Creator<NoticeInfo>() {
        @Override
        public NoticeInfo createFromParcel(Parcel in) {
            return new NoticeInfo(in);
        }

        @Override
        public NoticeInfo[] newArray(int size) {
            return new NoticeInfo[size];
        }
    };

    public NoticeInfo(String notice, MessageType type)
    {
        mNotice = notice;
        mMessageType = type;
        mTime = System.currentTimeMillis();
    }

    private NoticeInfo(Parcel in)
    {
        mNotice = in.readString();
        // The type crosses as its constant name, so valueOf throws if the reader has no constant
        // of that name.
        mMessageType = MessageType.valueOf(in.readString());
        mTime = in.readLong();
    }

    public String getNotice()
    {
        return mNotice;
    }

    public void setNotice(String notice)
    {
        mNotice = notice;
    }

    public MessageType getMessageType()
    {
        return mMessageType;
    }

    /** One log line: the time, then the text. */
    @Override
    public String toString()
    {
        // The time is formatted in the default time zone of the device that renders it, not the
        // one where the notice was made.
        return new SimpleDateFormat(Globals.NOTICE_INFO_TIME_FORMAT).format(new Date(mTime)) + " " + mNotice;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mNotice);
        dest.writeString(mMessageType.name());
        dest.writeLong(mTime);
    }
}
