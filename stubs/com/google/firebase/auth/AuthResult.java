// Stand-in for Firebase Auth's sign-in result: it holds the user the sign-in produced.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    /**
     * The signed-in user.
     */
    public FirebaseUser getUser() {
        return user;
    }
}
