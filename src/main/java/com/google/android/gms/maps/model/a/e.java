/*
 * Declares a binder interface with int and float queries, calls that take a float or a LatLng, and
 * a comparison against another instance.
 */
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface e extends IInterface {
    int a() throws RemoteException;

    void a(float f);

    void a(LatLng latLng);

    boolean a(e other) throws RemoteException;

    float b() throws RemoteException;
}
