/*
 * Builds a Volley POST that carries ten registration fields as form parameters to a fixed
 * endpoint; getParams returns the map filled in the constructor.
 */
package com.renraren.saiesh.geethanjali.auth;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends StringRequest {
    private Map<String, String> params;

    public RegisterRequest(String rollNo, String name, String dob, String password, String mobile, String email, String pin, String image, String auth, String type, Response.Listener<String> listener) {
        // The error listener is null, so a caller that needs failure handling overrides
        // deliverError, as RA does.
        super(Request.Method.POST, "https://app.example/v3/app/auth/register/register.php",listener, null);
        params = new HashMap<>();
        // Values are stored exactly as given, nulls included.
        try{
            params.put("rollno",rollNo);
            params.put("name",name);
            params.put("dob",dob);
            params.put("password",password);
            params.put("mobile",mobile);
            params.put("email",email);
            params.put("pin",pin);
            params.put("image",image);
            params.put("auth",auth);
            params.put("type",type);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
