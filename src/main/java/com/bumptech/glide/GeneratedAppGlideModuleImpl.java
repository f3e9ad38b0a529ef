/*
 * Hands Glide's start-up hooks to one MAGM instance created with this object: applying options,
 * registering components and the manifest-parsing choice each forward their arguments unchanged,
 * and no module classes are excluded. The request-manager hook returns a new factory on every
 * call, and that factory builds a new AppRequestManager from whatever Glide, lifecycle, tree node
 * and context it is given, so the request managers Glide hands out are AppRequestManager
 * instances.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.renraren.saiesh.geethanjali.image.AppRequestManager;
import com.renraren.saiesh.geethanjali.image.MAGM;

import java.util.Collections;
import java.util.Set;

/**
 * Registers the app's Glide module, MAGM, by hand in place of annotation processing. Glide looks
 * this class up by name at start-up; its factory makes Glide.with(..) hand out AppRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * The single delegate behind the three forwarding hooks, so options and registry changes come
     * from the same MAGM object.
     */
    private final MAGM appGlideModule = new MAGM();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // A new empty set on the Collections side, so no other module is skipped because of this
        // one.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
