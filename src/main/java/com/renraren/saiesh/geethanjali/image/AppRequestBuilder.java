package com.renraren.saiesh.geethanjali.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Typed request builder. The overrides route base methods to typed ones that call super, so chains
 * return AppRequestBuilder without recursing.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so instances are created inside this package, e.g. by
     * AppRequestManager.requestAs.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager,
                      Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public RequestBuilder thumbnail(float multiplier) {
        return thumbnailSizeMultiplier(multiplier);
    }

    @Override
    public RequestBuilder listener(RequestListener listener) {
        return setListener(listener);
    }

    @Override
    public RequestBuilder apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestBuilder transition(TransitionOptions transitionOptions) {
        return transitionOptions(transitionOptions);
    }

    @Override
    public RequestBuilder load(Object model) {
        return setModel(model);
    }

    @Override
    public RequestBuilder load(String model) {
        return setModelString(model);
    }

    /** Sets the timeout on this builder's options, wrapping them in {@link AppRequestOptions} if needed. */
    public AppRequestBuilder<TranscodeType> timeout(int ms) {
        // Reuses getMutableOptions() when it is already AppRequestOptions; otherwise a new one is
        // built from requestOptions via applyOptions. Either way the result is stored back in
        // requestOptions.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().applyOptions(requestOptions)).timeout(ms);
        return this;
    }

    /** Sets the disk cache strategy on this builder's options, wrapping them in {@link AppRequestOptions} if needed. */
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().applyOptions(requestOptions)).diskCacheStrategy(strategy);
        return this;
    }

    /**
     * Maps to thumbnail, so the multiplier here is the thumbnail's, not the options'
     * sizeMultiplier.
     */
    public AppRequestBuilder<TranscodeType> thumbnailSizeMultiplier(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> setListener(RequestListener<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>) super.listener(listener);
    }

    public AppRequestBuilder<TranscodeType> applyOptions(RequestOptions options) {
        return (AppRequestBuilder<TranscodeType>) super.apply(options);
    }

    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> transitionOptions(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    public AppRequestBuilder<TranscodeType> setModel(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    /**
     * The static type String selects the base load(String) overload, while setModel's Object
     * argument selects load(Object).
     */
    public AppRequestBuilder<TranscodeType> setModelString(String model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    public AppRequestBuilder<TranscodeType> copy() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * RequestBuilder.clone() and the Object clone() bridge that calls it both return copy(), so
     * both keep the subclass type.
     */
    @Override
    public RequestBuilder clone() {
        return copy();
    }
}
