/*
 * Keeps the server's copy of this device's Firebase registration token current. When Firebase
 * reports a new token, onTokenRefresh fetches it and sendRegistrationToServer saves it under
 * "token" in the "Geethanjali" preferences. It then POSTs the token, together with the decrypted
 * stored roll value, to the insertToken endpoint through Volley. The response and error callbacks
 * are empty, so the outcome is neither checked nor retried.
 */
package com.renraren.saiesh.geethanjali.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;

import se.simbio.encryption.Encryption;

public class FCT extends FirebaseInstanceIdService {
    String token;
    /**
     * Used only in getParams to decrypt the stored roll value.
     */
    Encryption cipher = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", new byte[16]);

void sendRegistrationToServer(final String refreshedToken){
    final SharedPreferences prefs = getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);
    prefs.edit().putString("token", refreshedToken).apply();
    String url="https://college-apps.example/v3/insertToken.php";
    StringRequest insertReq=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }){
        @Override
        protected Map<String, String> getParams() {
            HashMap<String,String> map=new HashMap<>();
            map.put("roll",cipher.decryptOrNull(prefs.getString("rln",null)));
            map.put("token",refreshedToken);
            return map;
        }
    };

    // A new request queue is created on each call.
    Volley.newRequestQueue(this).add(insertReq);


}

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("TOKEN ID", "Refreshed token received");

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(refreshedToken);
    }
}
