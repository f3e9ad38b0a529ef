// Stand-in for FancyToast, the styled toast: makes an ordinary Toast with the caller's text and
// duration. The type (a success, b warning, c error, d info) and the icon choose only the look,
// which this stand-in does not reproduce.
package com.d.a.a;

import android.content.Context;
import android.widget.Toast;

public class a_2 {

    /** SUCCESS */
    public static final int a = 1;
    /** WARNING */
    public static final int b = 2;
    /** ERROR */
    public static final int c = 3;
    /** INFO */
    public static final int d = 4;

    private a_2() {
    }

    /** makeText(context, text, duration, type, androidIcon) */
    public static Toast a(Context context, CharSequence text, int duration, int type,
            boolean androidIcon) {
        return Toast.makeText(context, text, duration);
    }

    /** makeText(context, text, duration, type, imageRes) */
    public static Toast a(Context context, CharSequence text, int duration, int type,
            int imageRes) {
        return Toast.makeText(context, text, duration);
    }
}
