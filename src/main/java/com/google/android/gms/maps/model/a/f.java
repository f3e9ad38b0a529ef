/*
 * Base for the binder interface e; its factory returns the local e when the binder lives in this
 * process, and otherwise the proxy g.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.c.iv;

public abstract class f extends iv implements e {

    /**
     * A null binder gives a null result, so callers must check it before use.
     */
    public static e a(IBinder binder) {
        if (binder == null) {
            return null;
        }

        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        if (queryLocalInterface instanceof e) {
            return (e) queryLocalInterface;
        }
        return new g(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NoSuchMethodError();
    }
}
