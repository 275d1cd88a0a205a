/*
 * Carries one NCHSReturnCode across a binder call, written as its byte code and turned back into a
 * constant by NCHSReturnCode.getOpCodeForCode. ImportCertFromSystemActivity sends one to the host
 * service this way.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NCHSReturnCodeParcel implements Parcelable
{
  private NCHSReturnCode mCode;

  public static final Parcelable.Creator<NCHSReturnCodeParcel> CREATOR = new Parcelable.Creator<NCHSReturnCodeParcel>()
  {
    public NCHSReturnCodeParcel createFromParcel(Parcel in)
    {
      return new NCHSReturnCodeParcel(in);
    }

    public NCHSReturnCodeParcel[] newArray(int size)
    {
      return new NCHSReturnCodeParcel[size];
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
    // The code travels as its byte value, the same value the IPC servers send.
    dest.writeByte(mCode.getCode());
  }

  public NCHSReturnCodeParcel(NCHSReturnCode code)
  {
    mCode = code;
  }

  public NCHSReturnCodeParcel(Parcel in)
  {
    readFromParcel(in);
  }

  public NCHSReturnCode getCode()
  {
    return mCode;
  }

  public void readFromParcel(Parcel in)
  {
    mCode = NCHSReturnCode.getOpCodeForCode(in.readByte());
  }

  @Override
  public String toString()
  {
    // Prints "null" instead of throwing when no code is held.
    return String.valueOf(mCode);
  }
}
