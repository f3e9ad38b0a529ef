// Stand-in for Play services' binder proxy base (under the name the callers use): writes the
// interface token, sends transactions to the remote binder and hands back the reply.
package com.google.android.gms.c;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class iu implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected iu(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * A new request parcel that already holds the interface token.
     */
    protected final Parcel c() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends data under code and waits. Recycles data; returns the reply, past its exception header,
     * for the caller to read and recycle. A remote exception is rethrown here.
     */
    protected final Parcel a(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    /**
     * Sends data under code one-way, without a reply, and recycles it. The callers declare no
     * RemoteException, so a failed send is rethrown unchecked.
     */
    protected final void b(int code, Parcel data) {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        } finally {
            data.recycle();
        }
    }
}
