/*
 * Makes a connect prompt description transferable through Android Parcels. writeToParcel and
 * readFromParcel must keep the same field order: the type ordinal, five strings, three booleans as
 * 0/1 ints, then an entry count followed, when it is non-zero, by an array of PromptEntryParcel
 * objects. The copy constructor fills the inherited fields from an existing prompt, and the Parcel
 * constructor is reached through CREATOR.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.PromptEntry;

public class ConnectPromptInfoParcel extends ConnectPromptInfo implements Parcelable {
	
	public static final Parcelable.Creator<ConnectPromptInfoParcel> CREATOR = new Parcelable.Creator<ConnectPromptInfoParcel>() {
		@Override
		public ConnectPromptInfoParcel createFromParcel(Parcel in) {
			return new ConnectPromptInfoParcel(in);
		}
		@Override
		public ConnectPromptInfoParcel[] newArray(int size) {
			return new ConnectPromptInfoParcel[size];
		}
	};
	
	private ConnectPromptInfoParcel(Parcel in) {
		readFromParcel(in);
    }
	
	private void readFromParcel(Parcel in) {
		// The ordinal written by writeToParcel is mapped back, so both sides must share the same
		// ConnectPromptType constant order.
		type = ConnectPromptType.values()[in.readInt()];
		message = in.readString();
		submitButtonName = in.readString();
		cancelButtonLabel = in.readString();
		neutralButtonName = in.readString();
		neutralButtonLabel = in.readString();
		hasEnrollmentCA = (in.readInt() == 1);
		useEnrollmentCA = (in.readInt() == 1);
		isCancelled = (in.readInt() == 1);
		
		// A zero count means no array follows, and entries ends up as an empty array rather than
		// null.
		int nPromptEntries = in.readInt();
		entries = new PromptEntry[nPromptEntries];
		if (nPromptEntries > 0) {
			// The PromptEntryParcel class loader lets readArray rebuild those objects, and each is
			// stored as a plain PromptEntry.
			Object[] objs = in.readArray(PromptEntryParcel.class.getClassLoader());
			entries = new PromptEntry[nPromptEntries];
			for (int i = 0; i < nPromptEntries; ++i) {
				entries[i] = (PromptEntry) objs[i];
			}
		}
	}

	public ConnectPromptInfoParcel(ConnectPromptInfo promptInfo) {
		// A null source leaves every field at its Java default.
		if (promptInfo != null) {
			this.type = promptInfo.type; 
			this.message = promptInfo.message;
			this.hasEnrollmentCA = promptInfo.hasEnrollmentCA;
			this.useEnrollmentCA = promptInfo.useEnrollmentCA;
			// The entries array is shared with the source, not copied.
			this.entries = promptInfo.entries;
			this.submitButtonName = promptInfo.submitButtonName;
			this.neutralButtonName = promptInfo.neutralButtonName;
			this.cancelButtonLabel = promptInfo.cancelButtonLabel;
			this.neutralButtonLabel = promptInfo.neutralButtonLabel;
			this.isCancelled = promptInfo.isCancelled;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// type must be set here, since its ordinal is written.
		out.writeInt(this.type.ordinal());
		out.writeString(this.message);
		out.writeString(this.submitButtonName);
		out.writeString(this.cancelButtonLabel);
		out.writeString(this.neutralButtonName);
		out.writeString(this.neutralButtonLabel);

		// Write our boolean values to our parcel
		out.writeInt(this.hasEnrollmentCA ? 1 : 0);
		out.writeInt(this.useEnrollmentCA ? 1 : 0);
		out.writeInt(this.isCancelled ? 1 : 0);
	
		// Write PromptEntries
		if (this.entries != null && this.entries.length > 0) {
			int nEntries = this.entries.length;
			out.writeInt(nEntries);
			PromptEntryParcel []promptEntryParcel = new PromptEntryParcel[nEntries];
			for (int i = 0; i < nEntries; ++i) {
				// Each entry is wrapped so it can be written as a Parcelable.
				promptEntryParcel[i] = new PromptEntryParcel(this.entries[i]);
			}
			out.writeArray(promptEntryParcel);
		} else {
			// Null and empty entries are both written as count 0, so both read back as an empty
			// array.
			out.writeInt(0);
		}
   }
}
