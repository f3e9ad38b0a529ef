/*
 * Robolectric tests for the SS launch activity. launch builds it, advances the main looper three
 * seconds, and waits until it has either started another activity or shown an alert dialog, the
 * two ways a launch ends. The tests vary what is stored and how the server answers: nothing
 * stored, a stored login, a newer published version, a held account, no network, and a stopped
 * server. Each then checks which ending was chosen.
 */
package com.renraren.saiesh.geethanjali;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.renraren.saiesh.geethanjali.auth.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SSTest extends AppTestBase {

    private SS launch() throws Exception {
        final SS splash = Robolectric.buildActivity(SS.class).setup().get();
        // Three seconds of looper time let the delayed check run; without it the wait could never
        // see an activity or dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the splash screen to go on", () -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return splash;
    }

    @Test
    public void withNothingStoredGoesToLogin() throws Exception {
        next(launch(), LoginActivity.class);
    }

    @Test
    public void storedLoginLogsInSilentlyAndOpensMain() throws Exception {
        storeLogin("16R11A0501");
        // Removing "nm" shows that the silent login writes the name back from the server's answer.
        prefs().edit().remove("nm").commit();
        next(launch(), MA.class);
        assertEquals("Ravi Kumar", java.net.URLDecoder.decode(stored("nm"), "UTF-8"));
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        storeLogin("16R11A0501");
        // Version 12 counts as newer, so no activity starts, and the dialog's positive button
        // opens the store page for the app's package.
        server.publishVersion(12);
        SS splash = launch();
        assertNull(shadowOf(splash).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App Update Available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=com.renraren.saiesh.geethanjali",
                shadowOf(splash).getNextStartedActivity().getDataString());
    }

    @Test
    public void bannedUserGetsTheHoldDialog() throws Exception {
        storeLogin("16R11A0503");
        SS splash = launch();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void leavingWithinThreeSecondsStopsTheCheck() {
        // With no active network and the activity destroyed before three seconds pass, no alert
        // dialog may appear afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SS.class).setup().pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedRequestGoesToLogin() throws Exception {
        storeLogin("16R11A0501");
        // With the server stopped the request fails, and the app falls back to the login screen.
        server.stop();
        next(launch(), LoginActivity.class);
    }
}
