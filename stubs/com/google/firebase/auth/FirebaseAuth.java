// Stand-in for Firebase Auth's phone sign-in (FirebaseAuth): signs in with a PhoneAuthCredential
// that PhoneAuthProvider issued, keeps the current user for the process, and signs out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in with the credential. The task completes on the main thread: it succeeds only when the
     * credential's code is the one issued with its verification id, and the new current user carries
     * that verification's phone number; any other code fails it with
     * FirebaseAuthInvalidCredentialsException.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<AuthResult>();
        final String phoneNumber = PhoneAuthProvider.numberVerifiedBy(credential);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (phoneNumber == null) {
                    source.setException(new FirebaseAuthInvalidCredentialsException(
                            "The sms verification code used to create the phone auth credential is invalid."));
                } else {
                    FirebaseUser user = new FirebaseUser(phoneNumber);
                    currentUser = user;
                    source.setResult(new AuthResult(user));
                }
            }
        });
        return source.getTask();
    }

    /**
     * The signed-in user, or null when signed out.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs out.
     */
    public void signOut() {
        currentUser = null;
    }
}
