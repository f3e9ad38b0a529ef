package com.renraren.saiesh.geethanjali.image;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideUtils {

    /**
     * @param context The context to load images for.
     * @return The {@link AppRequestManager} for the given context.
     */
    public static AppRequestManager getGlide(Context context) {
        // The cast throws ClassCastException unless Glide is set up to hand out AppRequestManager
        // instances.
        return (AppRequestManager) Glide.with(context);
    }
}
