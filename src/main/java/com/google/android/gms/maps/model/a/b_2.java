package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * The bitmap descriptor factory delegate: c_2 is its local stub and d_2 its binder proxy.
 */
public interface b_2 extends IInterface {
    IObjectWrapper a(int i) throws RemoteException;
}
