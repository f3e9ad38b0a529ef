/*
 * Drives the comment flow through FeedScreens. Each test opens a post's comments from a feed row
 * as a given roll, acts on views by id, and lets the main looper run through settle. It then
 * checks both the rows shown and what the server recorded. Sending, deleting, a refused reply, a
 * failed load and a restricted roll are covered. Two tests then go back to the paused post to
 * check that its comment count followed the change. send and delete hold the input and popup steps
 * the tests share.
 */
package com.renraren.saiesh.geethanjali;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends FeedScreens {

    @Test
    public void writeACommentOnAnUpdateAndSeeTheCountOnThePost() throws Exception {
        // Row 2 of updates is post 101, whose two comments come first; row 0 is this roll's own,
        // which the delete test relies on.
        CA screen = openComments("16R11A0501", "updates", 2);
        final RecyclerView list = screen.findViewById(R.id.comment_recyclerview);
        assertEquals("Can first years take part too?", text(list.getChildAt(0), R.id.comment_message));
        // The time text is compared verbatim, double space included, so any change in how a row
        // formats its timestamp breaks this check.
        assertEquals("14/3/2019  11:40 12", text(list.getChildAt(1), R.id.comment_time));

        EditText input = screen.findViewById(R.id.comment_edittext);
        // Sending with the field empty must set an error on the field and add nothing; the later
        // wait for exactly three rows confirms no blank comment went out.
        screen.findViewById(R.id.comment_send).performClick();
        assertEquals("empty comments are not allowed", input.getError().toString());
        // Focus is set on the view and also recorded on the activity's shadow, so code that asks
        // the activity for its current focus finds this input.
        input.requestFocus();
        shadowOf(screen).setCurrentFocus(input);
        input.setText("Where do we register?");
        screen.findViewById(R.id.comment_send).performClick();
        // The notify.php call is a separate request from the comment itself, so the wait needs
        // both the third row and that request before the request list is read.
        settle("the new comment", () -> list.getChildCount() == 3 && !server.requests("notify.php").isEmpty());
        assertEquals("Where do we register?", text(list.getChildAt(2), R.id.comment_message));
        assertEquals("Where do we register?", server.comments("101").get(2).get("message"));
        // The notification must carry the post's picture address, built from the section name and
        // the post id 101.
        assertEquals("https://portal.example/v3/app/images/updates/101.jpg", server.requests("notify.php").get(0).get("image"));

        // Back must finish the screen; the post was paused by openComments, and its count is read
        // only after resume, expecting 2 + 1 = 3.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        post.resume();
        assertEquals("3", postCount());
    }

    @Test
    public void aCommentWithAPercentSignShowsAsTyped() throws Exception {
        CA screen = openComments("16R11A0501", "updates", 2);
        final RecyclerView list = screen.findViewById(R.id.comment_recyclerview);
        // The message is compared character for character in the new row, so any formatting step
        // between the input and the list must leave the percent sign as typed.
        send(screen, "50% of seats are full");
        settle("the new comment", () -> list.getChildCount() == 3);
        assertEquals("50% of seats are full", text(list.getChildAt(2), R.id.comment_message));
    }

    @Test
    public void aRefusedCommentClosesTheDialogAndSaysSo() throws Exception {
        CA screen = openComments("16R11A0501", "updates", 2);
        // A 200 reply whose body has status error counts as a refusal, not as a transport failure.
        server.override("write_comment.php", 200, "{\"status\":\"error\"}");
        send(screen, "Where do we register?");
        // The latest dialog must end up closed, so a refusal cannot leave the screen blocked
        // behind it.
        settle("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your comment was not posted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsThatFailToLoadCloseTheDialogAndSaySo() throws Exception {
        // The override is set before opening, so the very first comments.php call fails;
        // openComments still returns, because its wait needs only the request made and the dialog
        // closed.
        server.override("comments.php", 500, "");
        openComments("16R11A0501", "updates", 2);
        assertEquals("Comments could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void studentDeletesTheirOwnCommentOnly() throws Exception {
        final RecyclerView list = openComments("16R11A0501", "updates", 2).findViewById(R.id.comment_recyclerview);
        // Row 1 belongs to another user, so a long press must raise no popup menu at all, while
        // row 0 must raise one with Delete.
        list.getChildAt(1).performLongClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        list.getChildAt(0).performLongClick();
        delete();
        // After the deletion, the one row left is the other user's comment, and the server keeps
        // one of the two.
        settle("the deletion", () -> list.getChildCount() == 1);
        assertEquals("Priya Sharma", text(list.getChildAt(0), R.id.comment_name));
        assertEquals(1, server.comments("101").size());
    }

    @Test
    public void adminDeletesAnyCommentOnAPlacement() throws Exception {
        // Row 1 of placements holds a single comment, kept as post 201; roll 16R11A0502 is offered
        // Delete on it.
        CA screen = openComments("16R11A0502", "placements", 1);
        final RecyclerView list = screen.findViewById(R.id.comment_recyclerview);
        assertEquals("Is there a bond period?", text(list.getChildAt(0), R.id.comment_message));
        list.getChildAt(0).performLongClick();
        delete();
        settle("the deletion", () -> list.getChildCount() == 0);
        assertEquals(0, server.comments("201").size());

        // The placement screen shows its count in a different view (see postCount), and after
        // resume the count must drop from 1 to 0.
        screen.onBackPressed();
        post.resume();
        assertEquals("0", postCount());
    }

    @Test
    public void bannedUserGetsTheRestrictedNoticeAndNoInput() throws Exception {
        // Roll 16R11A0503 gets both a toast and a snackbar, whose texts differ by a trailing
        // period; the input and send button must be invisible or gone.
        CA screen = openComments("16R11A0503", "updates", 1);
        assertEquals("You are restricted to comment", ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.comment_edittext).getVisibility());
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.comment_send).getVisibility());
        assertEquals("You are restricted to comment.", text(screen.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    /**
     * Records focus only on the shadow and skips requestFocus; the first test performs the full
     * sequence, including the empty-field check.
     */
    private static void send(CA screen, String comment) {
        EditText input = screen.findViewById(R.id.comment_edittext);
        shadowOf(screen).setCurrentFocus(input);
        input.setText(comment);
        screen.findViewById(R.id.comment_send).performClick();
    }

    /** Picks Delete in the comment's popup menu. */
    private static void delete() {
        // Idling the main looper lets whatever the menu action queued run before the caller's
        // settle starts polling.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete_comment, 0);
        shadowOf(getMainLooper()).idle();
    }
}
