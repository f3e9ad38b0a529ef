/*
 * Tests logging out of MA from both its toolbar menu and its navigation drawer, and what happens
 * when the logout request fails. Each path must first show a Logout! confirmation. Confirming
 * sends the roll to logout.php, empties the preferences and opens LoginActivity, after which SS
 * also leads to the login screen.
 */
package com.renraren.saiesh.geethanjali.auth;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import com.renraren.saiesh.geethanjali.AppTestBase;
import com.renraren.saiesh.geethanjali.MA;
import com.renraren.saiesh.geethanjali.R;
import com.renraren.saiesh.geethanjali.SS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static com.renraren.saiesh.geethanjali.auth.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AppTestBase {

    @Test
    public void logoutFromToolbarOrDrawerAsksThenClearsTheLoginForLaterStarts() throws Exception {
        storeLogin("16R11A0501");
        MA main = Robolectric.buildActivity(MA.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        waitForDialog("Logout!");
        press(BUTTON_NEGATIVE);
        // Pressing the negative button must lead to no other dialog, so the latest one is still
        // the Logout! dialog.
        assertEquals("Logout!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Resetting forgets that dialog, so the next waitForDialog can only match the one the
        // drawer opens.
        ShadowAlertDialog.reset();

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        shadowOf(getMainLooper()).idle();
        waitForDialog("Logout!");
        press(BUTTON_POSITIVE);
        waitForStart(main, LoginActivity.class);
        assertEquals("16R11A0501", server.requests("logout.php").get(0).get("roll"));
        assertTrue(prefs().getAll().isEmpty());

        SS splash = Robolectric.buildActivity(SS.class).setup().get();
        // Advances the main looper's clock by three seconds so that work SS posted with a delay
        // runs. With nothing stored, SS must go to LoginActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForStart(splash, LoginActivity.class);
    }

    @Test
    public void failedLogoutClosesTheWaitDialogWithANotice() throws Exception {
        storeLogin("16R11A0501");
        MA main = Robolectric.buildActivity(MA.class).setup().get();
        // Two failures are tried: a 500 with no body, and a 200 whose JSON status is error. Both
        // must end in the same notice.
        String[] replies = {"", "{\"status\":\"error\"}"};
        for (int i = 0; i < 2; i++) {
            server.override("logout.php", i == 0 ? 500 : 200, replies[i]);
            // Without this reset, the first round's toast would satisfy the second round's wait at
            // once.
            ShadowToast.reset();
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
            waitForDialog("Logout!");
            press(BUTTON_POSITIVE);
            waitForToast("Logout failed");
            // After the notice, the latest dialog must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
