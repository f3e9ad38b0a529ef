/*
 * Shows a map screen for following one bus: it loads the list of bus numbers, lets the user pick
 * one in a number-picker dialog, and draws that bus's stops, route line and marker. It also fills
 * a bottom sheet with driver and in-charge contacts, then polls the bus position every two seconds
 * and glides the marker to each new fix. onCreate starts the map load, the bus-list request and
 * the view setup, and the route request needs googleMap from onMapReady, busPicker from
 * showBusPicker and requestQueue from fetchBusLocation to exist first. The route and location
 * requests both send the shared selectedBus field, while busPosition and previousPosition carry
 * the last two fixes between polls, the animation and the buttons. The activity is itself the
 * polling Runnable, posted on the shared handler and removed before a new route loads and on
 * destroy.
 */
package com.renraren.saiesh.geethanjali;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.renraren.saiesh.geethanjali.polyline.PolylineDecoder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BM extends AppCompatActivity implements View.OnClickListener,
        OnMapReadyCallback, NumberPicker.OnValueChangeListener,
        GoogleMap.OnMarkerClickListener, Runnable {
    private Toolbar bottomSheetToolbar;
    private TextView routeText, updatedTimeText, routeNoText, driverNameText, addressText, contactText,
            lastUpdateText;
    private ImageView contactButton;
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Rows for stopsRecycler, rebuilt on each route load from the ROLE and TROLE groups of the
     * route response.
     */
    private List<InchargeItem> contacts;
    private RecyclerView stopsRecycler;
    private InchargeAdapter contactAdapter;
    private LocationManager locationManager;
    private ProgressDialog progressDialog;
    private FloatingActionButton busMapFab, searchButton, busInfoFab;
    /**
     * busCount is the size of the last bus list; selectedBusIndex is a zero-based index into
     * busNumbers, taken from the picker's one-based value.
     */
    private int busCount = 0, selectedBusIndex = 0;
    AlertDialog busPickerDialog;
    private NumberPicker busPicker;
    private View pickerView;
    /**
     * Bus numbers as decimal strings in ascending numeric order, used as the picker's displayed
     * values; null until the bus list arrives.
     */
    private String[] busNumbers;
    private AppBarLayout appBarLayout;
    private LinearLayout bottomSheetLayout;
    private GoogleMap googleMap;
    /**
     * Marker for the selected bus, replaced on each route load because googleMap.clear() removes
     * the old one; compared by equals in onMarkerClick.
     */
    private Marker busMarker;
    /**
     * Sent as the "bus" parameter by both the route request and the location request; set in
     * fetchRouteDetails from the picker.
     */
    private String selectedBus;
    /**
     * The last two location fixes; animateBusTo moves busPosition into previousPosition before
     * storing a new fix, and the pair gives the marker's path and bearing.
     */
    private LatLng previousPosition, busPosition;
    /**
     * Main-thread handler, created in initViews, that carries the two-second poll loop.
     */
    private Handler handler;
    private MapView mapView;
    private RequestQueue requestQueue;
    private RelativeLayout mapRelativeLayout;
    /**
     * Built once in fetchBusLocation and re-added to the queue on every poll.
     */
    private StringRequest busLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coordinator_layout);
        appBarLayout = findViewById(R.id.map_toolbar);
        routeText = findViewById(R.id.map_toolbar_route);
        updatedTimeText = findViewById(R.id.map_toolbar_updated_time);
        bottomSheetLayout = findViewById(R.id.map_bottomsheet_root);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // Sheet and toolbar stay hidden until a route arrives; the toolbar appears in the route
        // response and the sheet on a bus-marker tap.
        bottomSheetLayout.setVisibility(View.INVISIBLE);
        appBarLayout.setVisibility(View.INVISIBLE);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs the activity's lifecycle calls forwarded, and onCreate must reach it
        // before getMapAsync; onMapReady later stores googleMap.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.onResume();
        adjustLocationButton();
        // Called before initViews, which works because Volley delivers the response on the main
        // thread after onCreate returns, by which time searchButton is assigned.
        fetchAvailableBuses();
        initViews();
    }

    // Moves the map's my-location button to the bottom right corner
    private void adjustLocationButton() {
        View locationButton = ((View) mapView.findViewById(1).
                getParent()).findViewById(2);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton
                .getLayoutParams();
        // Clearing the top rule and adding the bottom rule pins the button to the bottom edge;
        // setMargins takes pixels, here 30 right and 30 bottom.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlp.setMargins(0, 0, 30, 30);
    }

    private void initViews() {
        searchButton = findViewById(R.id.map_search);
        handler = new Handler();
        // Both fixes start at the same fixed point, so the first poll animates from here to the
        // bus's real position.
        busPosition = previousPosition = new LatLng(17.520872, 78.632195);
        mapRelativeLayout = findViewById(R.id.map_relative_layout);
        searchButton.setOnClickListener(this);
        // Only builds the location request and the queue; nothing is sent until run() is first
        // posted after a route loads.
        fetchBusLocation();
        busMapFab = findViewById(R.id.bus_map_fab);
        busInfoFab = findViewById(R.id.bus_map_info);
        busMapFab.setOnClickListener(this);
        busInfoFab.setOnClickListener(this);
        bottomSheetToolbar = findViewById(R.id.map_bottomsheet_toolbar);
        routeNoText = findViewById(R.id.map_bottomsheet_cardview_route_no);
        driverNameText = findViewById(R.id.map_bottomsheet_cardview_driver_name);
        addressText = findViewById(R.id.map_bottomsheet_cardview_address);
        contactText = findViewById(R.id.map_bottomsheet_cardview_contact);
        contactButton = findViewById(R.id.map_bottomsheet_cardview_contact_button);
        lastUpdateText = findViewById(R.id.map_bottomsheet_last_update);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(BM.this, "Making a call", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call; a contact text of 12345 gives the URI tel:+9112345.
                intent.setData(Uri.parse("tel:+91" + contactText.getText()));
                startActivity(intent);
            }
        });
        bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Hiding on collapse means the sheet is only visible while expanded or being
                // dragged; onMarkerClick and onBackPressed make it visible again or hide it.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    bottomSheetLayout.setVisibility(View.INVISIBLE);
            }
        };
        bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        stopsRecycler = findViewById(R.id.map_bottomsheet_recyclerview);
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        // Contacts scroll sideways in one row.
        stopsRecycler.setLayoutManager(layoutManager);
        contacts = new ArrayList<>();
        // The adapter is attached to stopsRecycler only in the route response.
        contactAdapter = new InchargeAdapter(this, contacts);
    }

    /**
     * Builds the location poll request and the shared queue; each poll parses the first fix in the
     * reply, animates the marker to it and stamps the toolbar with the receive time.
     */
    private void fetchBusLocation() {
        busLocationRequest = new StringRequest(Request.Method.POST,
                "https://bus-tracker.example/v3/app/bus_auth/Locate/buslocation.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (response != null) {
                                JSONObject rootJsonObject = new JSONObject(response);
                                // Status is matched case-insensitively, so "OK" and "ok" both
                                // pass; any other status leaves the marker and time unchanged.
                                if (rootJsonObject.getString("status").equalsIgnoreCase("ok")) {
                                    // Only the first element of the response array is used.
                                    JSONObject jsonObject = rootJsonObject.getJSONArray("response")
                                            .getJSONObject(0);
                                    // Coordinates arrive as strings and are parsed to float, then
                                    // widened to double inside animateBusTo.
                                    float busLat = Float.parseFloat(jsonObject.getString("lat"));
                                    float busLng = Float.parseFloat(jsonObject.getString("lng"));
                                    animateBusTo(busLat, busLng);
                                    // The time shown is the device clock when the reply arrives,
                                    // on a 12-hour clock with an AM/PM marker.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                            "h:mm a dd/MM/yy", Locale.US);
                                    Date date = new Date();
                                    updatedTimeText.setText("Last updated at : " +
                                            simpleDateFormat.format(date));
                                }
                            }
                        } catch (Exception e) {
                            Log.d("Exception", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            // A failed poll changes nothing on screen; run() schedules the next one regardless.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("bus", selectedBus);
                return map;
            }
        };
        // Kept in a field so every poll and route request goes through this one queue.
        requestQueue = Volley.newRequestQueue(this);
    }

    private void showBusPicker() {
        // Reset so that submitting without any value change picks busNumbers[0] rather than an
        // index left from an earlier dialog.
        selectedBusIndex = 0;
        AlertDialog.Builder builder = new
                AlertDialog.Builder(this);
        builder.setCancelable(true);
        pickerView = LayoutInflater.from(this).
                inflate(R.layout.bus_picker, null, false);
        busPicker = pickerView.findViewById(R.id.bus_picker);
        // Values run from 1 to the list length, so picker value v shows busNumbers[v-1]; three
        // buses give values 1 to 3.
        busPicker.setMinValue(1);
        busPicker.setMaxValue(busNumbers.length);
        busPicker.setDisplayedValues(busNumbers);
        busPicker.setOnValueChangedListener(this);
        // The submit button routes to onClick, which starts the route load and dismisses this
        // dialog.
        pickerView.findViewById(R.id.bus_picker_submit).setOnClickListener(this);
        builder.setView(pickerView);
        // Kept in a field so onClick can dismiss it.
        busPickerDialog = builder.create();
        busPickerDialog.show();
    }

    /**
     * Loads the bus numbers, sorts them numerically and reveals the search button; does nothing
     * but show a toast when there is no network.
     */
    private void fetchAvailableBuses() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            FancyToast.makeText(this, "Network error", Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
            return;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://bus-tracker.example/v3/app/bus_auth/Locate/getAvailableBuses.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject rootJSONObject = new JSONObject(response);
                            // Only the exact lowercase "error" ends here silently; any other
                            // status goes on to read the "available" array.
                            if (rootJSONObject.getString("status").equals("error")) {
                                return;
                            }
                            List<String> availableBuses = new ArrayList<>();
                            JSONArray jsonArray = rootJSONObject.getJSONArray("available");
                            // With an empty list the search button is not made visible and
                            // busNumbers keeps its earlier value.
                            if (jsonArray.length() == 0) {
                                FancyToast.makeText(BM.this, "No Available buses",
                                        Toast.LENGTH_LONG, FancyToast.INFO, android.R.drawable.ic_dialog_info).show();
                                return;
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject busObject = jsonArray.getJSONObject(i);
                                availableBuses.add(busObject.getString("Bus"));
                            }
                            Log.d("Available buses list", availableBuses.toString());
                            busCount = availableBuses.size();
                            int[] busNumberValues = new int[busCount];
                            busNumbers = new String[busCount];
                            for (int i = 0; i < availableBuses.size(); i++) {
                                // Each number must parse as an int; any non-numeric entry throws
                                // and ends in the toast below, leaving busNumbers as a freshly
                                // allocated array of nulls.
                                busNumberValues[i] = Integer.parseInt(availableBuses.get(i));
                            }
                            // Sorting as ints gives numeric order: "12", "3", "7" become 3, 7, 12,
                            // where sorting the strings would give "12", "3", "7".
                            Arrays.sort(busNumberValues);
                            for (int i = 0; i < busNumberValues.length; i++){
                                busNumbers[i] = String.valueOf(busNumberValues[i]);
                            }
                            if (busNumbers.length > 0) {
                                searchButton.setVisibility(View.VISIBLE);
                                searchButton.setAnimation(AnimationUtils.
                                        loadAnimation(BM.this, R.anim.scale_anim));
                            }
                        } catch (Exception e) {
                            // Shows the exception message, which also covers a missing "status" or
                            // "available" key.
                            Toast.makeText(BM.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        // Uses its own new queue rather than requestQueue, since requestQueue is only created
        // later in initViews.
        Volley.newRequestQueue(this).add(stringRequest);
    }

    /**
     * Loads the chosen bus's stops, marker, contacts and route line, then starts polling; the
     * previous poll loop is stopped and the map cleared first.
     */
    private void fetchRouteDetails() {
        // Removing the old poll first keeps it from animating a marker that clear() is about to
        // remove.
        handler.removeCallbacks(this);
        googleMap.clear();
        busInfoFab.setVisibility(View.INVISIBLE);
        busMapFab.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(this, 0);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        // Reads the picker's displayed strings with the zero-based index, so index 2 over "3",
        // "7", "12" selects "12".
        selectedBus = busPicker.getDisplayedValues()[selectedBusIndex];
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://bus-tracker.example/v3/app/bus_auth/Locate/stops_path.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if ((response != null)) {
                                JSONObject rootJsonObject = new JSONObject(response);
                                if (rootJsonObject.getString("status").equalsIgnoreCase("ok")) {
                                    JSONArray jsonArray = rootJsonObject.getJSONArray("response");
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    String data = jsonObject.getString("Stops");
                                    // Stops come as "lat,lng" pairs joined by semicolons:
                                    // "17.5,78.6;17.6,78.7" gives two pickup markers.
                                    String[] dataArray = data.split(";");
                                    for (int i = 0; i < dataArray.length; i++) {
                                        String latLngString = dataArray[i];
                                        String coordinatesList[] = latLngString.split(",");
                                        googleMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(Double.parseDouble(coordinatesList[0]), Double.parseDouble(coordinatesList[1])))
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_mark))
                                                .flat(false));
                                    }
                                    // flat(true) lays the shuttle icon on the map so its rotation
                                    // follows the bearing and turns with the map.
                                    busMarker = googleMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(Double.parseDouble(jsonObject.getString("lat")), Double.parseDouble(jsonObject.getString("lng"))))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.shuttle))
                                            .flat(true));
                                    // Cleared so reloading a route replaces the rows instead of
                                    // appending to them.
                                    contacts.clear();
                                    String ROLE = jsonObject.getString("ROLE");
                                    String NAME = jsonObject.getString("INCHARGE NAME");
                                    String PHONE_NUMBER = jsonObject.getString("INCHARGE PHONE");
                                    String NAME_DELIM = ";";
                                    String NUMBER_DELIM = NAME_DELIM;
                                    String[] nameList = NAME.split(NAME_DELIM);
                                    String[] numberList = PHONE_NUMBER.split(NUMBER_DELIM);
                                    String DUMMY_IMAGE_URL = "null";
                                    // Names and phones are paired by position: names "A;B" with
                                    // phones "111;222" give rows A/111 and B/222, all with the
                                    // group's single role.
                                    for (int i = 0; i < nameList.length; i++) {
                                        contacts.add(new InchargeItem(ROLE, nameList[i], numberList[i], DUMMY_IMAGE_URL));
                                    }
                                    ROLE = jsonObject.getString("TROLE");
                                    NAME = jsonObject.getString("TNAME");
                                    PHONE_NUMBER = jsonObject.getString("TPHONE");
                                    NAME_DELIM = ";";
                                    NUMBER_DELIM = NAME_DELIM;
                                    nameList = NAME.split(NAME_DELIM);
                                    numberList = PHONE_NUMBER.split(NUMBER_DELIM);
                                    DUMMY_IMAGE_URL = "null";
                                    for (int i = 0; i < nameList.length; i++) {
                                        contacts.add(new InchargeItem(ROLE, nameList[i], numberList[i], DUMMY_IMAGE_URL));
                                    }
                                    // URL-decoding turns "%20" and "+" into spaces, so "Ravi+K"
                                    // shows as "Ravi K".
                                    driverNameText.setText(URLDecoder.decode((jsonObject.getString("DRIVER NAME")), "UTF-8"));
                                    routeNoText.setText(URLDecoder.decode((jsonObject.getString("Bus")), "UTF-8"));
                                    contactText.setText(URLDecoder.decode(jsonObject.getString("DRIVER CONTACT"), "UTF-8"));
                                    // Attaching here, after the list is filled, shows the rows for
                                    // the first time; later loads reuse the same adapter.
                                    stopsRecycler.setAdapter(contactAdapter);
                                    contactAdapter.notifyDataSetChanged();
                                    // Starts polling; run() re-posts itself every 2000 ms until
                                    // fetchRouteDetails or onDestroy removes it.
                                    handler.post(BM.this);
                                    Animation animation = AnimationUtils.loadAnimation(BM.this, R.anim.move_down);
                                    appBarLayout.startAnimation(animation);
                                    appBarLayout.setVisibility(View.VISIBLE);
                                    routeText.setText("Route No : " + selectedBus);
                                    progressDialog.dismiss();
                                    showFloatingButtons();
                                    // The server sends the text "null" when there is no route;
                                    // only then is the snackbar shown instead of lines.
                                    if(!jsonObject.getString("Polyline").equalsIgnoreCase("null")){
                                        List<LatLng> routePoints = PolylineDecoder.decode(jsonObject.getString("Polyline"));
                                        // Each neighbouring pair of decoded points becomes its own
                                        // two-point line, so n points give n-1 polylines and a
                                        // single point gives none.
                                        for (int i =0; i < routePoints.size() -1; i++){
                                            googleMap.addPolyline(new PolylineOptions().add(routePoints.get(i),routePoints.get(i+1)));
                                        }
                                    }else{
                                        Snackbar.make(mapRelativeLayout, "Route can't be displayed...", Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    // A status other than ok still closes the progress dialog so
                                    // the screen is not left blocked.
                                    progressDialog.dismiss();
                                    Toast.makeText(BM.this, "Unable to fetch details", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }catch (Exception e){
                            // Parse failures also close the dialog; whatever markers were added
                            // before the failure stay on the map.
                            progressDialog.dismiss();
                            Log.d("Exception", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures close the dialog and show the same message as a non-ok
                // status.
                progressDialog.dismiss();
                Toast.makeText(BM.this, "Unable to fetch details", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap<String, String>();
                parameter.put("bus", selectedBus);
                return parameter;
            }
        };
        requestQueue.add(request);
    }

    /**
     * One Animation object drives both buttons, so they scale in together.
     */
    private void showFloatingButtons() {
        busInfoFab.setVisibility(View.VISIBLE);
        busMapFab.setVisibility(View.VISIBLE);
        Animation animation;
        animation = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
        busInfoFab.startAnimation(animation);
        busMapFab.startAnimation(animation);
    }

    private void enqueueLocationRequest() {
        // Re-adds the same request object each time; its getParams reads selectedBus afresh on
        // each send.
        requestQueue.add(busLocationRequest);
    }

    /**
     * Records a new fix and, only if it differs from the last one, points the camera and marker
     * along the move; the marker slides and turns over one second in frames posted about every 16
     * ms.
     */
    private void animateBusTo(final float busLat, final float busLng) {
        try {
            // previousPosition becomes a copy of the old fix before busPosition is replaced, so
            // the pair always spans the latest move.
            previousPosition = new LatLng(busPosition.latitude, busPosition.longitude);
            busPosition = new LatLng(busLat, busLng);
            // An identical fix skips the camera move and the animation entirely.
            if (previousPosition.latitude != busPosition.latitude || previousPosition.longitude != busPosition.longitude) {
                final CameraPosition.Builder boundBuilder =
                        new CameraPosition.Builder();
                // The camera centres on the new fix at zoom 15, rotated so the direction of travel
                // points up.
                boundBuilder.target(busPosition).bearing((float) computeBearing(previousPosition, busPosition)).zoom(15);
                final float bearing = (float) computeBearing(previousPosition, busPosition);
                Log.d("TRANSMISSION_SUCCESS", "OK");
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(boundBuilder.build()));
                // A local handler drives the frames, separate from the field handler, so removing
                // the poll loop does not stop an animation already running.
                final Handler handler = new Handler();
                final long start = SystemClock.uptimeMillis();
                final LinearInterpolator interpolator = new LinearInterpolator();
                // Rotation starts from where the marker currently points, which may differ from
                // the previous bearing if an earlier animation was cut short by a new fix.
                final float startRotation = busMarker.getRotation();
                // Moves and rotates the marker towards the new position over one second
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long elapsed = SystemClock.uptimeMillis() - start;
                        final int DURATION = 1000;
                        // Elapsed 500 ms gives t = 0.5, the midpoint; anything from 1000 ms on is
                        // capped at 1.
                        float t = Math.min(1f, interpolator.getInterpolation((float) elapsed / DURATION));
                        // The frame reads the busPosition and previousPosition fields live, so a
                        // fix arriving mid-animation changes the path from the next frame on.
                        double lng = t * busPosition.longitude + (1 - t)
                                * previousPosition.longitude;
                        double lat = t * busPosition.latitude + (1 - t)
                                * previousPosition.latitude;
                        busMarker.setPosition(new LatLng(lat, lng));
                        // Rotation turns from the marker's current rotation to the new bearing the
                        // shorter way, so 350 to 10 turns 20 degrees through north.
                        float turn = ((bearing - startRotation) % 360 + 540) % 360 - 180;
                        float rotation = startRotation + t * turn;
                        // Keeps the rotation in 0 to 360: a start of 350 turning 20 degrees ends
                        // at 370, stored as 10.
                        busMarker.setRotation((rotation + 360) % 360);
                        // Frames stop once t reaches 1, about 62 frames after the start.
                        if (t < 1.0) {
                            handler.postDelayed(this, 16);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, such as the map or marker not being set yet, is shown and logged and
            // the fix stays recorded.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.d("Listener Exception", e.getMessage());
        }
    }

    /**
     * Returns the initial great-circle bearing from one point to the other in degrees clockwise
     * from north; from (0,0) to (0,1) y is positive and x is zero, giving 90 (east), and the
     * reverse gives -90, mapped to 270 (west).
     */
    private double computeBearing(LatLng from, LatLng to) {
        double PI = 3.14159;
        double lat1 = from.latitude * PI / 180;
        double long1 = from.longitude * PI / 180;
        double lat2 = to.latitude * PI / 180;
        double long2 = to.longitude * PI / 180;
        double dLon = long2 - long1;
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);
        double brng = Math.atan2(y, x);
        brng = Math.toDegrees(brng);
        // atan2 yields -180 to 180; adding 360 and taking the remainder maps it to 0 up to but not
        // including 360.
        brng = (brng + 360) % 360;
        return brng;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for every later map call; fetchRouteDetails and animateBusTo rely on this having
        // run first.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.setOnMarkerClickListener(this);
        // Starts zoomed far out over a fixed point until a bus is picked.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(17.4348381, 78.4138012), 3.5f));
        AlertDialog.Builder alertBuilder =
                new AlertDialog.Builder(this);
        alertBuilder.setView(R.layout.user_location_alert);
        // Not cancelable, so the user must choose TURN ON or NO.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("TURN ON", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                int LOCATION_REQUEST_CODE = 2;
                int MULTIPLE_PERMISSION_REQUEST_CODE = 1;
                // Permission is requested if either location permission is missing; the answer
                // arrives in onRequestPermissionsResult under request code 1.
                if (ActivityCompat.checkSelfPermission(BM.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(BM.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(BM.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, MULTIPLE_PERMISSION_REQUEST_CODE);
                } else {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        FancyToast.makeText(BM.this, "Always keep Location on High Accuracy!",
                                Toast.LENGTH_LONG, FancyToast.INFO, false).show();
                        // Opens the location settings; the return lands in onActivityResult under
                        // request code 2.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                LOCATION_REQUEST_CODE);
                    } else {
                        // Both permissions are held and GPS is on here, so the my-location layer
                        // can be shown at once.
                        googleMap.setMyLocationEnabled(true);
                        View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).
                                getParent()).findViewById(Integer.parseInt("2"));
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton
                                .getLayoutParams();
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        // Same repositioning as adjustLocationButton but with larger margins, 100
                        // right and 125 bottom pixels.
                        rlp.setMargins(0, 0, 100, 125);
                    }
                }
            }
        });
        alertBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing NO leaves the my-location layer off; tracking the bus still works.
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sheet; only when it is hidden or not expanded does the
        // activity close.
        if(bottomSheetLayout.getVisibility() == View.VISIBLE && bottomSheetBehavior.getState() ==
                BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetLayout.setVisibility(View.INVISIBLE);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Picker values start at 1, so value 3 selects index 2; the clamp keeps the index from
        // going below 0.
        selectedBusIndex = newVal - 1;
        if (selectedBusIndex < 0)
            selectedBusIndex = 0;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        int STATE_OPENED = BottomSheetBehavior.STATE_EXPANDED;
        int STATE_CLOSED = BottomSheetBehavior.STATE_COLLAPSED;
        // Stop markers reach here too but are ignored; only the bus marker toggles the sheet.
        if (marker.equals(busMarker)) {
            bottomSheetLayout.setVisibility(bottomSheetLayout.getVisibility() == View.VISIBLE ?
                    View.INVISIBLE : View.VISIBLE);
            // The target state is chosen from the current one: collapsed opens it, any other state
            // collapses it.
            int state = bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED ?
                    STATE_OPENED : STATE_CLOSED;
            Geocoder geocoder = new Geocoder(BM.this);
            try {
                // Reverse-geocodes the latest fix, asking for up to five addresses but showing
                // only the first line of the first.
                List<Address> addressList = geocoder.getFromLocation(busPosition.latitude, busPosition.longitude, 5);
                Log.d("Address List", String.valueOf(addressList));
                // With no result the address text keeps its earlier value; an IOException leaves
                // it unchanged too, though the sheet is still toggled.
                if (addressList != null && !addressList.isEmpty()) {
                    addressText.setText(addressList.get(0).getAddressLine(0));
                }
                // Copies the toolbar's last-update line into the sheet, so both show the same
                // receive time.
                lastUpdateText.setText(updatedTimeText.getText());
            } catch (IOException e) {
                e.printStackTrace();
            }
            bottomSheetBehavior.setState(state);
        }
        // Returning false lets the map also run its default marker handling, which centres the
        // camera on the marker.
        return false;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the location-settings screen; while GPS is still off the settings
        // reopen each time the user returns.
        if(requestCode == 2){
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        requestCode);
            }else{
                googleMap.setMyLocationEnabled(true);
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, which is coarse location in the order the
                // permissions were requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
                    }else{
                        googleMap.setMyLocationEnabled(true);
                    }
                }
                break;
            case 100:
                // Opens the dialer for the driver number with the +91 prefix, as the contact
                // button does.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:+91" + contactText.getText()));
                    startActivity(intent);
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_search:
                showBusPicker();
                break;
            case R.id.bus_picker_submit:
                // Runs before the dismiss because fetchRouteDetails reads the picker's displayed
                // values for the chosen bus.
                fetchRouteDetails();
                busPickerDialog.dismiss();
                break;
            case R.id.bus_map_fab:
                // Centres on the latest fix at zoom 16 without changing the camera's bearing.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(busPosition, 16.0f));
                break;
            case R.id.bus_map_info:
                // Behaves exactly like tapping the bus marker.
                onMarkerClick(busMarker);
                break;
        }
    }

    // Polls the bus location every two seconds
    @Override
    public void run() {
        // The request is enqueued before the next post, so polls start every 2000 ms whether or
        // not the previous reply has arrived.
        enqueueLocationRequest();
        handler.postDelayed(this, 2000);
    }

    @Override
    protected void onDestroy() {
        // Stops the polling, which would otherwise go on after the screen is closed.
        handler.removeCallbacks(this);
        super.onDestroy();
    }
}
