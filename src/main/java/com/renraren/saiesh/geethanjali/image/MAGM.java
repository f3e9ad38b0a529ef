/*
 * Declares an empty AppGlideModule subclass that overrides no configuration.
 */
package com.renraren.saiesh.geethanjali.image;

import com.bumptech.glide.module.AppGlideModule;

public final class MAGM extends AppGlideModule {}
