// Stand-in for Google Maps' BitmapDescriptorFactory: turns a drawable resource into a marker
// image by decoding it with BitmapFactory. Like the real factory it works only once the maps
// library is initialised, which here happens when a MapView is created.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {

    private static Context appContext;

    private BitmapDescriptorFactory() {
    }

    /** Called by MapView's constructor; the real library initialises itself the same way. */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /**
     * Decodes the drawable resource as a bitmap. A missing resource throws
     * Resources.NotFoundException; one that is not a drawable, or not a bitmap image (for example
     * a vector drawable), throws IllegalArgumentException.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        if (appContext == null) {
            throw new IllegalStateException("BitmapDescriptorFactory is not initialized");
        }
        String type = appContext.getResources().getResourceTypeName(resourceId);
        if (!"drawable".equals(type) && !"mipmap".equals(type)) {
            throw new IllegalArgumentException("Resource 0x" + Integer.toHexString(resourceId)
                    + " is a " + type + ", not an image");
        }
        Bitmap bitmap = BitmapFactory.decodeResource(appContext.getResources(), resourceId);
        if (bitmap == null) {
            throw new IllegalArgumentException("Resource 0x" + Integer.toHexString(resourceId)
                    + " cannot be decoded as a bitmap");
        }
        return new BitmapDescriptor(resourceId, bitmap);
    }
}
