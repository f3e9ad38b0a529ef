/*
 * Tests how FC turns incoming push messages into notifications, and how FCT handles a new token.
 * push builds a RemoteMessage from a notification title and body plus alternating data keys and
 * values. It clears earlier notifications, hands the message to a freshly created FC and returns
 * what was posted. The data's notification_type picks the screen that the notification opens.
 */
package com.renraren.saiesh.geethanjali.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.renraren.saiesh.geethanjali.AppTestBase;
import com.renraren.saiesh.geethanjali.CCA;
import com.renraren.saiesh.geethanjali.PMTSN;
import com.renraren.saiesh.geethanjali.SS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /**
     * The application's NotificationManager, whose shadow records every post.
     */
    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /** Pushes the message to FC as the push host would; returns what it posted, or null. */
    private Notification push(String title, String body, String... data) {
        Map<String, String> map = new HashMap<>();
        // data alternates key and value. An odd count throws at i + 1, and a repeated key keeps
        // its last value.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // Cancelling first leaves only this message's notification in the shadow's list, so the
        // first entry is the one just posted.
        manager.cancelAll();
        // Only create runs; the message is delivered by a direct call to onMessageReceived.
        Robolectric.buildService(FC.class).create().get().onMessageReceived(new RemoteMessage(map, title, body));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static Intent opens(Notification n) {
        // Reads the intent saved in the notification's PendingIntent, which a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void dataMessagesOpenTheScreenOfTheirType() {
        // A null notification title and body leave the data alone to drive the notification. The +
        // in the data title is expected to show as a space.
        Notification n = push(null, null, "title", "New+drive", "body", "Infosys", "message", "Apply",
                "notification_type", "Placements", "id", "202");
        assertEquals("New drive", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PMTSN.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("202", opens(n).getStringExtra("id"));

        n = push(null, null, "title", "t", "body", "b", "message", "m", "notification_type", "updates", "id", "103");
        // updates opens CCA with both the id and the type, while Placements above opens PMTSN with
        // the id only.
        assertEquals(CCA.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("103", opens(n).getStringExtra("id"));
        assertEquals("updates", opens(n).getStringExtra("type"));

        // events opens SS. Its image URL is fetched and attached as the big picture, expected to
        // be 8 pixels wide.
        n = push(null, null, "title", "t", "body", "b", "message", "m", "notification_type", "events",
                "image", "https://portal.example/v3/app/images/updates/101.jpg");
        assertEquals(SS.class.getName(), opens(n).getComponent().getClassName());
        Bitmap picture = (Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(8, picture.getWidth());
    }

    @Test
    public void plainMessageUsesItsTitleAndBodyAndOpensSplash_missingTitlePostsNothing() {
        // When the notification has a title and body, these are shown instead of the data's title
        // and body.
        Notification n = push("Holiday", "College closed tomorrow", "title", "x", "body", "y");
        assertEquals("Holiday", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("College closed tomorrow", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SS.class.getName(), opens(n).getComponent().getClassName());

        // Here the data has no title key, so nothing may be posted even though the notification
        // has a title.
        assertNull(push("Holiday", "College closed", "body", "y", "message", "m", "notification_type", "updates"));
    }

    @Test
    public void refreshedTokenIsStoredAndUploadedWithTheRoll() throws Exception {
        storeLogin("16R11A0501");
        Robolectric.buildService(FCT.class).create().get().onTokenRefresh();
        final String token = FirebaseInstanceId.getInstance().getToken();
        // The upload does not finish within the call, so the test polls the server for the token
        // recorded against the stored roll.
        waitFor("the token upload", () -> token.equals(server.token("16R11A0501")));
        // The token is also kept in the preferences, readable as plain text.
        assertEquals(token, prefs().getString("token", null));
    }
}
