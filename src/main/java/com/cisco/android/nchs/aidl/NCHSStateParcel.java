/*
 * Carries one NCHSState across a binder call as its ordinal, the same number components send in
 * UPDATE_COMPONENT_STATE; a new parcel starts at IDLE.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NCHSStateParcel implements Parcelable
{
  private NCHSState mState;

  public static final Parcelable.Creator<NCHSStateParcel> CREATOR = new Parcelable.Creator<NCHSStateParcel>()
  {
    public NCHSStateParcel createFromParcel(Parcel in)
    {
      return new NCHSStateParcel(in);
    }

    public NCHSStateParcel[] newArray(int size)
    {
      return new NCHSStateParcel[size];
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

  public NCHSStateParcel()
  {
    mState = NCHSState.IDLE;
  }

  public NCHSStateParcel(NCHSState state)
  {
    mState = state;
  }

  public NCHSStateParcel(Parcel in)
  {
    readFromParcel(in);
  }

  public NCHSState getState()
  {
    return mState;
  }

  public void setState(NCHSState state)
  {
    mState = state;
  }

  public void readFromParcel(Parcel in)
  {
    // Indexes values() with the received int, so both sides need the same enum order; ERROR goes
    // out as 3 and comes back as values()[3].
    mState = NCHSState.values()[in.readInt()];
  }
}
