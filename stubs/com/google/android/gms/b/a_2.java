// Stand-in for Play services' object wrapper interface (IObjectWrapper, under the name the callers
// use): a_3.a turns a binder into one.
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.c.iu;
import com.google.android.gms.c.iv;

public interface a_2 extends IInterface {

    abstract class a_3 extends iv implements a_2 {

        private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        /**
         * Null for a null binder; a same-process object wrapper registered under the descriptor as
         * is; otherwise a proxy over the binder.
         */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a_2) {
                return (a_2) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy extends iu implements a_2 {

            Proxy(IBinder binder) {
                super(binder, DESCRIPTOR);
            }
        }
    }
}
