/*
 * Declares a binder interface with an int query and a comparison against another instance. It also
 * holds a nested base whose static factory turns an IBinder into an a_2.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.iv;

public interface a_2 extends IInterface {

    abstract class a_3 extends iv implements a_2 {

        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // A binder registered in this process under this descriptor is returned directly. Any
            // other binder is wrapped in the proxy h, and a null binder yields null.
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
            if (queryLocalInterface instanceof a_2) {
                return (a_2) queryLocalInterface;
            }
            return new h(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            throw new NoSuchMethodError();
        }
    }

    int a() throws RemoteException;

    boolean a(a_2 other) throws RemoteException;
}
