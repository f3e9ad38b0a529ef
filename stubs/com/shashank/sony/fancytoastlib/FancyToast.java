// Stand-in for FancyToast, the styled toast: makes an ordinary Toast with the caller's text and
// duration. The type and the icon choose only the look, which this stand-in does not reproduce.
package com.shashank.sony.fancytoastlib;

import android.content.Context;
import android.widget.Toast;

public class FancyToast {

    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;

    private FancyToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration, int type,
            boolean androidIcon) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration, int type,
            int imageRes) {
        return Toast.makeText(context, text, duration);
    }
}
