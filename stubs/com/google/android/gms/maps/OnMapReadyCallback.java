// Stand-in for Google Maps' OnMapReadyCallback: receives the GoogleMap once the MapView is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
