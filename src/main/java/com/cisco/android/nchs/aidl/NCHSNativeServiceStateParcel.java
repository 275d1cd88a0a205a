/*
 * Carries one NCHSNativeServiceState across a binder call as its ordinal; a new parcel starts at
 * STOPPED.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NCHSNativeServiceStateParcel implements Parcelable
{
  private NCHSNativeServiceState mState;

  public static final Parcelable.Creator<NCHSNativeServiceStateParcel> CREATOR = new Parcelable.Creator<NCHSNativeServiceStateParcel>()
  {
    public NCHSNativeServiceStateParcel createFromParcel(Parcel in)
    {
      return new NCHSNativeServiceStateParcel(in);
    }

    public NCHSNativeServiceStateParcel[] newArray(int size)
    {
      return new NCHSNativeServiceStateParcel[size];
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
    dest.writeInt(mState.ordinal());
  }

  public NCHSNativeServiceStateParcel()
  {
    mState = NCHSNativeServiceState.STOPPED;
  }

  public NCHSNativeServiceStateParcel(Parcel in)
  {
    readFromParcel(in);
  }

  public NCHSNativeServiceState getState()
  {
    return mState;
  }

  public void setState(NCHSNativeServiceState state)
  {
    mState = state;
  }

  public void readFromParcel(Parcel in)
  {
    // The int indexes values(), so sender and receiver need the same enum order; STARTED, for
    // example, travels as 2 and is read back as values()[2].
    mState = NCHSNativeServiceState.values()[in.readInt()];
  }
}
