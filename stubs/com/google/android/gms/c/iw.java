// Stand-in for Play services' parcel helpers (under the name the callers use): writing an optional
// Parcelable or an interface's binder, and reading a boolean.
package com.google.android.gms.c;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class iw {

    private iw() {
    }

    /**
     * Writes 1 and then the value, or just 0 for null.
     */
    public static void a(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    /**
     * Writes the interface's binder, or null.
     */
    public static void a(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    /**
     * Reads a boolean written as an int.
     */
    public static boolean a(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
