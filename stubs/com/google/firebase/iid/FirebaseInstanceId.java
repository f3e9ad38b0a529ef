// Stand-in for Firebase Instance ID (FirebaseInstanceId): a random push token generated for this
// install and kept for the life of the process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        token = hex.toString();
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The push token.
     */
    public String getToken() {
        return token;
    }
}
