/*
 * Checks the updates and placements feeds as a logged-in roll sees them, and the pull-to-refresh
 * path on a feed and on a post's likes list. Each test opens a feed through FeedScreens and reads
 * rows once their titles show. It then changes the server's data or replies, and waits for the
 * list to follow. pull plays a whole touch gesture and finishes the spinner by hand. post sends a
 * form directly, so a refresh has something new to show.
 */
package com.renraren.saiesh.geethanjali;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.sackcentury.shinebuttonlib.ShineButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedsTest extends FeedScreens {

    @Test
    public void updatesFeedShowsServerRowsAndPullToRefreshReloads() throws Exception {
        final RecyclerView list = openFeed("16R11A0501", "updates");
        View first = row(list, 0);
        assertEquals("Library open till 9 pm during exams", text(first, R.id.title));
        assertEquals("posted at 18/3/2019 09:15", text(first, R.id.time));
        // Four texts are joined with spaces, so a single assertion covers likes, views, poster
        // name and poster role.
        assertEquals("0 Likes 17 views Priya Sharma admin", text(first, R.id.likes_count_id) + " "
                + text(first, R.id.views_count_id) + " " + text(first, R.id.admin_name) + " " + text(first, R.id.admin_type));
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 2 has two comments and is already liked by this roll, so its like button starts
        // checked.
        assertEquals("2", text(row(list, 2), R.id.comments_count_id));
        assertTrue(((ShineButton) row(list, 2).findViewById(R.id.po_image2)).isChecked());

        // Roll 16R11A0502 likes post 103 outside the app; 103 is row 0's post, so after the reload
        // row 0 must go from 0 to 1 like.
        post("fav.php", "type=updates&id=103&roll=16R11A0502&liked=true");
        // Counting Volley NetworkDispatcher threads before and after the pull checks that the
        // reload does not start another request queue, since each queue starts dispatcher threads
        // of its own.
        long threads = dispatchers();
        pull((SwipeRefreshLayout) main.findViewById(R.id.refresh_feeds));
        settle("the reloaded like count", () -> text(row(list, 0), R.id.likes_count_id).equals("1 Likes"));
        assertEquals("the reload reuses the feed's request threads", threads, dispatchers());
    }

    @Test
    public void failedLikesReloadClosesItsProgressAndEmptiesTheList() throws Exception {
        // Tapping row 2's like count opens a dialog listing the two users who liked it.
        row(openFeed("16R11A0501", "updates"), 2).findViewById(R.id.likes_count_id).performClick();
        Dialog likes = ShadowDialog.getLatestDialog();
        final RecyclerView people = likes.findViewById(R.id.recyclerview);
        settle("the likers", () -> people.getChildCount() == 2);
        // After the 500 reply, the dialog's progress must close and the two earlier likers must be
        // cleared rather than left on screen.
        server.override("liked.php", 500, "");
        pull((SwipeRefreshLayout) likes.findViewById(R.id.refresh_feeds));
        settle("the progress to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, people.getChildCount());
    }

    @Test
    public void placementsFeedFromTheDrawerShowsServerRows() throws Exception {
        RecyclerView list = openFeed("16R11A0501", "placements");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Campus drive: Bluewave Systems", text(row(list, 0), R.id.title));
        assertEquals("posted at 17/3/2019 11:45", text(row(list, 0), R.id.time));
        assertEquals("2 Likes", text(row(list, 1), R.id.likes_count_id));
    }

    @Test
    public void placementsWithAnErrorStatusShowNoRows() throws Exception {
        // The override is set before updates opens; placements is then reached through pick, and a
        // 200 reply with status error must leave the list empty.
        server.override("placements.php", 200, "{\"status\":\"error\"}");
        openFeed("16R11A0501", "updates");
        final RecyclerView list = MainSectionsTest.pick(main, R.id.nav_placements).getView().findViewById(R.id.recyclerview);
        // The wait also requires the placements request to be seen, so an empty list from before
        // any load cannot pass the check.
        settle("the emptied list", () -> !server.requests("placements.php").isEmpty() && list.getChildCount() == 0);
    }

    private static long dispatchers() {
        // Counts live threads of that type across the whole process, so the figure includes every
        // request queue that is running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** A finger's pull down the list. The spinner animation ends in a draw pass, which Robolectric skips. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Down at y 20, moves every 40 px to 800, then up; each event's time grows with y, so the
        // drag has a steady speed and is long enough to start a refresh.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 800; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        // SwipeRefreshLayout reports the refresh once its circle's animation ends, so
        // onAnimationEnd is invoked by reflection on each child whose class is named
        // CircleImageView.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(swipe.getChildAt(i));
        }
    }

    /** Another user's request, sent straight to the stand-in server. */
    private void post(String script, String form) throws Exception {
        // Goes to the server's local port without the app, and the 200 check makes a failed write
        // fail here, not later inside a wait.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/v3/app/auth/actions/" + script).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }
}
