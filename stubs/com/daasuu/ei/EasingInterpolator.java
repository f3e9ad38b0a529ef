// Stand-in for the daasuu EasingInterpolator: an animation interpolator that applies the named
// Ease curve to the elapsed fraction t in [0, 1].
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        if (ease == null) {
            throw new NullPointerException("ease");
        }
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float t) {
        switch (ease) {
            case QUART_OUT:
                float u = 1f - t;
                return 1f - u * u * u * u;
            default:
                throw new IllegalStateException("no curve for " + ease);
        }
    }
}
