package com.renraren.saiesh.geethanjali.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.d.a.j;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;

/**
 * Typed wrappers over Glide's base request options. Each named method calls the base method and
 * casts, and the overrides below route the base names back to them, so chained calls keep the
 * AppRequestOptions type.
 */
public final class AppRequestOptions  extends com.bumptech.glide.f.e implements Cloneable{

    /**
     * Named methods must call super, not this: the overrides below call them, so an unqualified
     * call would recurse forever. Each cast holds only while the base method returns this object
     * or another AppRequestOptions.
     */
    public final AppRequestOptions cloneOptions() {
        return (AppRequestOptions) super.b();
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.e();
    }

    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.f();
    }

    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.g();
    }

    public final AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.h();
    }

    public final AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.i();
    }

    public final AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.j();
    }

    public final AppRequestOptions sizeMultiplier(float val) {
        return (AppRequestOptions) super.a(val);
    }

    public final AppRequestOptions overrideDimensions(int width, int height) {
        return (AppRequestOptions) super.a(width, height);
    }

    /**
     * AppRequestBuilder and AppRequestManager use this to turn plain options into this type.
     */
    public final AppRequestOptions applyOptions(com.bumptech.glide.f.e o) {
        return (AppRequestOptions) super.a(o);
    }

    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.a(priority);
    }

    public final AppRequestOptions downsample(j strategy) {
        return (AppRequestOptions) super.a(strategy);
    }

    public final <T> AppRequestOptions setOption(h<T> option, T value) {
        return (AppRequestOptions) super.a(option, value);
    }

    public final AppRequestOptions diskCacheStrategy(com.bumptech.glide.load.b.i strategy) {
        return (AppRequestOptions) super.b(strategy);
    }

    public final AppRequestOptions transform(g transform) {
        return (AppRequestOptions) super.b(transform);
    }

    /**
     * The raw l from b(l) reaches here and is treated as l<Bitmap> unchecked.
     */
    @SuppressWarnings("unchecked")
    public final AppRequestOptions transformBitmap(l<Bitmap> transform) {
        return (AppRequestOptions) super.b(transform);
    }

    public final AppRequestOptions resourceClass(Class<?> clazz) {
        return (AppRequestOptions) super.b(clazz);
    }

    public final AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.b(skip);
    }

    public final AppRequestOptions placeholder(int res) {
        return (AppRequestOptions) super.c(res);
    }

    public final AppRequestOptions onlyRetrieveFromCache(boolean only) {
        return (AppRequestOptions) super.c(only);
    }

    public final AppRequestOptions timeout(int ms) {
        return (AppRequestOptions) super.d(ms);
    }

    // Overrides of the base options methods, delegating to the typed variants above.

    @Override
    public com.bumptech.glide.f.e a(float val) {
        return sizeMultiplier(val);
    }

    @Override
    public com.bumptech.glide.f.e a(int width, int height) {
        return overrideDimensions(width, height);
    }

    @Override
    public com.bumptech.glide.f.e a(com.bumptech.glide.f.e o) {
        return applyOptions(o);
    }

    @Override
    public com.bumptech.glide.f.e a(Priority value) {
        return priority(value);
    }

    @Override
    public com.bumptech.glide.f.e a(j strategy) {
        return downsample(strategy);
    }

    @Override
    public com.bumptech.glide.f.e a(h option, Object value) {
        return setOption(option, value);
    }

    @Override
    public com.bumptech.glide.f.e b() {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.load.b.i strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.f.e b(g transform) {
        return transform(transform);
    }

    @Override
    public com.bumptech.glide.f.e b(l transform) {
        return transformBitmap(transform);
    }

    @Override
    public com.bumptech.glide.f.e b(Class clazz) {
        return resourceClass(clazz);
    }

    @Override
    public com.bumptech.glide.f.e b(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public com.bumptech.glide.f.e c(int res) {
        return placeholder(res);
    }

    @Override
    public com.bumptech.glide.f.e c(boolean only) {
        return onlyRetrieveFromCache(only);
    }

    /**
     * clone() and b() both go through cloneOptions, so both copy paths return AppRequestOptions.
     */
    @Override
    public Object clone() {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.f.e d(int ms) {
        return timeout(ms);
    }

    @Override
    public com.bumptech.glide.f.e e() {
        return centerCrop();
    }

    @Override
    public com.bumptech.glide.f.e f() {
        return fitCenter();
    }

    @Override
    public com.bumptech.glide.f.e g() {
        return centerInside();
    }

    @Override
    public com.bumptech.glide.f.e h() {
        return circleCrop();
    }

    @Override
    public com.bumptech.glide.f.e i() {
        return optionalCenterCrop();
    }

    @Override
    public com.bumptech.glide.f.e j() {
        return optionalFitCenter();
    }
}
