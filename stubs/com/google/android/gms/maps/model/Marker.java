// Stand-in for Google Maps' Marker: one marker on a GoogleMap. It keeps its position, icon,
// flatness and rotation, so a test can read back what the screen drew.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final BitmapDescriptor icon;
    private final boolean flat;
    private float rotation;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.flat = options.isFlat();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The marker's image, or null for the default pin (for tests). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Whether the marker lies flat on the map (for tests). */
    public boolean isFlat() {
        return flat;
    }
}
