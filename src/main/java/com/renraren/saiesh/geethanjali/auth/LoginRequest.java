/*
 * Builds a Volley POST that sends a roll number, a password and the device's Firebase messaging
 * token as form fields. The token is read when the request is built, and getParams hands Volley
 * the map filled there.
 */
package com.renraren.saiesh.geethanjali.auth;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends StringRequest {
    private Map<String, String> params;

    /**
     * Package-private form bound to the fixed login endpoint; the public constructor below differs
     * only in taking the URL.
     */
    LoginRequest(String roll, String password, Response.Listener<String> listener, Response.ErrorListener errorListener){
        super(Request.Method.POST, "https://www.app.example/v3/app/auth/login/applogin.php", listener, errorListener);
        params = new HashMap<>();
        params.put("roll",roll);
        params.put("password",password);
        params.put("fcm_token", FirebaseInstanceId.getInstance().getToken());
    }

    public LoginRequest(String roll, String password, String url, Response.Listener<String> listener, Response.ErrorListener errorListener){
        super(Request.Method.POST, url, listener, errorListener);
        params = new HashMap<>();
        params.put("roll",roll);
        params.put("password",password);
        params.put("fcm_token", FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * Volley calls this while building the body, so the fields are form-encoded from the
     * constructor's map.
     */
    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
