/*
 * A Glide RequestManager that hands out AppRequestBuilder instances and keeps its request options
 * as AppRequestOptions. Each untyped override routes to a typed method: as goes to requestAs, load
 * to loadUrl, and asBitmap and asDrawable to their Request variants. Callers therefore get
 * builders that expose the extra methods, such as timeout.
 */
package com.renraren.saiesh.geethanjali.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(
            Glide glide,
            Lifecycle lifecycle,
            RequestManagerTreeNode treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every as(...) call creates an AppRequestBuilder, including calls made from base-class
     * methods, because dispatch reaches this override.
     */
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
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Ensures super.setRequestOptions always receives AppRequestOptions.
        super.setRequestOptions(requestOptions instanceof AppRequestOptions
                ? requestOptions
                : new AppRequestOptions().applyOptions(requestOptions));
    }

    public AppRequestBuilder<Drawable> loadUrl(String media) {
        // The cast holds only if super.load builds its builder through as(), which this class
        // routes to requestAs.
        return (AppRequestBuilder<Drawable>) super.load(media);
    }

    public <ResourceType> AppRequestBuilder<ResourceType> requestAs(
            Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public RequestBuilder asBitmap() {
        return asBitmapRequest();
    }

    @Override
    public RequestBuilder asDrawable() {
        return asDrawableRequest();
    }

    public AppRequestBuilder<Bitmap> asBitmapRequest() {
        // Like loadUrl, this cast depends on super.asBitmap obtaining its builder through the as()
        // override.
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    public AppRequestBuilder<Drawable> asDrawableRequest() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }
}
