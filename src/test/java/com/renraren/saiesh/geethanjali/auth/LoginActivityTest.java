/*
 * Robolectric tests of the login screen, plus helpers that LogoutTest and RegisterTest import
 * statically. The helpers act as a user would. open builds and resumes LoginActivity, type and
 * logIn fill TextInputLayouts and click, and press fills and clicks the latest AlertDialog. Each
 * step then idles the main looper so that work posted by the click runs. Server replies,
 * preferences and polling come from AppTestBase through server, stored, prefs and waitFor. The
 * waitFor helpers poll until a dialog title, toast, field or started screen appears, rather than
 * checking only once.
 */
package com.renraren.saiesh.geethanjali.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.renraren.saiesh.geethanjali.AppTestBase;
import com.renraren.saiesh.geethanjali.CA;
import com.renraren.saiesh.geethanjali.MA;
import com.renraren.saiesh.geethanjali.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    /**
     * Passing null gives the screen no intent extras. setup runs create, start and resume, and
     * idling then runs whatever the screen posted while starting.
     */
    static LoginActivity open(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return login;
    }

    /**
     * Assumes layout is a TextInputLayout with an EditText child, so any other id fails with a
     * cast or null error.
     */
    static void type(Activity screen, int layout, String text) {
        ((TextInputLayout) screen.findViewById(layout)).getEditText().setText(text);
    }

    /**
     * Gives null when the field shows no error, which lets a test check that a field was not
     * flagged.
     */
    static CharSequence error(Activity screen, int layout) {
        return ((TextInputLayout) screen.findViewById(layout)).getError();
    }

    /** Types into the latest dialog's fields (id, text, ...) and presses its button. */
    static void press(int button, Object... idsAndTexts) {
        // Only the most recently shown AlertDialog is used, so the dialog opened by the previous
        // step is the one that gets filled.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // idsAndTexts must alternate an Integer view id and a String text. An odd length throws at
        // i + 1, and a wrong type throws ClassCastException. With no pairs, press only clicks the
        // button.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // Idling after the click lets a dialog or toast posted by the button's listener appear
        // before the caller checks for it.
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void waitForDialog(final String title) throws Exception {
        // The shadow gives the title as a CharSequence, so it is turned into a String before
        // comparing. A stale dialog with another title keeps the wait going.
        waitFor("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    static void waitForToast(final String text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with the same text satisfies this
        // at once unless ShadowToast is reset first.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitForField(final int id) throws Exception {
        // Recognises a dialog by one of its views rather than by its title, which is how the OTP
        // and new-PIN dialogs are found.
        waitFor("a dialog with the field", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
    }

    /** Gives the code sent to the number, and a wrong one, once the OTP dialog shows. */
    static String[] waitForOtp(String number) throws Exception {
        // Waits for the dialog that holds the OTP field before asking the provider which code it
        // recorded for the number.
        waitForField(R.id.otp_edt_layout);
        String code = PhoneAuthProvider.lastCodeSentTo(number);
        // The wrong code differs only in its first character. For example, 123456 gives 223456 and
        // 482913 gives 182913. The code must not be empty.
        return new String[]{code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1)};
    }

    /** Waits for the latest dialog, the wait dialog of a failed request, to close. */
    static void waitForClose() throws Exception {
        // Only the latest dialog of any kind is checked, so the wait dialog must be the last one
        // opened.
        waitFor("the wait dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Clicks even when a field is empty, leaving validation to the screen.
     */
    public static void logIn(LoginActivity login, String roll, String password) {
        type(login, R.id.til_username, roll);
        type(login, R.id.til_password, password);
        login.findViewById(R.id.bt_login).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits until the screen has been started and gives its intent. */
    static Intent waitForStart(final Activity from, final Class<?> screen) throws Exception {
        // Peeking leaves the queue untouched while waiting. Only the head of the queue is
        // compared, so if another screen was started first, this never matches.
        waitFor(screen.getSimpleName() + " to open", () -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            return started != null && started.getComponent() != null
                    && screen.getName().equals(started.getComponent().getClassName());
        });
        // Taking the intent off the queue lets a later waitForStart, or a null check, see the next
        // start.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void goodLoginStoresTheProfileEncryptedAndOpensMain() throws Exception {
        LoginActivity login = open(null);
        // The roll is typed in lower case, and the request and the stored roll are expected in
        // upper case.
        logIn(login, "16r11a0501", "Student@123");
        waitForStart(login, MA.class);
        assertTrue(login.isFinishing());
        assertEquals("16R11A0501", server.requests("applogin.php").get(0).get("roll"));
        assertEquals("16R11A0501", stored("rln"));
        // stored must give back the plain password while the raw preference value must differ from
        // it, so the credentials are not kept as plain text.
        assertEquals("Student@123", stored("crds"));
        assertEquals("1", stored("bnble"));
        assertNotEquals("Student@123", prefs().getString("crds", null));
    }

    @Test
    public void badFormSendsNothingWrongCredentialsToastBannedDialog() throws Exception {
        LoginActivity login = open(null);
        // Each invalid form must set an error on its field and send nothing. The loop below proves
        // this, since every recorded request carries the one password that passed validation.
        logIn(login, "", "Student@123");
        assertEquals("Enter a Username", error(login, R.id.til_username));
        // 16R1 has 4 characters, below the 6 needed.
        logIn(login, "16R1", "Student@123");
        assertEquals("Minimum 6 Characters", error(login, R.id.til_username));
        logIn(login, "16R11A0501", "");
        assertEquals("Enter Your Password", error(login, R.id.til_password));
        // Stud@12 has 7 characters, one short of 8.
        logIn(login, "16R11A0501", "Stud@12");
        assertEquals("Minimum 8 Characters", error(login, R.id.til_password));
        logIn(login, "16R11A0501", "Wrong@123");
        waitForToast("Sorry! wrong credentials");
        for (java.util.Map<String, String> sent : server.requests("applogin.php")) {
            assertEquals("Wrong@123", sent.get("password"));
        }
        // The held roll must get a Login Failure dialog, open no next screen and store nothing.
        logIn(login, "16R11A0503", "Banned@123");
        waitForDialog("Login Failure");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void autoLoginWithStoredValues() throws Exception {
        storeLogin("16R11A0501");
        // storeLogin fills the preferences as a past login would. Removing eml checks that
        // auto-login fetches the email again and stores it.
        prefs().edit().remove("eml").commit();
        waitForStart(open(null), MA.class);
        assertEquals("ravi.kumar@mail.example", stored("eml"));

        // Clearing first keeps the first account's values from mixing with the held roll's values.
        prefs().edit().clear().commit();
        storeLogin("16R11A0503");
        LoginActivity banned = open(null);
        waitForDialog("Account on Hold");
        assertNull(shadowOf(banned).getNextStartedActivity());
    }

    @Test
    public void helpTextOpensTheHelpScreen() throws Exception {
        LoginActivity login = open(null);
        login.findViewById(R.id.login_help_tv).performClick();
        next(login, CA.class);
    }

    @Test
    public void failedResetCheckClosesTheWaitDialog() throws Exception {
        // A 500 with an empty body makes the roll check fail. The test only requires that the wait
        // dialog shown during the request closes.
        server.override("forgot_pin.php", 500, "");
        open(null).findViewById(R.id.tv_forget).performClick();
        press(BUTTON_POSITIVE, R.id.forgetpin_otp_rollno, "16r11a0501");
        waitForClose();
    }

    @Test
    public void resetByOtpThenLogInWithTheNewPassword() throws Exception {
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = open(null);
        login.findViewById(R.id.tv_forget).performClick();
        shadowOf(getMainLooper()).idle();
        // An unknown roll only gets a toast, so the roll dialog stays the latest one and the next
        // press types into it again.
        press(BUTTON_POSITIVE, R.id.forgetpin_otp_rollno, "16r11a0599");
        waitForToast("Sorry! Wrong Credentials");
        press(BUTTON_POSITIVE, R.id.forgetpin_otp_rollno, "16r11a0501");
        // The code goes to the number the server holds for that roll, with +91 in front.
        String[] otp = waitForOtp("+919876543210");
        // The wrong code comes first and only a toast follows, so the same OTP dialog is still the
        // latest when the right code is entered.
        press(BUTTON_POSITIVE, R.id.otp_edt_layout, otp[1]);
        waitForToast("Invalid Verification Code");
        press(BUTTON_POSITIVE, R.id.otp_edt_layout, otp[0]);
        waitForField(R.id.new_pin_update_pinpass);
        // The confirmation differs from the new password by one digit. The mismatch toast is
        // checked at once rather than waited for.
        press(BUTTON_POSITIVE, R.id.chanegepass_new_pinpass_edt, "Fresh@2024",
                R.id.changepass_confirm_new_pinpass_edt, "Fresh@2025", R.id.new_pin_update_pinpass, "9090");
        assertEquals("Passwords mismatch! Try again", ShadowToast.getTextOfLatestToast());
        press(BUTTON_POSITIVE, R.id.chanegepass_new_pinpass_edt, "Fresh@2024",
                R.id.changepass_confirm_new_pinpass_edt, "Fresh@2024", R.id.new_pin_update_pinpass, "9090");
        waitForToast("Credentials Changed Successfully!");
        assertEquals("16R11A0501", server.requests("update_pin_pass.php").get(0).get("roll"));
        // The server must hold the new PIN, and the login below proves that the new password
        // works.
        assertEquals("9090", server.user("16R11A0501").get("pin"));

        logIn(login, "16R11A0501", "Fresh@2024");
        waitForStart(login, MA.class);
    }
}
