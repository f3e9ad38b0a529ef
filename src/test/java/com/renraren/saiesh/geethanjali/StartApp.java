/*
 * SS is set up, the looper is advanced three seconds, and the test waits for a started activity.
 * That activity's class is then loaded by name and built with the same intent. After idling, the
 * visible text of its view tree is printed. There are no assertions, so a failure can come only
 * from the wait, the class lookup or the setup.
 */
package com.renraren.saiesh.geethanjali;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the host's part of running the app. It launches the launcher
 * activity SS against the stand-in server, lets it run on to the screen it opens and prints
 * that screen and its text.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        final SS splash = Robolectric.buildActivity(SS.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the splash screen to open the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it to hand
        // to the new activity.
        String next = shadowOf(splash).peekNextStartedActivity().getComponent().getClassName();
        Activity screen = Robolectric.buildActivity(Class.forName(next).asSubclass(Activity.class),
                shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    /**
     * Skips any view that is not VISIBLE, together with its children. A TextView with text adds
     * its text, and one with only a hint adds the hint in brackets, so an empty field hinted
     * "Roll" gives "[Roll]".
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (hint != null && hint.length() > 0) texts.add("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
