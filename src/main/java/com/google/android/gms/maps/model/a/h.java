/*
 * Proxy for a_2 that sends each call with a fixed code through the inherited a and reads one value
 * from the reply. Code 16 yields an int, and code 15, after the other instance is written via
 * iw.a, yields a boolean.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.iu;
import com.google.android.gms.c.iw;

public final class h extends iu implements a_2 {

    h(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    @Override
    public final int a() throws RemoteException {
        Parcel reply = a(16, c());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final boolean a(a_2 other) throws RemoteException {
        Parcel data = c();
        iw.a(data, other);
        Parcel reply = a(15, data);
        boolean result = iw.a(reply);
        reply.recycle();
        return result;
    }
}
