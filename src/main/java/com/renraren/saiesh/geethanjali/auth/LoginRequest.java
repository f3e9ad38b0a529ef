package com.renraren.saiesh.geethanjali.auth;

import com.a.a.a.i;
import com.a.a.m;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends roll, password and the FCM token under the keys the login script reads.
 */
public class LoginRequest extends i {
    private Map<String, String> params;

    LoginRequest(String roll, String password, m.b_2<String> listener, m.a_2 errorListener){
        super(1, "https://www.app.example/v3/app/auth/login/applogin.php", listener, errorListener);
        params = new HashMap<>();
        params.put("roll",roll);
        params.put("password",password);
        // The token is read when the request is built, not when it is sent.
        params.put("fcm_token", FirebaseInstanceId.a().d());
    }

    /**
     * Same fields as above, posted to a caller-supplied URL.
     */
    public LoginRequest(String roll, String password, String url, m.b_2<String> listener, m.a_2 errorListener){
        super(1, url, listener, errorListener);
        params = new HashMap<>();
        params.put("roll",roll);
        params.put("password",password);
        params.put("fcm_token", FirebaseInstanceId.a().d());
    }

    @Override
    protected Map<String, String> l() {
        return params;
    }
}
