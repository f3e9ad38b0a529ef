package com.renraren.saiesh.geethanjali;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Opens the feeds in MA after a login, and the posts and comments from them, as a user would. */
@Config(qualifiers = "w360dp-h2400dp")
public abstract class FeedScreens extends AppTestBase {
    protected MA main;
    protected ActivityController<? extends Activity> post;

    /** Logs in, opens MA (for placements, via the drawer); returns the feed's list once shown. */
    protected RecyclerView openFeed(String roll, String tag) throws Exception {
        storeLogin(roll);
        main = Robolectric.buildActivity(MA.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        if (tag.equals("placements")) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_placements, 0);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recyclerview);
        row(list, 0);
        return list;
    }

    /** Opens the feed, row pos, then its comment bar; returns CA once loaded (the post is paused). */
    protected CA openComments(String roll, String tag, int pos) throws Exception {
        row(openFeed(roll, tag), pos).performClick();
        Class<? extends Activity> type = tag.equals("updates") ? CCA.class : PMTSN.class;
        post = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup();
        settle("the post", () -> postCount().length() > 0);
        post.get().findViewById(R.id.comment_toolbar).performClick();
        post.pause();
        CA comments = next(post.get(), CA.class);
        settle("the comments", () -> !server.requests("comments.php").isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        return comments;
    }

    /** The comment count the post screen shows. */
    protected String postCount() {
        return text(post.get().getWindow().getDecorView(),
                post.get() instanceof CCA ? R.id.toolbar_comments_count : R.id.placements_toolbar_comments_count);
    }

    /** The row at pos once it shows its post (the shimmer clears 1 s after the data). */
    protected static View row(final RecyclerView list, final int pos) throws Exception {
        settle("row " + pos, () -> list.findViewHolderForAdapterPosition(pos) != null
                && text(list.findViewHolderForAdapterPosition(pos).itemView, R.id.title).length() > 0);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** waitFor that also lets the app's delayed posts run. */
    protected static void settle(String what, final Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
