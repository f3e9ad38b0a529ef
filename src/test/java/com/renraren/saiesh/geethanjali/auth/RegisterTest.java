/*
 * Tests sign-up. A dialog on the login screen verifies the mobile number by OTP and starts RA with
 * the roll and number. RA then validates its form, takes a photo through a picker and uCrop, and
 * posts to register.php before returning to login. Local helpers drive RA's widgets, the date
 * picker fragment and the activity results, while LoginActivityTest's helpers handle dialogs,
 * toasts and started screens. The tests check the order of the field checks, the fields sent, and
 * that failed requests close the wait dialog.
 */
package com.renraren.saiesh.geethanjali.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.renraren.saiesh.geethanjali.AppTestBase;
import com.renraren.saiesh.geethanjali.MA;
import com.renraren.saiesh.geethanjali.R;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static com.renraren.saiesh.geethanjali.auth.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {

    private static void tap(Activity screen, int id) {
        // checkedPerformClick throws when the view is not shown or not enabled, so tapping a
        // disabled register button fails the test instead of doing nothing.
        shadowOf((View) screen.findViewById(id)).checkedPerformClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void acceptTerms(RA ra) throws Exception {
        // The register button must start disabled. Ticking the box shows the terms, and accepting
        // them is expected to enable it.
        assertFalse(ra.findViewById(R.id.bt_register).isEnabled());
        tap(ra, R.id.checkbox_register);
        waitForDialog("Terms and Conditions");
        press(BUTTON_POSITIVE);
    }

    /**
     * Calls the picker fragment's callback directly instead of tapping its calendar. month is
     * zero-based: 1999, 1, 7 is sent as 7/2/1999.
     */
    private static void pickDate(RA ra, int year, int month, int day) {
        tap(ra, R.id.bt_dob);
        ((DatePickerDialog) ra.getSupportFragmentManager().findFragmentByTag("datepicker"))
                .onDayOfMonthSelected(year, month, day);
        shadowOf(getMainLooper()).idle();
    }

    /** Writes a PNG where the picker or uCrop would and hands their result back. */
    private static void handBack(RA ra, IntentForResult started, File png, Intent result) throws Exception {
        png(png);
        // receiveResult matches the intent RA started and delivers RESULT_OK with result to RA, as
        // the picker or uCrop would.
        shadowOf(ra).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void registerByOtpWithPhotoThenLogIn() throws Exception {
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = open(null);
        login.findViewById(R.id.tv_register).performClick();
        shadowOf(getMainLooper()).idle();
        // The roll and mobile go into the register dialog, and the code is then sent to the number
        // with +91 in front.
        press(BUTTON_POSITIVE, R.id.signup_rollno_edt, "16r11a0510", R.id.entr_mob_edt, "9000012345");
        String[] otp = waitForOtp("+919000012345");
        press(BUTTON_POSITIVE, R.id.otp_edt_layout, otp[1]);
        waitForToast("Invalid Verification Code");
        press(BUTTON_POSITIVE, R.id.otp_edt_layout, otp[0]);
        Intent extras = waitForStart(login, RA.class);
        assertEquals("16R11A0510", extras.getStringExtra("roll"));
        assertEquals("+919000012345", extras.getStringExtra("mobile"));

        // Robolectric only records the start, so RA is built by hand from the captured intent.
        RA ra = Robolectric.buildActivity(RA.class, extras).setup().get();
        type(ra, R.id.til_password_reg, "Anil@1999");
        type(ra, R.id.til_confirm_reg, "Anil@1999");
        type(ra, R.id.til_email_reg, "anil@mail.example");
        type(ra, R.id.til_pin_reg, "2468");
        pickDate(ra, 1999, 1, 7);
        // With both storage permissions granted, tapping the photo is expected to start the picker
        // with request code 1000.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(ra, R.id.im_profile);
        IntentForResult picker = shadowOf(ra).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);
        File picked = new File(ra.getCacheDir(), "picked.png");
        // The picked file comes back as the result's data URI, and RA is then expected to start
        // uCrop on it.
        handBack(ra, picker, picked, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = shadowOf(ra).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The PNG is written to the output URI that RA chose for uCrop, so RA finds the image
        // where it asked for it.
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        handBack(ra, crop, new File(cropped.getPath()), new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        acceptTerms(ra);
        tap(ra, R.id.bt_register);
        // The intent RA starts is used to open a fresh login screen.
        LoginActivity again = open(waitForStart(ra, LoginActivity.class));
        Map<String, String> sent = server.requests("register.php").get(0);
        assertEquals("16R11A0510", sent.get("rollno"));
        assertEquals("anil+varma", sent.get("name"));
        assertEquals("7/2/1999", sent.get("dob"));
        assertEquals("+919000012345", sent.get("mobile"));
        // Without a photo this field carries the text null, as the form test shows, so here it
        // must not.
        assertNotEquals("null", sent.get("image"));
        assertEquals("student", sent.get("type"));

        logIn(again, "16R11A0510", "Anil@1999");
        waitForStart(again, MA.class);
    }

    @Test
    public void oneCodeIsSentAndResentToTheNumberAndAFailedCheckClosesTheWait() throws Exception {
        LoginActivity login = open(null);
        login.findViewById(R.id.tv_register).performClick();
        press(BUTTON_POSITIVE, R.id.signup_rollno_edt, "16r11a0510", R.id.entr_mob_edt, "9000012345");
        waitForOtp("+919000012345");
        // The test expects the send and the resend to leave two log entries under
        // PhoneAuthProvider and no onVerificationFailed entry.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.otp_resend).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogsForTag("PhoneAuthProvider").size());
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("PhoneAuthActivity")) assertNotEquals("onVerificationFailed", log.msg);

        // A 500 from the user-exists check must still close the wait dialog.
        server.override("userexist.php", 500, "");
        login.findViewById(R.id.tv_register).performClick();
        press(BUTTON_POSITIVE, R.id.signup_rollno_edt, "16r11a0510", R.id.entr_mob_edt, "9000012345");
        waitForClose();
    }

    private static void fails(RA ra, int layout, String text, String error) {
        type(ra, layout, text);
        tap(ra, R.id.bt_register);
        // String.valueOf turns a missing error into the text null, so a field with no error fails
        // the comparison instead of throwing.
        assertEquals(error, String.valueOf(error(ra, layout)));
    }

    @Test
    public void formChecksEachFieldInOrderThenAsksForAPhoto() throws Exception {
        // RA is started directly with the extras the OTP flow would give, so no verification is
        // needed.
        Intent fromLogin = new Intent(RuntimeEnvironment.getApplication(), RA.class).putExtra("roll", "16R11A0510")
                .putExtra("pname", "Anil Varma").putExtra("type", "student").putExtra("mobile", "+919000012345");
        RA ra = Robolectric.buildActivity(RA.class, fromLogin).setup().get();
        // The terms are accepted first, since tap fails on the disabled register button.
        acceptTerms(ra);
        fails(ra, R.id.til_name_reg, "", "Enter A Username");
        // Only the first failing field shows an error: with the name empty, the password field
        // stays clear.
        assertNull(error(ra, R.id.til_password_reg));
        type(ra, R.id.til_name_reg, "Anil Varma");
        // Anil@19 has 7 characters, one short of 8.
        fails(ra, R.id.til_password_reg, "Anil@19", "Minimum 8 Characters");
        type(ra, R.id.til_password_reg, "Anil@1999");
        fails(ra, R.id.til_confirm_reg, "Anil@2000", "Passwords Do Not Match");
        type(ra, R.id.til_confirm_reg, "Anil@1999");
        fails(ra, R.id.til_email_reg, "anil@", "Enter A Valid Email Address");
        type(ra, R.id.til_email_reg, "anil@mail.example");
        // With the text fields valid, a missing date of birth is reported by a toast rather than
        // on a field.
        tap(ra, R.id.bt_register);
        assertEquals("Select your DOB", ShadowToast.getTextOfLatestToast());
        // 2000, 0, 1 picks 1 January 2000.
        pickDate(ra, 2000, 0, 1);
        // 24 has 2 characters, below the 4 needed.
        fails(ra, R.id.til_pin_reg, "24", "Minimum 4 Characters");
        type(ra, R.id.til_pin_reg, "2468");
        tap(ra, R.id.bt_register);
        waitForDialog("Image Not selected");
        // Declining the no-photo dialog must send nothing.
        press(BUTTON_NEGATIVE);
        assertEquals(0, server.requests("register.php").size());

        // A second tap, still without a photo, goes ahead. The request carries image null, and the
        // server is expected to answer with an error dialog and create no user.
        tap(ra, R.id.bt_register);
        waitForDialog("Error!!");
        assertEquals("null", server.requests("register.php").get(0).get("image"));
        assertNull(server.user("16R11A0510"));
        // A 500 with an empty body must still close the wait dialog.
        server.override("register.php", 500, "");
        tap(ra, R.id.bt_register);
        waitForClose();
    }
}
