/*
 * Tests three helpers used outside the screens: image loading through GlideUtils with
 * AppRequestOptions, ImageBlur's scaled-down blur, and PolylineDecoder turning an encoded path
 * into LatLng points. Each test builds its input directly and checks the sizes, pixel colours or
 * coordinates of the result.
 */
package com.renraren.saiesh.geethanjali.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.renraren.saiesh.geethanjali.AppTestBase;
import com.renraren.saiesh.geethanjali.polyline.PolylineDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImageAndPolylineTest extends AppTestBase {

    @Test
    public void glideLoadsThroughTheAppRequestManagerIntoAnImageView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ImageView view = new ImageView(activity);
        activity.setContentView(view);
        GlideUtils.getGlide(activity).load("https://portal.example/v3/app/images/updates/101.jpg")
                .apply(new AppRequestOptions().overrideDimensions(8, 8).centerCrop()).into(view);
        // The load completes after into returns, so the test polls until a bitmap is set. The 8 by
        // 8 override fixes its width.
        waitFor("the image to load", () -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void blurSpreadsAnEdgeOverAScaledDownCopy() {
        int[] pixels = new int[100 * 50];
        // The left half is black and the right half white, a sharp vertical edge at x = 50.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 100 < 50 ? Color.BLACK : Color.WHITE;
        Bitmap blurred = ImageBlur.blur(Bitmap.createBitmap(pixels, 100, 50, Bitmap.Config.ARGB_8888));
        // The result is 0.4 of each side: 100 gives 40 and 50 gives 20.
        assertEquals(40, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        assertEquals(Color.BLACK, blurred.getPixel(0, 10));
        assertEquals(Color.WHITE, blurred.getPixel(39, 10));
        // x = 20 of 40 maps back to x = 50, the edge, so this pixel must be an opaque mix of black
        // and white.
        int edge = blurred.getPixel(20, 10);
        assertTrue(Color.alpha(edge) == 255 && Color.red(edge) > 0 && Color.red(edge) < 255);
    }

    @Test
    public void decodesAnEncodedPolyline() {
        List<LatLng> points = PolylineDecoder.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // Latitude and longitude pairs for the three points the string encodes.
        double[] expected = {38.5, -120.2, 40.7, -120.95, 43.252, -126.453};
        assertEquals(3, points.size());
        for (int i = 0; i < 3; i++) {
            // The 1e-9 tolerance requires the five-decimal values back with no drift from adding
            // up the deltas.
            assertEquals(expected[2 * i], points.get(i).latitude, 1e-9);
            assertEquals(expected[2 * i + 1], points.get(i).longitude, 1e-9);
        }
    }
}
