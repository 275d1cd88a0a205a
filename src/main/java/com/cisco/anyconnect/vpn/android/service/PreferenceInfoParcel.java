/*
 * Serializes the engine's preference array with a count in front: -1 when prefs is null, otherwise
 * the number of entries. Each entry then follows as its id name and its prompt entry, in
 * PromptEntryParcel's own layout. CREATOR reads the same sequence back into a fresh PreferenceInfo
 * and wraps it.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.Preference;
import com.cisco.anyconnect.vpn.jni.PreferenceInfo;

/**
 * The engine's preferences, as a copy that can cross the binder. Each preference travels as its
 * id and its prompt entry.
 */
public class PreferenceInfoParcel extends PreferenceInfo implements Parcelable
{
    public static final Parcelable.Creator<PreferenceInfoParcel> CREATOR = new Parcelable.Creator<PreferenceInfoParcel>() {
        @Override
        public PreferenceInfoParcel createFromParcel(Parcel in) {
            PreferenceInfo info = new PreferenceInfo();
            int count = in.readInt();
            // A count of -1 leaves prefs as a new PreferenceInfo has it, while 0 gives an empty
            // array, so null and empty stay apart. Two preferences read back as 2, then id,
            // prompt, id, prompt.
            if (count >= 0) {
                info.prefs = new Preference[count];
                for (int i = 0; i < count; i++) {
                    info.prefs[i] = new Preference();
                    info.prefs[i].id = Preference.PreferenceId.valueOf(in.readString());
                    info.prefs[i].promptEntry = PromptEntryParcel.CREATOR.createFromParcel(in);
                }
            }
            return new PreferenceInfoParcel(info);
        }

        @Override
        public PreferenceInfoParcel[] newArray(int size) {
            return new PreferenceInfoParcel[size];
        }
    };

    public PreferenceInfoParcel(PreferenceInfo info)
    {
        prefs = info.prefs;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        if (null == prefs) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(prefs.length);
        for (Preference pref : prefs) {
            dest.writeString(pref.id.name());
            new PromptEntryParcel(pref.promptEntry).writeToParcel(dest, flags);
        }
    }
}
