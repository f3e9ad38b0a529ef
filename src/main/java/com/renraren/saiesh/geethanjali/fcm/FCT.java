package com.renraren.saiesh.geethanjali.fcm;

import android.content.SharedPreferences;
import android.util.Log;

import com.a.a.a.i;
import com.a.a.a.j;
import com.a.a.m;
import com.a.a.r;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;

import crypto.text.util.StringCipher;

/**
 * Uploads each refreshed token together with the "rln" preference value.
 */
public class FCT extends FirebaseInstanceIdService {
    String token;
    StringCipher rollEncoder;

void sendRegistrationToServer(final String refreshedToken){
    // The token is saved locally before the upload, so it is kept even if the request fails. Both
    // callbacks are empty, so failures are neither reported nor retried.
    final SharedPreferences prefs = getSharedPreferences("Geethanjali", 0);
    prefs.edit().putString("token", refreshedToken).apply();
    String url="https://college-apps.example/v3/insertToken.php";
    i insertReq=new i(1, url, new m.b_2<String>() {
        @Override
        public void a(String response) {

        }
    }, new m.a_2() {
        @Override
        public void a(r error) {

        }
    }){
        @Override
        protected Map<String, String> l() {
            HashMap<String,String> map=new HashMap<>();
            // Reads "rln" from the same "Geethanjali" preferences when the request is sent; the
            // value is null if nothing is stored.
            map.put("roll",rollEncoder.encode(prefs.getString("rln",null)));
            map.put("token",refreshedToken);
            return map;
        }
    };

    j.a(this).a(insertReq);


}

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().d();

        // Logs only that a token arrived, never its value.
        Log.d("TOKEN ID", "Refreshed token received");

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(refreshedToken);
    }
}
