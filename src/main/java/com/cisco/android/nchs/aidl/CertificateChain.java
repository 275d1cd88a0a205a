/*
 * Moves a list of certificate byte arrays across a binder call. writeToParcel sends the count and
 * then each array, and readFromParcel reads back that many arrays in the same order.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * DER encoded certificates, leaf first when the chain is ordered.
 */
public class CertificateChain implements Parcelable
{
  private final List<byte[]> mDerEncodedCerts = new ArrayList<byte[]>();

  public static final Parcelable.Creator<CertificateChain> CREATOR = new Parcelable.Creator<CertificateChain>()
  {
    public CertificateChain createFromParcel(Parcel in)
    {
      return new CertificateChain(in);
    }

    public CertificateChain[] newArray(int size)
    {
      return new CertificateChain[size];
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
    dest.writeInt(mDerEncodedCerts.size());
    for (byte[] der : mDerEncodedCerts)
    {
      dest.writeByteArray(der);
    }
  }

  public CertificateChain()
  {
  }

  public CertificateChain(Parcel in)
  {
    readFromParcel(in);
  }

  /** The live list: callers add to it. */
  public List<byte[]> getDerEncodedCerts()
  {
    return mDerEncodedCerts;
  }

  public void readFromParcel(Parcel in)
  {
    // Cleared first so that refilling an existing object, as for an out argument, replaces the
    // list instead of appending to it. The list object itself stays the same, so references taken
    // from getDerEncodedCerts keep seeing the contents.
    mDerEncodedCerts.clear();
    int count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      mDerEncodedCerts.add(in.createByteArray());
    }
  }
}
