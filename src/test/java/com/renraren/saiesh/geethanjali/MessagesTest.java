/*
 * Checks the unread-message snackbar and the inbox activity Mess, which requests messages.php,
 * lists the rows and reloads on refresh. The server records messages.php calls in order, and tests
 * read their parameters by index. From a launch, the count call comes first, then the inbox's list
 * call carrying the roll. Tests wait on row counts, request counts and the wait dialog closing,
 * swapping the reply to cover no messages, an empty body and an error status.
 */
package com.renraren.saiesh.geethanjali;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestBase {

    /**
     * Returns null while no snackbar is attached, so it also serves as a wait condition.
     */
    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * findViewByPosition returns null for a row that is not laid out, so callers read rows only
     * after the adapter holds them.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    @Test
    public void unreadCountOffersTheInboxWhichListsAndRefreshesTheMessages() throws Exception {
        final MA main = MainSectionsTest.launch(this, "16R11A0501");
        // This roll has two messages, so the snackbar's count must read 2.
        waitFor("the unread-count snackbar", () -> snackbar(main) != null);
        assertEquals("You have got 2 messages", snackbar(main));
        main.findViewById(R.id.snackbar_action).performClick();
        final Mess inbox = next(main, Mess.class);

        final RecyclerView list = inbox.findViewById(R.id.recyclerview);
        waitFor("the messages", () -> list.getAdapter().getItemCount() == 2);
        // A short idle after the rows appear gives the wait dialog time to close before it is
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Priya Sharma", row(list, 0, R.id.comment_name));
        assertEquals("Please collect your bus pass from the transport office.", row(list, 0, R.id.comment_message));
        assertEquals("Placement Cell", row(list, 1, R.id.comment_name));
        // Request 0 is launch's unread count, sent with count=true; request 1 is the inbox's list
        // call, sent with the roll.
        assertEquals("true", server.requests("messages.php").get(0).get("count"));
        assertEquals("16R11A0501", server.requests("messages.php").get(1).get("roll"));

        // Pull to refresh asks again and replaces the rows rather than adding to them.
        inbox.onRefresh();
        // Request 2 is the refresh: it must send count=false, replace the rows so two remain
        // rather than four, and stop the spinner.
        waitFor("the second list request", () -> server.requests("messages.php").size() == 3
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("false", server.requests("messages.php").get(2).get("count"));
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(((SwipeRefreshLayout) inbox.findViewById(R.id.refresh_feeds)).isRefreshing());
    }

    @Test
    public void reloadThatFindsNoMessagesTakesTheOldRowsAway() throws Exception {
        storeLogin("16R11A0501");
        Mess inbox = Robolectric.buildActivity(Mess.class).setup().get();
        final RecyclerView list = inbox.findViewById(R.id.recyclerview);
        waitFor("the messages", () -> list.getChildCount() == 2);
        // A 200 reply with status 404 means no messages, and the refresh must clear the two rows
        // already shown.
        server.override("messages.php", 200, "{\"status\":\"404\"}");
        inbox.onRefresh();
        waitFor("the rows to go", () -> list.getChildCount() == 0);
    }

    @Test
    public void emptyOrUnknownReplyClosesTheWaitDialog() throws Exception {
        storeLogin("16R11A0501");
        server.override("messages.php", 200, "");
        Mess inbox = Robolectric.buildActivity(Mess.class).setup().get();
        waitFor("the empty reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Waiting for a second request keeps this check from passing on the dialog already closed
        // after the empty reply.
        server.override("messages.php", 200, "{\"status\":\"error\"}");
        inbox.onRefresh();
        waitFor("the error reply", () -> server.requests("messages.php").size() == 2
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withNoMessagesTheToolbarOpensAnInboxSayingSo() throws Exception {
        final MA main = MainSectionsTest.launch(this, "16R11A0502");
        // Waits for launch's count request, so that the inbox's requests come after it.
        waitFor("the unread-count request", () -> server.requests("messages.php").size() == 1);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.messages, 0);
        // The inbox must show its own no-messages snackbar and an empty list, while the launched
        // activity shows no snackbar for a roll with nothing unread.
        final Mess inbox = next(main, Mess.class);
        waitFor("the no-messages snackbar", () -> snackbar(inbox) != null);
        assertEquals("You have no Messages", snackbar(inbox));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((RecyclerView) inbox.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertNull(snackbar(main));
    }
}
