/*
 * Checks this package's classes against Remote, a hand-written Binder. The first test sends calls
 * through the wrappers returned for Remote and compares the recorded transaction code and
 * arguments, and the decoded reply, with what Remote wrote back. The second builds in-process
 * objects with attachInterface and expects each lookup to return that same object. The third
 * checks that d_2 values compare, hash and print by the token string they are built from.
 */
package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapsDelegateTest {
    /**
     * Each Remote enforces one of these tokens, so a call written with another interface token
     * fails enforceInterface and throws.
     */
    private static final String MARKER = "com.google.android.gms.maps.model.internal.IMarkerDelegate";
    private static final String POLYLINE = "com.google.android.gms.maps.model.internal.IPolylineDelegate";
    private static final String FACTORY = "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate";

    /** The other side: answers as the maps service would and records each call. */
    private static final class Remote extends Binder {
        final String descriptor;
        final List<String> received = new ArrayList<>();
        /**
         * A fixed binder that code 1 replies with, so the test can check the caller hands back
         * this exact object.
         */
        final IBinder descriptorBinder = new Binder();

        Remote(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(descriptor);
            // Equality is code 16 for the marker token and 15 for the others, which is why the
            // recorded lists end in "16:self" and "15:self".
            boolean equalsCall = descriptor.equals(MARKER) ? code == 16 : code == 15;
            // The int read sits inside the code 3 branch because a LatLng arrives as a flag int
            // before its two doubles; reading it for other codes would consume bytes they need.
            // For example, 17.5, 78.25 is recorded as "3:17.5,78.25".
            String args = code == 22 ? ":" + data.readFloat()
                    : code == 3 && data.readInt() == 1 ? ":" + data.readDouble() + "," + data.readDouble()
                    : code == 1 ? ":" + data.readInt()
                    : equalsCall ? (data.readStrongBinder() == this ? ":self" : ":other") : "";
            received.add(code + args);
            // With no reply parcel the call is only recorded and nothing is written back.
            if (reply == null) return true;
            reply.writeNoException();
            if (code == 1) reply.writeStrongBinder(descriptorBinder);
            else if (code == 23) reply.writeFloat(0.25f);
            else reply.writeInt(equalsCall ? (args.equals(":self") ? 1 : 0) : 42);
            return true;
        }
    }

    @Test
    public void proxiesSendEachCallOverTheBinderAndReadTheReply() throws Exception {
        Remote remote = new Remote(MARKER);
        e marker = f.a(remote);
        assertEquals(42, marker.a());
        assertEquals(0.25f, marker.b(), 0f);
        marker.a(0.5f);
        marker.a(new LatLng(17.5, 78.25));
        assertTrue(marker.a(marker));
        // The other Remote keeps its own list, so remote only records the "16:other" call, whose
        // reply of 0 reads as false.
        assertFalse(marker.a(f.a(new Remote(MARKER))));
        // Trace: a() is "17" with reply 42, b() is "23" with 0.25, a(0.5f) is "22:0.5", then the
        // LatLng and the two equality calls.
        assertEquals(Arrays.asList("17", "23", "22:0.5", "3:17.5,78.25", "16:self", "16:other"), remote.received);

        remote = new Remote(POLYLINE);
        a_2 line = a_2.a_3.a(remote);
        assertEquals(42, line.a());
        assertTrue(line.a(line));
        assertEquals(Arrays.asList("16", "15:self"), remote.received);

        remote = new Remote(FACTORY);
        // Code 1 carries the int 9 and replies with descriptorBinder, which the test expects back
        // from asBinder on the returned object.
        assertSame(remote.descriptorBinder, c_2.a(remote).a(9).asBinder());
        assertEquals(Arrays.asList("1:9"), remote.received);
    }

    @Test
    public void sameProcessDelegatesAreReturnedAsTheyAre() {
        // attachInterface makes queryLocalInterface return this object for POLYLINE, so the lookup
        // is expected to give back the object itself with no transaction.
        a_2.a_3 line = new a_2.a_3() {
            { attachInterface(this, POLYLINE); }
            public int a() { return 0; }
            public boolean a(a_2 other) { return false; }
        };
        assertSame(line, a_2.a_3.a((IBinder) line));
        c_2 factory = new c_2() {
            { attachInterface(this, FACTORY); }
            public com.google.android.gms.dynamic.IObjectWrapper a(int i) { return null; }
        };
        assertSame(factory, c_2.a((IBinder) factory));
        f marker = new f() {
            { attachInterface(this, MARKER); }
            public int a() { return 0; }
            public void a(float f) { }
            public void a(LatLng latLng) { }
            public boolean a(e other) { return false; }
            public float b() { return 0; }
        };
        assertSame(marker, f.a((IBinder) marker));
    }

    @Test
    public void firebaseTokensCompareByToken() {
        com.google.firebase.a.d_2 token = new com.google.firebase.a.d_2("abc");
        assertEquals(token, new com.google.firebase.a.d_2("abc"));
        assertEquals(token.hashCode(), new com.google.firebase.a.d_2("abc").hashCode());
        assertNotEquals(token, new com.google.firebase.a.d_2("xyz"));
        // Two tokens built from null are also expected to be equal.
        assertEquals(new com.google.firebase.a.d_2(null), new com.google.firebase.a.d_2(null));
        assertEquals("d_2{token=abc}", token.toString());
    }
}
