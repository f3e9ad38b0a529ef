/*
 * Checks the drawer sections the launched activity switches between, the back behaviour, a start
 * from a placements notification, the drawer header pictures and the bus-track entry. launch and
 * pick are shared with other tests. launch stores a login, builds MA and waits until the frame
 * holds a fragment. pick taps a drawer item and idles for the delayed switch. assertShown is the
 * common check that the fragment class, its tag, the action bar title and the checked drawer item
 * all agree.
 */
package com.renraren.saiesh.geethanjali;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainSectionsTest extends AppTestBase {

    /** Logs in as roll and opens MA the way LoginActivity does, then waits for its first section. */
    static MA launch(AppTestBase test, String roll) throws Exception {
        test.storeLogin(roll);
        final MA main = Robolectric.buildActivity(MA.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // The 300 ms idle may not be enough for the first section, so this polls until the frame
        // holds a fragment.
        waitFor("the Updates section", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame) != null);
        return main;
    }

    /** Taps a drawer item and lets MA's delayed section switch run. */
    static Fragment pick(MA main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item as a tap would; without the idle the frame would
        // still report the previous fragment.
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * index selects the expected title from nav_item_activity_titles, so each index in the table
     * below must match that array's order.
     */
    private static void assertShown(MA main, int itemId, Class<?> type, String tag, int index) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals(type, shown.getClass());
        assertEquals(tag, shown.getTag());
        String[] titles = main.getResources().getStringArray(R.array.nav_item_activity_titles);
        assertEquals(titles[index], main.getSupportActionBar().getTitle().toString());
        assertEquals(itemId, ((NavigationView) main.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
    }

    @Test
    public void eachDrawerItemShowsItsSectionWithItsTitle() throws Exception {
        MA main = launch(this, "16R11A0501");
        assertShown(main, R.id.nav_updates, UpdatesFragment.class, "updates", 0);
        // Each row holds the item id, fragment class, tag, title index and the URL a web section
        // must have loaded, or null for list sections; the last row returns to updates, so
        // switching back is also checked.
        Object[][] sections = {
                {R.id.nav_placements, PlacementsFragment.class, "placements", 1, null},
                {R.id.nav_events, WebFragment.class, "events", 2, "https://events.campusportal.example"},
                {R.id.nav_results, WebFragment.class, "results", 3, "https://campusportal.example/v4/results/ajax/land.php"},
                {R.id.nav_attendance, WebFragment.class, "attendance", 4, "https://portal.attendance.example/"},
                {R.id.nav_app_website, WebFragment.class, "appWebsite", 5, "https://campusportal.example"},
                {R.id.nav_college_website, WebFragment.class, "clgWebsite", 6, "http://www.college.example/"},
                {R.id.nav_about_us, WebFragment.class, "aboutus", 7, "https://campusportal.example/admins"},
                {R.id.nav_updates, UpdatesFragment.class, "updates", 0, null}};
        for (Object[] s : sections) {
            Fragment shown = pick(main, (Integer) s[0]);
            assertShown(main, (Integer) s[0], (Class<?>) s[1], (String) s[2], (Integer) s[3]);
            // Only web sections are checked, through the shadow's last loaded URL for the WebView.
            if (s[4] != null) {
                WebView page = shown.getView().findViewById(R.id.webView);
                assertEquals(s[4], shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void backReturnsToUpdatesThenLeaves() throws Exception {
        // The user leaves MA on Events; after logging in again in the same process MA starts on Updates.
        pick(launch(this, "16R11A0501"), R.id.nav_events);
        MA main = launch(this, "16R11A0501");
        assertShown(main, R.id.nav_updates, UpdatesFragment.class, "updates", 0);

        // From Results, back must swap in Updates without finishing; only a second back, while
        // Updates is shown, finishes.
        pick(main, R.id.nav_results);
        main.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertShown(main, R.id.nav_updates, UpdatesFragment.class, "updates", 0);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void placementsNotificationMarksPlacementsAndBackReturnsToUpdates() throws Exception {
        storeLogin("16R11A0501");
        // The extra notification_type_intent set to placements must open Placements with its
        // drawer item checked, while back still leads to Updates.
        Intent intent = new Intent().putExtra("notification_type_intent", "placements");
        MA main = Robolectric.buildActivity(MA.class, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertShown(main, R.id.nav_placements, PlacementsFragment.class, "placements", 1);
        main.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertShown(main, R.id.nav_updates, UpdatesFragment.class, "updates", 0);
        assertFalse(main.isFinishing());
    }

    @Test
    public void drawerHeaderLoadsItsPicturesAndOpensTheBackgroundFullScreen() throws Exception {
        MA main = launch(this, "16R11A0501");
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        final ImageView background = header.findViewById(R.id.img_header_bg);
        final ImageView profile = header.findViewById(R.id.img_profile);
        // The profile's tag keeps its Glide request in a field named full, while the background's
        // tag is the Request itself, so this one is read by reflection.
        final Request profileRequest = (Request) field(profile.getTag(), "full");
        waitFor("the header pictures", () -> ((Request) background.getTag()).isComplete() && profileRequest.isComplete()
                && background.getDrawable() != null && profile.getDrawable() != null);
        // The profile request must apply a CircleTransform to bitmaps; the failure message prints
        // all the transformations set.
        RequestOptions options = (RequestOptions) field(profileRequest, "requestOptions");
        assertTrue(options.getTransformations().toString(),
                options.getTransformations().get(android.graphics.Bitmap.class) instanceof CircleTransform);

        // The click's work runs only once the looper is idled, after which the dialog's
        // click_image must receive the picture.
        background.performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final ImageView full = dialog.findViewById(R.id.click_image);
        waitFor("the full-screen picture", () -> full.getDrawable() != null);
    }

    @Test
    public void busTrackOpensTheMapOnlyWithBusAccess() throws Exception {
        // Roll 16R11A0501 may track buses: the pick starts BM, and the frame stays on Updates.
        MA main = launch(this, "16R11A0501");
        pick(main, R.id.bus_track);
        next(main, BM.class);
        assertShown(main, R.id.nav_updates, UpdatesFragment.class, "updates", 0);

        // Roll 16R11A0502 may not track buses, so no activity starts and an alert shows instead;
        // its positive button raises a thank-you toast.
        main = launch(this, "16R11A0502");
        pick(main, R.id.bus_track);
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bus Track Notice!", shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Thank you for your Cooperation", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only fields declared on the owner's own class are found; an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
