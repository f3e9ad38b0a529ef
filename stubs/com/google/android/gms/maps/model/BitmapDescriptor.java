// Stand-in for Google Maps' BitmapDescriptor: the image a marker is drawn with. Made only by
// BitmapDescriptorFactory; it keeps the decoded bitmap and the resource it came from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource this image was decoded from (for tests). */
    public int getResourceId() {
        return resourceId;
    }

    /** The decoded image (for tests). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
