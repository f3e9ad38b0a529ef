/*
 * Robolectric tests for the post feeds, built on the helpers in FeedScreens. Each test opens a
 * feed for a roll number with openFeed, acts on a row of the returned RecyclerView, and checks
 * both the row's text and the record the server holds for that post. settle polls until a
 * condition holds, because the app finishes its network work asynchronously. The tests that open a
 * post then take the activity that next() reports as started. They share
 * assertSharesShowsAndDownloads, which runs share, full-screen view and long-press save in that
 * order, because each step reads the intent or dialog that the step before left as the latest.
 */
package com.renraren.saiesh.geethanjali;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sackcentury.shinebuttonlib.ShineButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostsTest extends FeedScreens {

    @Test
    public void likeAndUnlikeFollowTheServerAndTheDialogListsWhoLiked() throws Exception {
        // The first row is post 103, whose like count starts at 0. One click must give "1 Likes"
        // and a second click must bring it back to "0 Likes", with the server count following each
        // time.
        final RecyclerView list = openFeed("16R11A0501", "updates");
        ShineButton like = row(list, 0).findViewById(R.id.po_image2);
        like.performClick();
        // Waiting on the label, rather than asserting at once, gives the asynchronous request time
        // to reach the server before its stored count is read.
        settle("the like", () -> text(row(list, 0), R.id.likes_count_id).equals("1 Likes"));
        assertTrue(like.isChecked());
        assertEquals("1", server.post("103").get("likes"));
        like.performClick();
        settle("the unlike", () -> text(row(list, 0), R.id.likes_count_id).equals("0 Likes"));
        assertFalse(like.isChecked());
        assertEquals("0", server.post("103").get("likes"));

        // Tapping the count on the third row opens a dialog whose title carries the number of
        // likers. Its list fills only after a fetch, hence the wait for two children.
        row(list, 2).findViewById(R.id.likes_count_id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2 People Liked", shadowOf(dialog).getTitle().toString());
        final RecyclerView people = dialog.findViewById(R.id.recyclerview);
        settle("the people who liked it", () -> people.getChildCount() == 2);
        assertEquals("Ravi Kumar", text(people.getChildAt(0), R.id.liked_name));
        assertEquals("Priya Sharma", text(people.getChildAt(1), R.id.liked_name));
    }

    @Test
    public void openingAnUpdateCountsAViewAndItSharesShowsAndDownloads() throws Exception {
        final RecyclerView list = openFeed("16R11A0501", "updates");
        row(list, 0).performClick();
        final CCA post = next(main, CCA.class);
        // Opening the post counts the view, so row 0's label must move to 18 views without the
        // test refreshing the feed.
        settle("the view count", () -> text(row(list, 0), R.id.views_count_id).equals("18 views"));
        assertEquals("18", server.post("103").get("views"));
        final View screen = post.getWindow().getDecorView();
        settle("the post", () -> text(screen, R.id.card_title).length() > 0);
        // Title and date are joined with a space so that one expected string covers both,
        // including the "posted at:-" prefix the date view shows.
        assertEquals("Library open till 9 pm during exams posted at:- 18/3/2019 09:15", text(screen, R.id.card_title) + " " + text(screen, R.id.card_date));
        assertTrue(text(screen, R.id.content).startsWith("The central library stays open"));
        assertSharesShowsAndDownloads(post, post.findViewById(R.id.card_image), "*Library open till 9 pm during exams*", "Campus");
    }

    @Test
    public void openingAPlacementCountsAViewAndItSharesShowsAndDownloads() throws Exception {
        final RecyclerView list = openFeed("16R11A0501", "placements");
        row(list, 0).performClick();
        PMTSN post = next(main, PMTSN.class);
        settle("the view count", () -> text(row(list, 0), R.id.views_count_id).equals("32 views"));
        final ViewGroup fields = post.findViewById(R.id.linear_layout);
        settle("the post", () -> fields.getChildCount() > 0);
        // Gathers every TextView child in order, each followed by '|'. One string comparison then
        // checks the labels, the values and the trailing newlines the screen puts after each
        // value.
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof TextView) texts.append(((TextView) fields.getChildAt(i)).getText()).append('|');
        }
        assertEquals("Campus drive: Bluewave Systems\n|Posted at:- 17/3/2019 11:45\n|COMPANY:|Bluewave Systems\n|ROLE:|Associate Engineer\n|"
                + "PACKAGE:|3.6 LPA\n|ELIGIBILITY:|B.Tech (all branches), 60% throughout\n|", texts.toString());
        // The placement picture is looked up by the numeric id 404, not a resource id, and
        // downloads from this screen go to a different folder than updates.
        assertSharesShowsAndDownloads(post, post.findViewById(404), "*Campus drive: Bluewave Systems*", "CampusApp");
    }

    @Test
    public void longPressingAPlacementPictureOnlyAsksToDownloadIt() throws Exception {
        row(openFeed("16R11A0501", "placements"), 0).performClick();
        final PMTSN post = next(main, PMTSN.class);
        settle("the picture", () -> post.findViewById(404) != null);
        View image = post.findViewById(404);
        // A down event and an up event one second of main-looper time apart form a long press. The
        // idleFor lets the long-press timeout fire between them. The test then checks only that an
        // AppCompat alert dialog appears.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    /** Share sends the title, a tap shows the picture full screen, a long press saves it once storage is granted. */
    private static void assertSharesShowsAndDownloads(Activity post, View image, String title, String folder) {
        // Share starts a chooser. The first line of the wrapped intent's text must be the title
        // wrapped in asterisks.
        post.findViewById(R.id.image_share).performClick();
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(title, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).split("\n")[0]);

        // Tapping the picture shows a dialog, and tapping the enlarged image inside it must close
        // that dialog again.
        image.performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        full.findViewById(R.id.click_image).performClick();
        assertFalse(full.isShowing());

        // A long press first asks for the storage permission. The test grants it and presses the
        // positive button of the app's alert, then idles so that the save can run.
        image.performLongClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(post).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Exactly one non-empty file must land in the folder at the top of external storage, and
        // its name must start with that folder's name.
        File[] saved = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith(folder) && saved[0].length() > 0);
    }
}
