/*
 * A RequestOptions subclass whose methods return AppRequestOptions, so chained option calls keep
 * this type. Each typed method calls the matching super method and casts the result. The cast
 * holds as long as super returns this object or a copy made through clone, which is overridden to
 * stay in this class. The overrides at the end send the base signatures to the typed variants, so
 * calls typed as RequestOptions also end up here.
 */
package com.renraren.saiesh.geethanjali.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions  extends RequestOptions implements Cloneable{

    /**
     * The cast relies on RequestOptions.clone copying through Object.clone, which keeps the
     * runtime class.
     */
    public final AppRequestOptions cloneOptions() {
        return (AppRequestOptions) super.clone();
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.centerInside();
    }

    public final AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    public final AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    public final AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    public final AppRequestOptions sizeMultiplier(float val) {
        return (AppRequestOptions) super.sizeMultiplier(val);
    }

    public final AppRequestOptions overrideDimensions(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    /**
     * AppRequestManager and AppRequestBuilder convert other options with this, applying them onto
     * a fresh AppRequestOptions.
     */
    public final AppRequestOptions applyOptions(RequestOptions options) {
        return (AppRequestOptions) super.apply(options);
    }

    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    public final <T> AppRequestOptions setOption(Option<T> option, T value) {
        return (AppRequestOptions) super.set(option, value);
    }

    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    public final AppRequestOptions signatureKey(Key signature) {
        return (AppRequestOptions) super.signature(signature);
    }

    /**
     * The raw Transformation from transform(Transformation) reaches here and is treated as
     * Transformation<Bitmap> unchecked.
     */
    @SuppressWarnings("unchecked")
    public final AppRequestOptions transformBitmap(Transformation<Bitmap> transform) {
        return (AppRequestOptions) super.transform(transform);
    }

    /**
     * The decode(Class) override below forwards here.
     */
    public final AppRequestOptions resourceClass(Class<?> clazz) {
        return (AppRequestOptions) super.decode(clazz);
    }

    public final AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.skipMemoryCache(skip);
    }

    public final AppRequestOptions placeholder(int res) {
        return (AppRequestOptions) super.placeholder(res);
    }

    public final AppRequestOptions onlyRetrieveFromCache(boolean only) {
        return (AppRequestOptions) super.onlyRetrieveFromCache(only);
    }

    /**
     * AppRequestBuilder.timeout calls this after making sure its options are AppRequestOptions.
     */
    public final AppRequestOptions timeout(int ms) {
        return (AppRequestOptions) super.timeout(ms);
    }

    // Overrides of the base options methods, delegating to the typed variants above.

    @Override
    public RequestOptions override(int width, int height) {
        // Each typed variant calls the super method, not this override, so override leads to
        // overrideDimensions and then super.override without looping back.
        return overrideDimensions(width, height);
    }

    @Override
    public RequestOptions apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        // This raw override forwards unchecked to the generic setOption.
        return setOption(option, value);
    }

    @Override
    public RequestOptions signature(Key signature) {
        return signatureKey(signature);
    }

    @Override
    public RequestOptions transform(Transformation transform) {
        return transformBitmap(transform);
    }

    @Override
    public RequestOptions decode(Class clazz) {
        return resourceClass(clazz);
    }

    /**
     * RequestOptions.clone() and the Object clone() bridge that calls it both go through
     * cloneOptions, so both copy paths return AppRequestOptions.
     */
    @Override
    public RequestOptions clone() {
        return cloneOptions();
    }
}
