/*
 * Robolectric tests for the USP profile activity, run against the server from AppTestBase. open
 * stores a login, starts USP and waits for the counts, so every test begins from a loaded profile.
 * Edits go through change, which taps a profile row and passes the dialog it opens to submit.
 * submit fills that dialog's EditTexts in tree order and presses the positive button. Each test
 * then checks the visible text, the preference values read through stored, and the user record on
 * the server, or uses updates to show that nothing reached update_details.php.
 */
package com.renraren.saiesh.geethanjali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.auth.PhoneAuthProvider;
import com.renraren.saiesh.geethanjali.auth.LoginActivity;
import com.renraren.saiesh.geethanjali.auth.LoginActivityTest;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen USP: viewing and changing the profile after a login. */
public class ProfileTest extends AppTestBase {
    /**
     * Roll number whose stored login and server record every test reads and changes.
     */
    private static final String ROLL = "16R11A0501";

    /**
     * Waiting for the commented count means the counts request has answered before a test reads or
     * edits anything.
     */
    private USP open() throws Exception {
        storeLogin(ROLL);
        final USP usp = Robolectric.buildActivity(USP.class).setup().get();
        waitFor("the counts", () -> text(usp, R.id.user_profile_posts_commented).length() > 0);
        return usp;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first walk that adds EditTexts in layout order. submit relies on that order to match
     * its entries to fields, such as new password then confirmation.
     */
    private static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Fills the latest dialog's fields in order (null leaves one as it is) and presses its positive button. */
    private static AlertDialog submit(String... entries) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> edits = fields(dialog.getWindow().getDecorView(), new ArrayList<EditText>());
        // A null entry skips its field. For example, (null, "9876500000") leaves the first field
        // as the dialog set it and types into the second. More entries than fields throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i++) if (entries[i] != null) edits.get(i).setText(entries[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the press runs whatever the click posted, such as the next dialog or the
        // network request.
        idle();
        return dialog;
    }

    /** Taps a row of the profile and fills in the dialog it opens. */
    private static AlertDialog change(USP usp, int row, String... entries) {
        usp.findViewById(row).performClick();
        idle();
        return submit(entries);
    }

    /**
     * Number of requests the server recorded for update_details.php; the validation tests expect
     * 0.
     */
    private int updates() {
        return server.requests("update_details.php").size();
    }

    @Test
    public void showsTheStoredProfileAndTheCounts() throws Exception {
        final USP usp = open();
        assertEquals("Ravi Kumar", text(usp, R.id.user_profile_name));
        assertEquals("ravi.kumar@mail.example", text(usp, R.id.user_profile_email));
        assertEquals("+919876543210", text(usp, R.id.user_profile_mobile));
        assertEquals(ROLL, text(usp, R.id.user_profile_roll));
        assertEquals("student", text(usp, R.id.user_profile_type));
        assertEquals("2", text(usp, R.id.user_profile_posts_liked));
        assertEquals("2", text(usp, R.id.user_profile_posts_commented));
        waitFor("the stored picture", () -> loadedPicture(usp));
    }

    /**
     * True only once the view holds a bitmap that was not created from the default profile
     * drawable, meaning the stored picture has replaced the placeholder.
     */
    private static boolean loadedPicture(USP usp) {
        Drawable d = ((ImageView) usp.findViewById(R.id.user_profile_pic)).getDrawable();
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.drawable.profile;
    }

