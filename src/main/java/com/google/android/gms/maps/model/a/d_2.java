/*
 * Proxy for b_2 that writes an int into a parcel and turns the binder in the reply into an
 * IObjectWrapper.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.iu;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class d_2 extends iu implements b_2 {

    d_2(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper a(int i) throws RemoteException {
        Parcel data = c();
        data.writeInt(i);
        // The int goes out with code 1, and the reply is read before it is recycled because a
        // recycled parcel must not be used again.
        Parcel reply = a(1, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
