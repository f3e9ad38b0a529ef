// Stand-in for Firebase Auth's invalid-credentials exception (FirebaseAuthInvalidCredentialsException),
// under the name the callers use: a malformed phone number or a wrong verification code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class h extends FirebaseException {

    public h(String message) {
        super(message);
    }
}
