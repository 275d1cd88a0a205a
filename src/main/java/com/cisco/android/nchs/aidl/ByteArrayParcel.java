/*
 * Carries one byte array across a binder call. writeByteArray and createByteArray form a matching
 * pair, so a null payload arrives as null. readFromParcel is public so an existing object can be
 * refilled, as AIDL does for out arguments.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteArrayParcel implements Parcelable
{
  private byte[] mPayload;

  public static final Parcelable.Creator<ByteArrayParcel> CREATOR = new Parcelable.Creator<ByteArrayParcel>()
  {
    public ByteArrayParcel createFromParcel(Parcel in)
    {
      return new ByteArrayParcel(in);
    }

    public ByteArrayParcel[] newArray(int size)
    {
      return new ByteArrayParcel[size];
    }
  };

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeByteArray(mPayload);
  }

  public ByteArrayParcel()
  {
  }

  public ByteArrayParcel(Parcel in)
  {
    readFromParcel(in);
  }

  public byte[] getPayload()
  {
    return mPayload;
  }

  public void setPayload(byte[] payload)
  {
    mPayload = payload;
  }

  public void readFromParcel(Parcel in)
  {
    mPayload = in.createByteArray();
  }
}
