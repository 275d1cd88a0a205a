/*
 * Sends a StringBuilder's text across a binder call as one string and rebuilds it on the other
 * side into the same builder object.
 */
package com.cisco.android.nchs.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text buffer the service appends to; used as an "out" argument, so the text comes back to the
 * caller.
 */
public class StringBuilderParcel implements Parcelable
{
  private final StringBuilder mStringBuilder = new StringBuilder();

  public static final Parcelable.Creator<StringBuilderParcel> CREATOR = new Parcelable.Creator<StringBuilderParcel>()
  {
    public StringBuilderParcel createFromParcel(Parcel in)
    {
      return new StringBuilderParcel(in);
    }

    public StringBuilderParcel[] newArray(int size)
    {
      return new StringBuilderParcel[size];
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
    dest.writeString(mStringBuilder.toString());
  }

  public StringBuilderParcel()
  {
  }

  public StringBuilderParcel(Parcel in)
  {
    readFromParcel(in);
  }

  public StringBuilder getStringBuilder()
  {
    return mStringBuilder;
  }

  public void readFromParcel(Parcel in)
  {
    // Reset first so that refilling an existing object replaces its text instead of adding to it;
    // a null string read leaves it empty. Since toString never returns null, writeToParcel always
    // sends text, even if it is empty.
    mStringBuilder.setLength(0);
    String s = in.readString();
    if (null != s)
    {
      mStringBuilder.append(s);
    }
  }
}
