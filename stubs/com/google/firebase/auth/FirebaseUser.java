// Stand-in for Firebase Auth's signed-in user (FirebaseUser). A user signed in by phone carries the
// number that received the verification code.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The user's phone number, as it was passed to verifyPhoneNumber.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
