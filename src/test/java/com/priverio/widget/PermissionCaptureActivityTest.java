/*
 * Tests PermissionCaptureActivity, which is started with a permission, request code and force flag
 * as extras and reports outcomes through local broadcasts. Every test records each RATIONALE and
 * RESULT broadcast in order into broadcasts, and start() builds the activity after fixing the
 * rationale answer the package manager gives. The first test covers a missing permission extra and
 * the rationale-versus-force choice; the second covers the result of a request, granted and then
 * denied.
 */
package com.priverio.widget;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionCaptureActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Prefix shared by every action and extra key the activity reads or sends; a key built without
     * it would not match.
     */
    private static final String W = "com.sample.widget.";
    private static final String RATIONALE = W + "ACTION_PERMISSION_SHOW_RATIONALE", RESULT = W + "ACTION_PERMISSION_RESULT";
    /**
     * Filled by the receiver on the main thread in delivery order, so later asserts can check both
     * count and order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(RATIONALE);
        filter.addAction(RESULT);
        // Registered on the application's LocalBroadcastManager, the one the activity must send
        // through for its broadcasts to arrive here.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the activity as a caller would, with the rationale answer the system would give. */
    private PermissionCaptureActivity start(boolean rationale, boolean force) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionCaptureActivity.class)
                .putExtra(W + "PERMISSION", CAMERA)
                .putExtra(W + "REQUEST_CODE", 7)
                .putExtra(W + "FORCE_PERMISSION", force);
        // Must be set before create(), since the rationale decision is expected to happen while
        // the activity is being created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, rationale);
        PermissionCaptureActivity activity = Robolectric.buildActivity(PermissionCaptureActivity.class, intent).create().get();
        // Local broadcasts are posted to the main looper, so idling it is what delivers them into
        // broadcasts before start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void refusesWithoutPermission_rationaleIsBroadcastUnlessForced() {
        // An intent with no extras at all is expected to make create() throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(PermissionCaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PermissionCaptureActivity.class)).create());

        // Rationale true without force: the activity is expected to finish without requesting and
        // to send exactly one RATIONALE broadcast with SHOW_RATIONALE true.
        PermissionCaptureActivity activity = start(true, false);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, broadcasts.size());
        assertEquals(RATIONALE, broadcasts.get(0).getAction());
        assertEquals(CAMERA, broadcasts.get(0).getStringExtra(W + "PERMISSION"));
        assertTrue(broadcasts.get(0).getBooleanExtra(W + "SHOW_RATIONALE", false));

        // With force set, the same rationale answer still leads to a request for CAMERA with code
        // 7 from the extras.
        ShadowActivity.PermissionsRequest request = shadowOf(start(true, true)).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        assertEquals(7, request.requestCode);
    }

    @Test
    public void requestResultIsBroadcastLocally_aDenialAlsoBroadcastsTheRationale() {
        PermissionCaptureActivity activity = start(false, false);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Fed by hand, since no system dialog answers in the test; the code 7 matches the request
        // made on start.
        activity.onRequestPermissionsResult(7, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, broadcasts.size());
        Intent result = broadcasts.get(0);
        assertEquals(RESULT, result.getAction());
        assertEquals(7, result.getIntExtra(W + "REQUEST_CODE", 0));
        assertArrayEquals(new String[]{CAMERA}, result.getStringArrayExtra(W + "PERMISSIONS"));
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED}, result.getIntArrayExtra(W + "GRANT_RESULTS"));

        // Cleared so the denied case can be checked from index 0.
        broadcasts.clear();
        activity = start(false, false);
        activity.onRequestPermissionsResult(7, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // A denial is expected to send RATIONALE before RESULT, hence the fixed indexes.
        assertEquals(RATIONALE, broadcasts.get(0).getAction());
        assertEquals(RESULT, broadcasts.get(1).getAction());
    }
}
