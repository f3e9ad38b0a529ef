// Stand-in for Firebase Auth's phone verification (PhoneAuthProvider): each request issues a fresh
// verification id and a random 6-digit code for the number. The code "arrives by SMS" by being
// logged, and lastCodeSentTo(number) tells tests the last code sent to a number.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Issued verifications, by verification id. */
    private static final Map<String, Verification> VERIFICATIONS = new HashMap<>();
    /** The last code sent to each number. */
    private static final Map<String, String> LAST_CODES = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Sends a new code to phoneNumber, which must be "+" followed by digits. The callbacks run on the
     * main thread: onCodeSent with the new verification id, or onVerificationFailed with
     * FirebaseAuthInvalidCredentialsException for a malformed number. The timeout and the activity are accepted but not used: codes are never
     * read back from an SMS automatically, so onVerificationCompleted is not called.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]+")) {
            final FirebaseAuthInvalidCredentialsException error = new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect: " + phoneNumber);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(error);
                }
            });
            return;
        }

        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (VERIFICATIONS) {
            VERIFICATIONS.put(verificationId, new Verification(phoneNumber, code));
            LAST_CODES.put(phoneNumber, code);
        }
        Log.i(TAG, "SMS to " + phoneNumber + ": " + code + " is your verification code.");

        final ForceResendingToken token = new ForceResendingToken();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, token);
            }
        });
    }

    /**
     * A resend with the token from onCodeSent. The stand-in sends a new code on every request, so
     * the token changes nothing here.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The last code sent to phoneNumber, or null if none was sent.
     */
    public static String lastCodeSentTo(String phoneNumber) {
        synchronized (VERIFICATIONS) {
            return LAST_CODES.get(phoneNumber);
        }
    }

    /**
     * The number the credential's verification id was issued for, if the credential carries the code
     * issued with that id; otherwise null.
     */
    static String numberVerifiedBy(PhoneAuthCredential credential) {
        Verification verification;
        synchronized (VERIFICATIONS) {
            verification = VERIFICATIONS.get(credential.getVerificationId());
        }
        if (verification == null || !verification.code.equals(credential.getSmsCode())) {
            return null;
        }
        return verification.phoneNumber;
    }

    private static final class Verification {
        final String phoneNumber;
        final String code;

        Verification(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }
    }

    /**
     * Handed to onCodeSent with each new code.
     */
    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public abstract void onCodeSent(String verificationId, ForceResendingToken token);
    }
}
