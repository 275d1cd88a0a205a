package com.cisco.anyconnect.vpn.android.systemsupport.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AAVKReturnCodeParcel implements Parcelable
{
    private AAVKReturnCode mCode;

    public static final Parcelable.Creator<AAVKReturnCodeParcel> CREATOR = new Parcelable.Creator<AAVKReturnCodeParcel>()
    {
        public AAVKReturnCodeParcel createFromParcel(Parcel in)
        {
            return new AAVKReturnCodeParcel(in);
        }

        public AAVKReturnCodeParcel[] newArray(int size)
        {
            return new AAVKReturnCodeParcel[size];
        }
    };

    public AAVKReturnCodeParcel(AAVKReturnCode code)
    {
        mCode = code;
    }

    public AAVKReturnCodeParcel(Parcel in)
    {
        mCode = AAVKReturnCode.values()[in.readInt()];
    }

    public AAVKReturnCode getCode()
    {
        return mCode;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mCode.ordinal());
    }
}
