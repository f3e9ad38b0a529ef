// Stand-in for Firebase's base exception (com.google.firebase.FirebaseException): the type that
// phone verification failures are reported with.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
