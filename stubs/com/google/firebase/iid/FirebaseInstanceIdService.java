// Stand-in for Firebase Instance ID's service (FirebaseInstanceIdService): a plain Service whose
// onTokenRefresh subclasses override; it does not bind.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token changes. Does nothing here.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
