/*
 * Copies VPNStats field by field through reflection, so no field list is kept by hand. FIELDS is
 * built once; the constructor copies each listed field from the source, and writeToParcel and
 * CREATOR walk the same list to write and read a count followed by each field's data. The codec
 * handles only String, String[], RouteInfo[] and ProtocolInfo[] values, and any other non-null
 * value is written as a ProtocolInfo array.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ProtocolInfo;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNStats;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A copy of the engine's statistics that can cross the binder or ride in an intent. The copy is
 * shallow: the route, app and protocol arrays are shared with the original.
 */
public class VPNStatsParcel extends VPNStats implements Parcelable
{
    /** Every public field of VPNStats, in name order, so both sides of a parcel agree. */
    private static final List<Field> FIELDS = new ArrayList<Field>();
    static {
        // Only public instance fields are copied; static and compiler-made fields are skipped
        // because they are not per-object data.
        for (Field f : VPNStats.class.getDeclaredFields()) {
            if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                FIELDS.add(f);
            }
        }
        // getDeclaredFields returns fields in no set order, so sorting by name gives writer and
        // reader the same sequence. A field added to VPNStats then takes its place in name order
        // on both sides.
        FIELDS.sort(new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getName().compareTo(b.getName());
            }
        });
    }

    public static final Parcelable.Creator<VPNStatsParcel> CREATOR = new Parcelable.Creator<VPNStatsParcel>() {
        @Override
        public VPNStatsParcel createFromParcel(Parcel in) {
            // Starts from a copy of a fresh VPNStats, then every listed field is overwritten from
            // the parcel in FIELDS order.
            VPNStatsParcel stats = new VPNStatsParcel(new VPNStats());
            try {
                for (Field f : FIELDS) {
                    f.set(stats, read(in, f.getType()));
                }
            }
            catch (IllegalAccessException e) {
                // The list holds only public fields, so IllegalAccessException is turned into an
                // unchecked error rather than declared.
                throw new IllegalStateException(e);
            }
            return stats;
        }

        @Override
        public VPNStatsParcel[] newArray(int size) {
            return new VPNStatsParcel[size];
        }
    };

    public VPNStatsParcel(VPNStats stats)
    {
        try {
            for (Field f : FIELDS) {
                f.set(this, f.get(stats));
            }
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try {
            for (Field f : FIELDS) {
                write(dest, f.get(this));
            }
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each field is a count (-1 for null, 0 for a string) followed by its data. */
    private static void write(Parcel dest, Object value)
    {
        if (null == value) {
            dest.writeInt(-1);
        }
        else if (value instanceof String) {
            dest.writeInt(0);
            dest.writeString((String) value);
        }
        else if (value instanceof String[]) {
            dest.writeInt(((String[]) value).length);
            for (String s : (String[]) value) {
                dest.writeString(s);
            }
        }
        else if (value instanceof RouteInfo[]) {
            dest.writeInt(((RouteInfo[]) value).length);
            for (RouteInfo r : (RouteInfo[]) value) {
                dest.writeString(r.network);
                dest.writeString(r.subnet);
            }
        }
        else {
            // Any other value is taken to be a ProtocolInfo array; each entry is written as its
            // active flag (1 or 0) followed by three strings.
            dest.writeInt(((ProtocolInfo[]) value).length);
            for (ProtocolInfo p : (ProtocolInfo[]) value) {
                dest.writeInt(p.isActive ? 1 : 0);
                dest.writeString(p.protocol);
                dest.writeString(p.cipher);
                dest.writeString(p.compression);
            }
        }
    }

    private static Object read(Parcel in, Class<?> type)
    {
        // A String and an empty array both write a count of 0, so the field's declared type, not
        // the count, decides how to read. A String field reads one string, and an empty String[]
        // reads back as a zero-length array.
        int count = in.readInt();
        if (count < 0) {
            return null;
        }
        if (type == String.class) {
            return in.readString();
        }
        if (type == String[].class) {
            String[] strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = in.readString();
            }
            return strings;
        }
        if (type == RouteInfo[].class) {
            RouteInfo[] routes = new RouteInfo[count];
            for (int i = 0; i < count; i++) {
                routes[i] = new RouteInfo();
                routes[i].network = in.readString();
                routes[i].subnet = in.readString();
            }
            return routes;
        }
        // Any type not matched above falls through to ProtocolInfo[], mirroring write; one active
        // entry, for example, is read as 1, protocol, cipher, compression.
        ProtocolInfo[] protocols = new ProtocolInfo[count];
        for (int i = 0; i < count; i++) {
            protocols[i] = new ProtocolInfo();
            protocols[i].isActive = in.readInt() == 1;
            protocols[i].protocol = in.readString();
            protocols[i].cipher = in.readString();
            protocols[i].compression = in.readString();
        }
        return protocols;
    }
}