    @Test
    public void changesNameEmailPinAndPasswordAndTheNewPasswordLogsIn() throws Exception {
        final USP usp = open();
        change(usp, R.id.user_profile_name, "Ravi K Varma");
        waitFor("the new name", () -> text(usp, R.id.user_profile_name).equals("Ravi K Varma"));
        // The name is stored URL-encoded under "nm", so it is decoded before comparing. The email
        // under "eml" is compared as stored.
        assertEquals("Ravi K Varma", URLDecoder.decode(stored("nm"), "UTF-8"));
        change(usp, R.id.user_profile_email, "ravi@new.example");
        waitFor("the new email", () -> text(usp, R.id.user_profile_email).equals("ravi@new.example"));
        assertEquals("ravi@new.example", stored("eml"));
        change(usp, R.id.user_profile_pin, "9876");
        waitFor("the new PIN", () -> "9876".equals(stored("pn")));
        // The password dialog takes the new password and its confirmation. "crds" is stored
        // URL-encoded, hence the decode inside the wait.
        change(usp, R.id.user_profile_password, "New@Pass99", "New@Pass99");
        waitFor("the new password", () -> "New@Pass99".equals(URLDecoder.decode(stored("crds"), "UTF-8")));
        assertEquals("Ravi K Varma", server.user(ROLL).get("name"));
        assertEquals("ravi@new.example", server.user(ROLL).get("email"));
        assertEquals("9876", server.user(ROLL).get("pin"));

        // Clearing preferences drops the stored login, so LoginActivity starts from nothing. A
        // successful log-in with the new password then shows that the server accepted it.
        prefs().edit().clear().commit();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.logIn(login, ROLL, "New@Pass99");
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MA.class);
    }

    @Test
    public void emptyOrMismatchedEntriesShowTheirErrorAndSendNothing() throws Exception {
        USP usp = open();
        // A whitespace-only name has no assertion of its own; the zero update count at the end
        // covers it.
        change(usp, R.id.user_profile_name, "  ");
        AlertDialog email = change(usp, R.id.user_profile_email, "");
        assertEquals("Enter Your Email Address", error(email, R.id.change_user_email));
        assertNotSame(email, ShadowAlertDialog.getLatestAlertDialog());
        change(usp, R.id.user_profile_email, "not-an-email");
        change(usp, R.id.user_profile_pin, "123");
        AlertDialog pass = change(usp, R.id.user_profile_password, "", "");
        assertEquals("Enter Your Password", error(pass, R.id.changepass_new_pass_textInputLayout));
        // "Short1" has 6 characters, below the 8-character minimum, so the length error shows even
        // though both fields match.
        pass = change(usp, R.id.user_profile_password, "Short1", "Short1");
        assertEquals("Minimum 8 Characters", error(pass, R.id.changepass_new_pass_textInputLayout));
        // The two entries differ only in the last digit, so the error sits on the confirmation
        // layout rather than the new-password one.
        pass = change(usp, R.id.user_profile_password, "New@Pass99", "New@Pass98");
        assertEquals("Passwords Do Not Match", error(pass, R.id.confirm_pass_InputLayout));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No ProgressDialog was ever shown, no update request was recorded, and "crds" is
        // unchanged. Together these show that every rejected entry stopped before the network.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog);
        assertEquals(0, updates());
        assertEquals("Student@123", stored("crds"));
    }

    @Test
    public void aFailedUpdateClosesTheWaitAndSaysSo() throws Exception {
        USP usp = open();
        // The server answers update_details.php with status 500 and an empty body. The test
        // expects a toast, no wait dialog still showing, and the old name still displayed.
        server.override("update_details.php", 500, "");
        change(usp, R.id.user_profile_name, "Ravi K Varma");
        waitFor("the failure", () -> "Update failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals("Ravi Kumar", text(usp, R.id.user_profile_name));
    }

    private static String error(Dialog dialog, int layout) {
        CharSequence e = ((TextInputLayout) dialog.findViewById(layout)).getError();
        // Returns null when no error is set, so a comparison with a message fails as a mismatch
        // instead of throwing.
        return e == null ? null : e.toString();
    }

    @Test
    public void changesTheMobileWithTheCodeSentToIt() throws Exception {
        final USP usp = open();
        // The number is typed without the +91 prefix; the stored and server values below carry it,
        // so the app adds it.
        change(usp, R.id.user_profile_mobile, null, "9876500000");
        // The code sent to the new number is read back and typed into the dialog that opens next.
        submit(PhoneAuthProvider.lastCodeSentTo("+919876500000"));
        waitFor("the new mobile", () -> text(usp, R.id.user_profile_mobile).equals("+919876500000"));
        assertEquals("+919876500000", stored("mle"));
        assertEquals("+919876500000", server.user(ROLL).get("mobile"));
    }

    @Test
    public void aWrongCodeOrATakenNumberLeavesTheMobile() throws Exception {
        final USP usp = open();
        // An empty number is refused with a toast. The still-latest dialog is then submitted again
        // with a valid number.
        change(usp, R.id.user_profile_mobile, null, "");
        assertEquals("Please Enter a valid Phone Number", ShadowToast.getTextOfLatestToast());
        submit(null, "9876500000");
        String code = PhoneAuthProvider.lastCodeSentTo("+919876500000");
        // Replaces the code's first digit (1 becomes 2, anything else becomes 1), so the entered
        // code keeps its length but is always wrong, and no update may follow.
        submit(code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
        idle();
        assertEquals(0, updates());

        // The server treats this number as already registered. Even after a correct code, the
        // dialog stays open and the display, the "mle" preference and the server record all keep
        // the old number.
        change(usp, R.id.user_profile_mobile, null, "9876543211");
        submit(PhoneAuthProvider.lastCodeSentTo("+919876543211"));
        waitFor("the refusal", () -> "Phone Number already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("+919876543210", text(usp, R.id.user_profile_mobile));
        assertEquals("+919876543210", stored("mle"));
        assertEquals("+919876543210", server.user(ROLL).get("mobile"));
    }

    @Test
    public void aFailedVerificationClosesTheCodeDialogAndSaysSo() throws Exception {
        USP usp = open();
        change(usp, R.id.user_profile_mobile, null, "12345");
        AlertDialog otp = ShadowAlertDialog.getLatestAlertDialog();
        // Firebase refuses the number as it would a malformed one
        ReflectionHelpers.<PhoneAuthProvider.OnVerificationStateChangedCallbacks>getField(usp, "phoneCallbacks")
                .onVerificationFailed(new com.google.firebase.auth.FirebaseAuthInvalidCredentialsException("invalid phone number"));
        // The code dialog opened for the number must close once verification fails.
        assertFalse(otp.isShowing());
        assertEquals("Phone verification failed, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changesThePictureThroughPickerAndCropAndShowsItFullScreen() throws Exception {
        final USP usp = open();
        // Waiting for the stored picture first keeps a late load of the old picture from being
        // taken for the uploaded one.
        waitFor("the stored picture", () -> loadedPicture(usp));
        final ImageView picture = usp.findViewById(R.id.user_profile_pic);
        PopupMenu menu = pictureMenu(usp);
        // The menu listener is invoked directly with the change item. The app asks for
        // READ_EXTERNAL_STORAGE, and the test grants it and replays the result with request code
        // 100, which starts the picker.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.change_profile_pic));
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(usp).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        usp.onRequestPermissionsResult(100, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});

        Intent picker = shadowOf(usp).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // png writes an image file for the picker result to point at. The app then starts the crop
        // with an output URI, and the test writes a png there too before returning that URI as the
        // crop's result.
        File picked = png(new File(usp.getCacheDir(), "picked.png"));
        shadowOf(usp).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(usp).getNextStartedActivity();
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        png(new File(out.getPath()));
        shadowOf(usp).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        // The upload counts as done once the server's image address no longer ends with the roll's
        // ".jpg" name and equals the value stored under "ige".
        waitFor("the uploaded picture", () -> !server.user(ROLL).get("image").endsWith(ROLL + ".jpg")
                && server.user(ROLL).get("image").equals(stored("ige")));
        // The view must hold the very Bitmap object kept in selectedBitmap.
        assertSame(usp.selectedBitmap, ((BitmapDrawable) picture.getDrawable()).getBitmap());

        menu = pictureMenu(usp);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.view_profile_pic));
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        final ImageView shown = full.findViewById(R.id.click_image);
        waitFor("the full picture", () -> shown.getDrawable() instanceof BitmapDrawable);
        // the sent JPEG keeps no alpha; the placeholder at other addresses is 0xff3f7fbf
        Bitmap sent = usp.selectedBitmap, seen = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // Compares centre pixels after forcing full alpha on the sent one. For example, a sent
        // pixel 0x00112233 must be seen as 0xff112233.
        assertEquals(0xff000000 | sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2),
                seen.getPixel(seen.getWidth() / 2, seen.getHeight() / 2));
    }

    /**
     * Clicking the picture opens a popup menu. Idling lets it show before the latest menu is
     * fetched.
     */
    private static PopupMenu pictureMenu(USP usp) {
        usp.findViewById(R.id.user_profile_pic).performClick();
        idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void termsButtonOpensTheTermsPage() throws Exception {
        USP usp = open();
        usp.findViewById(R.id.terms_button).performClick();
        // The terms button must start a VIEW intent for the terms page rather than open a screen
        // inside the app.
        Intent intent = shadowOf(usp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://college-portal.example/appterms/terms.php", intent.getDataString());
    }
}
