package com.renraren.saiesh.geethanjali.image;

/**
 * Empty final subclass; all behaviour comes from the Glide base class it extends.
 */
public final class MAGM extends com.bumptech.glide.module.AppGlideModule {}
