/*
 * Copies a PromptEntry's fields into an Android Parcel and rebuilds them on the receiving side, so
 * prompt entries can cross process boundaries. writeToParcel and readFromParcel must keep the same
 * field order: three strings, the type ordinal, three booleans as 0/1 ints, then each combo array
 * as a length followed by its strings.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.PromptEntry;

public class PromptEntryParcel extends PromptEntry implements Parcelable {
	/**
	 * Used by the Parcel framework to rebuild entries; it creates PromptEntryParcel objects but
	 * hands them out as the PromptEntry base type.
	 */
	public static final Parcelable.Creator<PromptEntry> CREATOR =
		new Parcelable.Creator<PromptEntry>() {
			@Override
			public PromptEntryParcel createFromParcel(Parcel in) {
				return new PromptEntryParcel(in);
			}

			@Override
			public PromptEntry[] newArray(int size) {
				return new PromptEntry[size];
			}
		};

	private PromptEntryParcel(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		label = in.readString();
		name = in.readString();
		value = in.readString();
		// The type travels as its enum ordinal, so both ends need the same PromptType constant
		// order; an ordinal outside values() throws.
		type = PromptType.values()[in.readInt()];
		isEntryGroup = (in.readInt() == 1);
		isEnabled = (in.readInt() == 1);
		isVisible = (in.readInt() == 1);
		int comboLength = in.readInt();
		// A null array was written as length 0, so it comes back as an empty array rather than
		// null.
		if ( comboLength >= 0 ) {
			comboValues = new String[comboLength];
			for ( int i = 0; i < comboLength; i++ )
				comboValues[i] = in.readString();
		}
		comboLength = in.readInt();
		if ( comboLength >= 0 ) {
			comboKeys = new String[comboLength];
			for ( int i = 0; i < comboLength; i++ )
				comboKeys[i] = in.readString();
		}
	}

	/**
	 * A null source leaves every field at its default value.
	 */
	public PromptEntryParcel(PromptEntry pe) {
		if ( pe == null )
			return;

		label           = pe.label;
		name            = pe.name;
		value           = pe.value;
		type            = pe.type;
		isEntryGroup    = pe.isEntryGroup;
		isEnabled       = pe.isEnabled;
		isVisible       = pe.isVisible;
		comboValues     = pe.comboValues;
		comboKeys       = pe.comboKeys;
	}

	/* Parcelable interface */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(label);
		out.writeString(name);
		out.writeString(value);
		// type must be non-null by the time this is written, since ordinal() is called on it.
		out.writeInt(type.ordinal());
		out.writeInt(isEntryGroup ? 1 : 0);
		out.writeInt(isEnabled ? 1 : 0);
		out.writeInt(isVisible ? 1 : 0);
		if ( comboValues != null ) {
			out.writeInt(comboValues.length);
			for (String s : comboValues)
				out.writeString(s);
		} else {
			out.writeInt(0);
		}

		if ( comboKeys != null ) {
			out.writeInt(comboKeys.length);
			for (String s : comboKeys)
				out.writeString(s);
		} else {
			out.writeInt(0);
		}
	}

}
