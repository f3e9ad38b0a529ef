// Stand-in for Firebase Cloud Messaging's service (FirebaseMessagingService): a plain Service whose
// onMessageReceived subclasses override; the pushing side (tests) calls it with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called for each push message. Does nothing here.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
