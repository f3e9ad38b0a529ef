/*
 * Proxy for e that writes each argument into a parcel from c() and hands it, with a fixed code, to
 * the inherited a or b. Calls that go through a read one value from the reply and then recycle it,
 * while calls that go through b read nothing back.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.iu;
import com.google.android.gms.c.iw;
import com.google.android.gms.maps.model.LatLng;

public final class g extends iu implements e {

    g(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final int a() throws RemoteException {
        // No arguments are written, and the int is read before the reply is recycled.
        Parcel reply = a(17, c());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final void a(float f) {
        Parcel data = c();
        data.writeFloat(f);
        b(22, data);
    }

    @Override
    public final void a(LatLng latLng) {
        Parcel data = c();
        iw.a(data, latLng);
        b(3, data);
    }

    @Override
    public final boolean a(e other) throws RemoteException {
        Parcel data = c();
        iw.a(data, other);
        Parcel reply = a(16, data);
        boolean result = iw.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final float b() throws RemoteException {
        Parcel reply = a(23, c());
        float readFloat = reply.readFloat();
        reply.recycle();
        return readFloat;
    }
}
