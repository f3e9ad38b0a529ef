// Stand-in for Google Maps' MapView: a FrameLayout that draws no tiles. Like the real view it
// holds the map's own controls from construction: a RelativeLayout with a view of id 1 and the
// my-location button of id 2 (RelativeLayout.LayoutParams, hidden until my-location is on).
// getMapAsync's callbacks get the GoogleMap, posted to the main thread, once the view has been
// both created (onCreate) and resumed (onResume), whichever order the calls come in.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean created;
    private boolean resumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapDescriptorFactory.initialize(context);

        RelativeLayout controls = new RelativeLayout(context);
        View controlAnchor = new View(context);
        controlAnchor.setId(1);
        controls.addView(controlAnchor, new RelativeLayout.LayoutParams(0, 0));

        ImageView myLocationButton = new ImageView(context);
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        controls.addView(myLocationButton, buttonParams);

        addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map = new GoogleMap(context, myLocationButton);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliverIfReady();
    }

    public void onResume() {
        resumed = true;
        deliverIfReady();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        pending.add(callback);
        deliverIfReady();
    }

    private void deliverIfReady() {
        if (!created || !resumed) {
            return;
        }
        for (final OnMapReadyCallback callback : pending) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
        pending.clear();
    }
}
