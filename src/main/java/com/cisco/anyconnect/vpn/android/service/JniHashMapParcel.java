/*
 * Moves a string-to-string JniHashMap across the binder or inside an intent as a plain map:
 * writeToParcel writes the inherited mMap, and CREATOR rebuilds the object through the JniHashMap
 * constructor.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.JniHashMap;

import java.util.HashMap;

/**
 * A JniHashMap (e.g. prefilled credentials) that can cross the binder or ride in an intent.
 */
public class JniHashMapParcel extends JniHashMap implements Parcelable
{
    public static final Parcelable.Creator<JniHashMapParcel> CREATOR = new Parcelable.Creator<JniHashMapParcel>() {
        @SuppressWarnings("unchecked")
        @Override
        public JniHashMapParcel createFromParcel(Parcel in) {
            try {
                // readHashMap returns a raw HashMap, hence the suppressed unchecked warning. If
                // the JniHashMap constructor refuses the map, the receiver gets null instead of an
                // object.
                return new JniHashMapParcel(in.readHashMap(String.class.getClassLoader()));
            }
            catch (JniHashMapCreateException e) {
                return null;
            }
        }

        @Override
        public JniHashMapParcel[] newArray(int size) {
            return new JniHashMapParcel[size];
        }
    };

    public JniHashMapParcel(HashMap<String, String> map) throws JniHashMapCreateException
    {
        super(map);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeMap(mMap);
    }
}
