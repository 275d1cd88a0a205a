/*
 * Carries one NCHSCertStore value across Android Parcel boundaries: writeToParcel stores the
 * enum's ordinal as a single int, and CREATOR rebuilds the object by indexing values() with that
 * int. Both sides therefore need the same NCHSCertStore constant order.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NCHSCertStoreParcel implements Parcelable
{
  private NCHSCertStore mCertStore;
  
  public static final Parcelable.Creator<NCHSCertStoreParcel> CREATOR = new Parcelable.Creator<NCHSCertStoreParcel>()
  {
    public NCHSCertStoreParcel createFromParcel(Parcel in)
    {
      return new NCHSCertStoreParcel(in);
    }

    public NCHSCertStoreParcel[] newArray(int size)
    {
      return new NCHSCertStoreParcel[size];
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
    // Writes exactly one int, so readFromParcel must read exactly one int back and nothing more.
    dest.writeInt(mCertStore.ordinal());
  }

  
  public NCHSCertStoreParcel()
  {
    mCertStore = NCHSCertStore.ANYCONNECT;
  }

  
  public NCHSCertStoreParcel(NCHSCertStore store)
  {
    mCertStore = store;
  }

  
  public NCHSCertStore getStore()
  {
    return mCertStore;
  }

  
  public void setStore(NCHSCertStore store)
  {
    mCertStore = store;
  }

  
  public NCHSCertStoreParcel(Parcel in)
  {
    readFromParcel(in);
  }
  
  
  public void readFromParcel(Parcel in)
  {
    // An int outside 0..values().length-1 throws ArrayIndexOutOfBoundsException here; no null or
    // fallback value is produced.
    mCertStore = NCHSCertStore.values()[in.readInt()];
  }
}
