// Stand-in for the daasuu EasingInterpolator library's Ease: the easing curves by name. The
// served ShineButton 0.1.7 uses only QUART_OUT.
package com.daasuu.ei;

public enum Ease {
    /** Quartic ease-out: 1 - (1 - t)^4, fast at first and slowing to a stop. */
    QUART_OUT
}
