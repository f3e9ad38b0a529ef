// Stand-in for Google Maps' CameraPosition: where the camera looks (target), its zoom, tilt and
// bearing. The bearing is kept in [0, 360), as the maps library does.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
        // Any tilt is kept here; the library throws IllegalArgumentException for a tilt outside
        // [0, 90].
        this.tilt = tilt;
        float wrapped = bearing % 360f;
        this.bearing = wrapped < 0 ? wrapped + 360f : wrapped;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
                + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * This Builder lacks the library's tilt setter, so a built position always has tilt 0.
         */
        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
