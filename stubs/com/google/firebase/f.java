// Stand-in for Firebase's too-many-requests exception (FirebaseTooManyRequestsException), under the
// name the callers use.
package com.google.firebase;

public class f extends FirebaseException {

    public f(String message) {
        super(message);
    }
}
