/*
 * Base for the binder interface b_2, whose static factory turns an IBinder into a b_2, either the
 * local object or the proxy d_2.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.c.iv;

public abstract class c_2 extends iv implements b_2 {

    public static b_2 a(IBinder binder) {
        if (binder == null) {
            return null;
        }

        // A local object registered under this descriptor skips the proxy; a null binder returns
        // null before this lookup.
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        if (queryLocalInterface instanceof b_2) {
            return (b_2) queryLocalInterface;
        }
        return new d_2(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }
}
