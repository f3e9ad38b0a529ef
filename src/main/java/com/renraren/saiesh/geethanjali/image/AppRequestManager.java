package com.renraren.saiesh.geethanjali.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(
            Glide glide,
            h lifecycle,
            m treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        return requestAs(resourceClass);
    }

    @Override
    public RequestBuilder load(String media) {
        return loadUrl(media);
    }

    /** Wraps options that are not yet {@link AppRequestOptions} before passing them on. */
    @Override
    protected void a(com.bumptech.glide.f.e requestOptions) {
        // Ensures super.a always receives AppRequestOptions.
        super.a(requestOptions instanceof AppRequestOptions
                ? requestOptions
                : new AppRequestOptions().applyOptions(requestOptions));
    }

    /**
     * The casts here and in asBitmapRequest and asDrawableRequest hold only if the base methods
     * build through as(), which this class overrides.
     */
    public AppRequestBuilder<Drawable> loadUrl(String media) {
        return (AppRequestBuilder<Drawable>) super.load(media);
    }

    /**
     * Builds the subclass directly instead of calling super.as. Since as() forwards here, every
     * builder it returns is an AppRequestBuilder.
     */
    public <ResourceType> AppRequestBuilder<ResourceType> requestAs(
            Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    public RequestBuilder f() {
        return asBitmapRequest();
    }

    @Override
    public RequestBuilder g() {
        return asDrawableRequest();
    }

    public AppRequestBuilder<Bitmap> asBitmapRequest() {
        return (AppRequestBuilder<Bitmap>) super.f();
    }

    public AppRequestBuilder<Drawable> asDrawableRequest() {
        return (AppRequestBuilder<Drawable>) super.g();
    }
}
