/*
 * Drives BM against the server started by AppTestBase, with roll 16R11A0501 logged in and bus 5
 * and bus 12 in the seed. show() keeps the screen and its GoogleMap in fields, and the helpers
 * below open the bus picker, submit a choice and wait for the screen's reply before each
 * assertion. The tests cover the bus list and its notices, the stops, route and contacts of a
 * chosen bus, failed route replies, polling of the bus position, the camera, bottom sheet and
 * address, dialing, and the location prompt. Real time and the looper clock both matter, because
 * requests run in the background while timers run on the main looper.
 */
package com.renraren.saiesh.geethanjali;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusMapTest extends AppTestBase {

    /** Bus 5's stops in the seed, in order; the bus starts at the first and each poll moves it one on. */
    private static final double[][] STOPS = {{17.4065, 78.5591}, {17.4232, 78.5738}, {17.4468, 78.5832},
            {17.4795, 78.6004}, {17.5120, 78.6241}, {17.5283, 78.6376}};

    /**
     * Set by show(); every helper reads the screen from here.
     */
    private BM bm;
    /**
     * Filled in by the getMapAsync callback; null until show() has idled the looper.
     */
    private GoogleMap map;

    /**
     * storeLogin must run before setup, because the screen reads the stored login as it is
     * created.
     */
    private BM open() throws Exception {
        storeLogin("16R11A0501");
        return show(Robolectric.buildActivity(BM.class).setup().get());
    }

    private BM show(BM screen) {
        bm = screen;
        ((MapView) bm.findViewById(R.id.map)).getMapAsync(m -> map = m);
        // Runs the posted getMapAsync callback so map is set before any test reads it.
        shadowOf(getMainLooper()).idle();
        return bm;
    }

    private NumberPicker openPicker() throws Exception {
        // The search view becomes visible only once the bus list has arrived, so clicking earlier
        // would open no picker.
        waitFor("the bus list", () -> bm.findViewById(R.id.map_search).getVisibility() == View.VISIBLE);
        bm.findViewById(R.id.map_search).performClick();
        shadowOf(getMainLooper()).idle();
        // The picker lives in the dialog just opened, not in bm's own layout.
        return ShadowDialog.getLatestDialog().findViewById(R.id.bus_picker);
    }

    private void choose(int value) throws Exception {
        NumberPicker picker = openPicker();
        // Picker values are 1-based positions in the displayed list: with {"5", "12"}, 1 chooses
        // bus 5 and 2 chooses bus 12.
        picker.pick(value);
        ((View) picker.getParent()).findViewById(R.id.bus_picker_submit).performClick();
        // The centre button is visible only after a route reply was shown, so this waits for the
        // whole request.
        waitFor("the route", () -> bm.findViewById(R.id.bus_map_fab).getVisibility() == View.VISIBLE);
    }

    private void failRoute(int code, String body) throws Exception {
        server.override("stops_path.php", code, body);
        // One more than the requests so far: on a fresh screen size is 0, so n is 1 and the wait
        // needs exactly one new request.
        final int n = server.requests("stops_path.php").size() + 1;
        ((View) openPicker().getParent()).findViewById(R.id.bus_picker_submit).performClick();
        // Also needs the latest dialog closed, so a wait dialog left open makes waitFor fail the
        // test.
        waitFor("the wait dialog to close", () -> server.requests("stops_path.php").size() == n
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    private String text(int id) {
        return ((TextView) bm.findViewById(id)).getText().toString();
    }

    private Marker busMarker() {
        // The bus marker is added after the stops, so it is the last one: with six stops the
        // seventh, at index 6.
        return map.getMarkers().get(map.getMarkers().size() - 1);
    }

    private static void near(double[] expected, LatLng actual, double tolerance) {
        assertEquals(expected[0], actual.latitude, tolerance);
        assertEquals(expected[1], actual.longitude, tolerance);
    }

    @Test
    public void busTrackItemOpensTheMapWithTheBusesInThePicker() throws Exception {
        storeLogin("16R11A0501");
        MA main = Robolectric.buildActivity(MA.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.bus_track, 0);
        // Advances the looper clock 300 ms so that delayed work after the menu action runs and
        // starts the next screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        show(next(main, BM.class));
        // Both seeded buses are offered, in seed order.
        assertArrayEquals(new String[]{"5", "12"}, openPicker().getDisplayedValues());
    }

    @Test
    public void emptyListAndNoNetworkShowTheirNotices() throws Exception {
        // With both buses out of service the list comes back empty.
        server.takeOutOfService("5");
        server.takeOutOfService("12");
        open();
        waitFor("the notice", () -> "No Available buses".equals(ShadowToast.getTextOfLatestToast()));
        // With no buses the search stays hidden, so no picker can be opened.
        assertEquals(View.INVISIBLE, bm.findViewById(R.id.map_search).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected network: the second open is expected to show its notice at once, without
        // any waiting.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        open();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        // Still one request, from the first open, so the offline open never queried the server.
        assertEquals(1, server.requests("getAvailableBuses.php").size());
    }

    @Test
    public void chosenBusShowsItsStopsRouteAndContacts() throws Exception {
        open();
        choose(1);
        // Choice 1 sends bus "5".
        assertEquals("5", server.requests("stops_path.php").get(0).get("bus"));
        List<Marker> markers = map.getMarkers();
        // Six stop markers plus the bus marker.
        assertEquals(7, markers.size());
        for (int i = 0; i < 6; i++) {
            near(STOPS[i], markers.get(i).getPosition(), 1e-9);
            assertEquals(R.drawable.pickup_mark, markers.get(i).getIcon().getResourceId());
        }
        // The bus marker is told apart by its shuttle icon.
        assertEquals(R.drawable.shuttle, busMarker().getIcon().getResourceId());
        List<Polyline> route = map.getPolylines();
        // One segment per pair of neighbouring stops: six stops give five.
        assertEquals(5, route.size());
        for (int i = 0; i < 5; i++) {
            // Segment i runs from stop i to stop i + 1, with the exact seeded coordinates.
            near(STOPS[i], route.get(i).getPoints().get(0), 1e-9);
            near(STOPS[i + 1], route.get(i).getPoints().get(1), 1e-9);
        }
        assertEquals("Route No : 5", text(R.id.map_toolbar_route));
        assertEquals(View.VISIBLE, bm.findViewById(R.id.map_toolbar).getVisibility());
        assertEquals("Ramesh Babu", text(R.id.map_bottomsheet_cardview_driver_name));
        assertEquals("9848012345", text(R.id.map_bottomsheet_cardview_contact));
        assertEquals("Route 5 - Uppal", text(R.id.map_bottomsheet_cardview_route_no));
        RecyclerView incharges = bm.findViewById(R.id.map_bottomsheet_recyclerview);
        // Three contacts are expected in the sheet's list; the second is checked by position 1.
        assertEquals(3, incharges.getAdapter().getItemCount());
        View second = incharges.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Bus Incharge", ((TextView) second.findViewById(R.id.map_bottomsheet_incharge_role)).getText().toString());
        assertEquals("Mr. K. Naidu", ((TextView) second.findViewById(R.id.map_bottomsheet_incharge_name)).getText().toString());
        assertEquals("+919848022222", ((TextView) second.findViewById(R.id.map_bottomsheet_incharge_contact)).getText().toString());
    }

    @Test
    public void busWithoutRouteShowsTheNotice() throws Exception {
        open();
        choose(2);
        assertEquals("12", server.requests("stops_path.php").get(0).get("bus"));
        assertEquals("Route No : 12", text(R.id.map_toolbar_route));
        // Bus 12 has markers but no route lines, and the snackbar explains why.
        assertEquals(5, map.getMarkers().size());
        assertTrue(map.getPolylines().isEmpty());
        TextView snack = bm.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Route can't be displayed...", snack.getText().toString());
    }

    @Test
    public void secondBusAlsoShowsTheRouteToolbar() throws Exception {
        open();
        choose(1);
        // Choosing again on the same screen must update the toolbar text and keep the toolbar
        // shown.
        choose(2);
        assertEquals("Route No : 12", text(R.id.map_toolbar_route));
        assertEquals(View.VISIBLE, bm.findViewById(R.id.map_toolbar).getVisibility());
    }

    @Test
    public void routeErrorOrRefusalClosesTheWaitDialogWithANotice() throws Exception {
        open();
        // A 500 with an empty body closes the wait dialog and shows the fetch notice.
        failRoute(500, "");
        assertEquals("Unable to fetch details", ShadowToast.getTextOfLatestToast());
        // A refused route needs only the wait dialog to close; failRoute itself checks that.
        failRoute(200, "{\"status\":\"error\"}");
    }

    @Test
    public void routeReplyMissingAFieldClosesTheWaitDialog() throws Exception {
        open();
        // A reply with status ok but no route fields must still close the wait dialog.
        failRoute(200, "{\"status\":\"ok\"}");
    }

    @Test
    public void closingTheMapStopsThePolling() throws Exception {
        storeLogin("16R11A0501");
        ActivityController<BM> screen = Robolectric.buildActivity(BM.class).setup();
        show(screen.get());
        choose(1);
        // Drives the full lifecycle down to destroy, so the screen's own teardown must stop the
        // polls.
        screen.pause().stop().destroy();
        // Real-time sleep lets a request already in flight reach the server before counting.
        Thread.sleep(300);
        int polls = server.requests("buslocation.php").size();
        // Ten seconds of looper time would fire several two-second polls if any timer were still
        // set.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        // The poll count must not have changed after the screen was destroyed.
        assertEquals(polls, server.requests("buslocation.php").size());
    }

    @Test
    public void followsTheBusEveryTwoSeconds() throws Exception {
        open();
        choose(1);
        // Stops 1 and 2: the first two polls move the bus from stop 0 to stop 1, then to stop 2.
        for (int stop = 1; stop <= 2; stop++) {
            final double[] at = STOPS[stop];
            waitFor("the bus at stop " + stop, () -> {
                // Advances the looper clock in small steps so the two-second poll timer fires
                // while waiting.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                LatLng p = busMarker().getPosition();
                // A looser 2e-3 degree tolerance than the 1e-9 used for stops, allowing a polled
                // position to differ slightly from the seed.
                return Math.abs(p.latitude - at[0]) < 2e-3 && Math.abs(p.longitude - at[1]) < 2e-3;
            });
            // The time format is an hour of one or two digits, two-digit minutes, AM or PM, then
            // three two-digit fields split by slashes.
            assertTrue(text(R.id.map_toolbar_updated_time).matches("Last updated at : \\d{1,2}:\\d\\d [AP]M \\d\\d/\\d\\d/\\d\\d"));
        }
        // Every poll made so far must be for bus 5, the bus chosen.
        for (java.util.Map<String, String> poll : server.requests("buslocation.php")) assertEquals("5", poll.get("bus"));
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void centreMovesTheCameraAndMarkerOrInfoShowTheAddressAndToggleTheSheet() throws Exception {
        open();
        choose(1);
        // Waits until the camera follows the bus to stop 1 after the first poll.
        waitFor("the first position", () -> Math.abs(map.getCameraPosition().target.latitude - STOPS[1][0]) < 1e-5);
        // Moves the camera away, to zoom 10, so the centre button has something to undo.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(17.0, 78.0), 10f));
        // Centring goes back to the bus at stop 1 with zoom 16.
        bm.findViewById(R.id.bus_map_fab).performClick();
        near(STOPS[1], map.getCameraPosition().target, 1e-5);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        Address address = new Address(Locale.US);
        address.setLatitude(STOPS[1][0]);
        address.setLongitude(STOPS[1][1]);
        address.setAddressLine(0, "Nagole X Roads, Hyderabad");
        // known is static and outlives the test instance, so it is cleared before adding the one
        // address at stop 1.
        DeviceGeocoder.known.clear();
        DeviceGeocoder.known.add(address);
        View sheet = bm.findViewById(R.id.map_bottomsheet_root);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
        // Clicking the bus marker looks up the address of its position and fills the sheet.
        map.clickMarker(busMarker());
        assertEquals("Nagole X Roads, Hyderabad", text(R.id.map_bottomsheet_cardview_address));
        // The sheet's last-update text is expected to match the toolbar's.
        assertEquals(text(R.id.map_toolbar_updated_time), text(R.id.map_bottomsheet_last_update));
        // 500 ms of looper time lets the sheet's animation finish before its state is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());

        // The info button is expected to hide and collapse the sheet again.
        bm.findViewById(R.id.bus_map_info).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, sheet.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
    }

    @Test
    public void callsTheDriverAndAnIncharge() throws Exception {
        open();
        choose(1);
        bm.findViewById(R.id.map_bottomsheet_cardview_contact_button).performClick();
        Intent dial = shadowOf(bm).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number has a +91 prefix that the displayed driver contact lacks.
        assertEquals("tel:+919848012345", dial.getDataString());
        RecyclerView incharges = bm.findViewById(R.id.map_bottomsheet_recyclerview);
        // Tapping the image in the second contact row dials that contact's number.
        incharges.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.map_bottomsheet_incharge_image).performClick();
        dial = shadowOf(bm).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919848022222", dial.getDataString());
    }

    @Test
    public void locationPromptAsksForPermissionThenOpensTheLocationSettings() throws Exception {
        open();
        LocationManager location = (LocationManager) bm.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off, and the prompt being answered is the latest dialog shown.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(bm).getLastRequestedPermission();
        // The positive button asks for coarse and fine location together under request code 1.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

        // Granted in the shadow application as well as in the result below, so later permission
        // checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        bm.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With permission granted but GPS still off, the location settings screen is opened.
        Intent settings = shadowOf(bm).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Coming back with GPS still off is expected to open the settings again, and my-location
        // stays disabled.
        shadowOf(bm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        settings = shadowOf(bm).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertFalse(map.isMyLocationEnabled());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Coming back once GPS is on is expected to enable the my-location layer.
        shadowOf(bm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(map.isMyLocationEnabled());
    }

    /** The device's geocoder: it knows some addresses and gives those within about 50 m of the point asked for. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so it is shared by all instances of this shadow; a test that fills it must clear
         * it first.
         */
        static final List<Address> known = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : known) {
                // A match needs both coordinates within 5e-4 degrees, and at most maxResults
                // addresses are returned: the address at stop 1 matches a query at stop 1 exactly.
                if (found.size() < maxResults && Math.abs(a.getLatitude() - latitude) < 5e-4
                        && Math.abs(a.getLongitude() - longitude) < 5e-4) found.add(a);
            }
            return found;
        }
    }
}
