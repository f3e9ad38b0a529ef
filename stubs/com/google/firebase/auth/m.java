// Stand-in for Firebase Auth's signed-in user (FirebaseUser), under the name the callers use. A user
// signed in by phone carries the number that received the verification code.
package com.google.firebase.auth;

public class m {

    private final String phoneNumber;

    m(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The user's phone number, as it was passed to verifyPhoneNumber.
     */
    public String e() {
        return phoneNumber;
    }
}
