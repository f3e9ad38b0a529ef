// Stand-in for Play services' binder stub base (under the name the callers use): a local Binder
// that is its own IInterface. Subclasses supply onTransact.
package com.google.android.gms.c;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class iv extends Binder implements IInterface {

    @Override
    public IBinder asBinder() {
        return this;
    }
}
