/*
 * Shows the signed-in user's profile from values cached encrypted in a private preferences file,
 * and sends each edit to a server with Volley POST requests. Tapping a field opens a dialog. Its
 * input is checked and passed to updateProfileField. On an "ok" reply the value is re-encrypted
 * into the preferences and redrawn. A phone change first goes through Firebase phone verification:
 * the number dialog starts it, onCodeSent keeps the verification id and resend token, the OTP
 * dialog turns the typed code into a credential, and only a successful sign-in posts the new
 * number. A new picture is picked, cropped square by UCrop, JPEG-compressed, Base64-encoded and
 * uploaded.
 */
package com.renraren.saiesh.geethanjali;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.rilixtech.CountryCodePicker;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.renraren.saiesh.geethanjali.image.ClickImageDialog;
import se.simbio.encryption.Encryption;

/**
 * Activity that is both the click listener for the editable profile fields and the handler of the
 * profile-picture popup menu. Preference values are read through cipher.decryptOrNull and written
 * through cipher.encryptOrNull, so every method here depends on cipher having been built in
 * initViews.
 */
public class USP extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    CircleImageView profilePicView;
    TextView nameView, likesView, commentsView, emailView, mobileView, rollView, passwordView, typeView,pinView;
    Button termsButton;

    /**
     * Dialog inputs are kept in fields because button listeners and later callbacks read them
     * after the dialog has closed. fullPhoneNumber, for example, is written in the number dialog
     * but posted only once sign-in succeeds, or reused when the server replies "verified".
     */
    String countryPrefix, mobileInput, otpInput, newEmail, newPassword, fullPhoneNumber, confirmPass, newUsername, newPin;
    EditText mobileEdit, rollNoEdit, otpEdit;
    TextView otpTimerView;
    Button resendButton;

    boolean imageChosen = false, codeRequested = false;

    private FirebaseAuth firebaseAuth;
    /**
     * Set by onCodeSent and null until a code has been sent; verifyOtp uses it to build the
     * credential.
     */
    private String verificationId;
    /**
     * Also set by onCodeSent; resendOtp passes it so a fresh SMS is forced for the same number.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * One callback object is shared by every verifyPhoneNumber call in this activity: the first
     * send, a resend and the retry after a "verified" reply.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneCallbacks;

    /**
     * One reference per dialog kind; each show method overwrites it with the newest dialog, so
     * later dismiss calls act on the most recently built one.
     */
    AlertDialog phoneDialog, otpDialog, changeEmailDialog, changePasswordDialog, changeUsernameDialog, changePinDialog;
    TextInputLayout emailLayout, newPassLayout, confirmPassLayout, usernameLayout, pinLayout;
    CountryCodePicker countryCodePicker;
    ProgressDialog progressDialog;
    /**
     * Filled in onActivityResult from the cropped file; it is encoded for upload and put on screen
     * only after the server accepts it.
     */
    Bitmap selectedBitmap;
    PopupMenu profilePicMenu;
    ProfileUpdateNotifier profileHelper;
    SharedPreferences prefs;


    byte[] iv;
    /**
     * Built in initViews from iv and used for every read and write of the preferences file.
     */
    Encryption cipher;

    /**
     * Routes a tap to the matching edit dialog. Only the five views registered in initViews reach
     * this method; roll, type and the counts have no listener and cannot be edited here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_profile_name:
                showUsernameDialog();
                break;
            case R.id.user_profile_email:
                showEmailDialog();
                break;
            case R.id.user_profile_mobile:
                showPhoneDialog();
                break;
            case R.id.user_profile_password:
                showPasswordDialog();
                break;
            case R.id.user_profile_pin:
                showPinDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // initViews has to run first, because it creates cipher and finds the views that the
        // decrypt-and-display steps below use.
        initViews();
        termsButton = findViewById(R.id.terms_button);

        LinearLayout backView = findViewById(R.id.profile_pic_back);
        ImageView profilePicBackView = new ImageView(this);
        backView.addView(profilePicBackView);

        progressDialog = new ProgressDialog(this);
        // The same private file is opened by name again in loadProfileCounts and
        // updateProfileField, so all three see the same keys.
        prefs = getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);

        Log.d("Image Link:",cipher.decryptOrNull(prefs.getString("ige","null")));
        // Memory caching is skipped and the disk strategy is NONE, so a picture just uploaded to
        // the same address is fetched again rather than served stale. The default "null" string
        // applies when no image is stored, and R.drawable.profile is shown if loading fails.
        Glide.with(USP.this).load(cipher.decryptOrNull(prefs.getString("ige", "null"))).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.errorOf(R.drawable.profile)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(profilePicView);

        // Name, roll and type are stored URL-encoded and so are decoded here, while email and
        // mobile are shown as decrypted. An exception on any line skips the lines after it, which
        // leaves those views unset.
        try {
            nameView.setText(URLDecoder.decode(cipher.decryptOrNull(prefs.getString("nm", null)), "UTF-8"));
            emailView.setText(cipher.decryptOrNull(prefs.getString("eml", null)));
            mobileView.setText(cipher.decryptOrNull(prefs.getString("mle", null)));
            rollView.setText(URLDecoder.decode(cipher.decryptOrNull(prefs.getString("rln", null)), "UTF-8"));
            typeView.setText(URLDecoder.decode(cipher.decryptOrNull(prefs.getString("tpe", null)), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        firebaseAuth = FirebaseAuth.getInstance();

        phoneCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {

                Log.d("PhoneAuthActivity", "onVerificationCompleted:" + credential);

                signInWithCredential(credential);
                progressDialog.dismiss();
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w("PhoneAuthActivity", "onVerificationFailed", e);
                // No code will come, so the OTP dialog is closed and the user told
                otpDialog.dismiss();
                Toast.makeText(USP.this, "Phone verification failed, please try again", Toast.LENGTH_SHORT).show();
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                } else if (e instanceof FirebaseTooManyRequestsException) {
                }
            }

            @Override
            public void onCodeSent(String newVerificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d("PhoneAuthActivity", "onCodeSent:" + newVerificationId);

                verificationId = newVerificationId;
                resendToken = token;

            }

        };
        // Opens the terms page in whatever app handles ACTION_VIEW for the address.
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://college-portal.example/appterms/terms.php"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Finds the views, registers the field listeners, builds cipher and the picture menu, then
     * starts the counts request. loadProfileCounts comes after cipher is created because its
     * getParams decrypts the roll number.
     */
    private void initViews() {
        profilePicView = findViewById(R.id.user_profile_pic);
        nameView = findViewById(R.id.user_profile_name);
        likesView = findViewById(R.id.user_profile_posts_liked);
        commentsView = findViewById(R.id.user_profile_posts_commented);
        emailView = findViewById(R.id.user_profile_email);
        mobileView = findViewById(R.id.user_profile_mobile);
        rollView = findViewById(R.id.user_profile_roll);
        passwordView = findViewById(R.id.user_profile_password);
        typeView = findViewById(R.id.user_profile_type);
        pinView = findViewById(R.id.user_profile_pin);

        mobileView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        pinView.setOnClickListener(this);
        iv = new byte[16];
        cipher = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", iv);
        // The popup is anchored on the picture, takes its items from the profile_pic_change menu
        // and reports clicks to onMenuItemClick.
        profilePicMenu = new PopupMenu(getApplicationContext(), profilePicView);
        profilePicMenu.getMenuInflater().inflate(R.menu.profile_pic_change, profilePicMenu.getMenu());
        profilePicMenu.setOnMenuItemClickListener(this);

        loadProfileCounts();

        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profilePicMenu.show();
            }
        });
    }

    /**
     * Builds the name dialog, prefilled with the current decoded name. On confirm the trimmed text
     * is URL-encoded, for example "Ravi Kumar" becomes "Ravi+Kumar", because onCreate and
     * updateProfileField decode "nm" before display. Empty input opens a fresh dialog instead.
     */
    private void showUsernameDialog() {
        View usernameView = LayoutInflater.from(this).inflate(R.layout.change_username, null, false);
        AlertDialog.Builder usernameBuilder = new AlertDialog.Builder(this);
        usernameBuilder.setView(usernameView);
        usernameLayout = usernameView.findViewById(R.id.change_username_textInputLayout);
        try {
            usernameLayout.getEditText().setText(URLDecoder.decode(cipher.decryptOrNull(prefs.getString("nm", null)), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        usernameBuilder.setPositiveButton("Change Username", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    newUsername = URLEncoder.encode(usernameLayout.getEditText().getText().toString().trim(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(newUsername)) {
                    // "nm" is both the preference key and the POST parameter name. The roll number
                    // is passed still encrypted, and updateProfileField decrypts it in getParams.
                    updateProfileField("nm", prefs.getString("rln", null), newUsername);
                    changeUsernameDialog.dismiss();
                } else {
                    showUsernameDialog();
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changeUsernameDialog.dismiss();
                    }
                });

        changeUsernameDialog = usernameBuilder.create();
        changeUsernameDialog.show();
    }

    /**
     * Builds the PIN dialog. The length rule is applied to the URL-encoded text, so "1234" passes
     * with four characters, while a character that encoding expands, such as "%" becoming "%25",
     * changes the count. The server may answer "okpin", which stores its returned PIN.
     */
    private void showPinDialog() {
        View pinDialogView = LayoutInflater.from(this).inflate(R.layout.change_pin, null, false);
        AlertDialog.Builder pinBuilder = new AlertDialog.Builder(this);
        pinBuilder.setView(pinDialogView);
        pinLayout = pinDialogView.findViewById(R.id.change_pin_textInputLayout);
        pinBuilder.setPositiveButton("Change PIN", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    newPin = URLEncoder.encode(pinLayout.getEditText().getText().toString().trim(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(newPin) && newPin.length() == 4) {
                    updateProfileField("pn", prefs.getString("rln", null), newPin);
                    changePinDialog.dismiss();
                } else {
                    showPinDialog();
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changePinDialog.dismiss();
                    }
                });

        changePinDialog = pinBuilder.create();
        changePinDialog.show();
    }

    /**
     * Builds the email dialog. Unlike name, PIN and password, the address is sent and stored
     * without URL-encoding, matching onCreate, which shows "eml" without decoding.
     */
    private void showEmailDialog() {
        View emailDialogView = LayoutInflater.from(this).inflate(R.layout.change_email, null, false);
        AlertDialog.Builder emailBuilder = new AlertDialog.Builder(this);
        emailBuilder.setView(emailDialogView);
        emailLayout = emailDialogView.findViewById(R.id.change_user_email);
        emailBuilder.setPositiveButton("Change Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    newEmail = emailLayout.getEditText().getText().toString().trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isValidEmail(newEmail)) {
                    updateProfileField("eml", prefs.getString("rln", "null"), newEmail);
                    changeEmailDialog.dismiss();
                } else {
                    showEmailDialog();
                }

            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changeEmailDialog.dismiss();
                    }
                });

        changeEmailDialog = emailBuilder.create();
        changeEmailDialog.show();
    }

    /**
     * Builds the password dialog. Both entries are URL-encoded before the checks, so the 8 to 32
     * limits count encoded characters. validatePassword runs first and must, because
     * confirmPasswordMatches compares against the newPassword field set just above.
     */
    private void showPasswordDialog() {
        View passwordDialogView = LayoutInflater.from(this).inflate(R.layout.change_pass, null);
        AlertDialog.Builder passwordBuilder = new AlertDialog.Builder(this);
        passwordBuilder.setView(passwordDialogView);
        newPassLayout = passwordDialogView.findViewById(R.id.changepass_new_pass_textInputLayout);
        confirmPassLayout = passwordDialogView.findViewById(R.id.confirm_pass_InputLayout);
        passwordBuilder.setPositiveButton("Change Password", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    newPassword = URLEncoder.encode(newPassLayout.getEditText().getText().toString().trim(), "UTF-8");
                    confirmPass = URLEncoder.encode(confirmPassLayout.getEditText().getText().toString().trim(), "UTF-8");
                    if (validatePassword(newPassword) && confirmPasswordMatches(confirmPass)) {
                        updateProfileField("crds", prefs.getString("rln", "null"), newPassword);
                        changePasswordDialog.dismiss();
                    } else {
                        showPasswordDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changePasswordDialog.dismiss();
                    }
                });

        changePasswordDialog = passwordBuilder.create();
        changePasswordDialog.show();
    }

    /**
     * Builds the number dialog with the roll number shown read-only. On Ok it either re-shows
     * itself or starts Firebase verification and opens the OTP dialog.
     */
    private void showPhoneDialog() {

        View phoneDialogView = LayoutInflater.from(this).inflate(R.layout.enter_num,
                null);
        AlertDialog.Builder phoneBuilder = new AlertDialog.Builder(this);
        phoneBuilder.setView(phoneDialogView);
        TextView titleView = phoneDialogView.findViewById(R.id.phone_tv);
        SpannableString spanString = new SpannableString("Please verify your Mobile");
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        titleView.setText(spanString);

        countryCodePicker = phoneDialogView.findViewById(R.id.country_code_layout);
        rollNoEdit = (EditText) phoneDialogView.findViewById(R.id.signup_rollno_edt);
        try {
            rollNoEdit.setText(URLDecoder.decode(cipher.decryptOrNull(prefs.getString("rln", null)), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        rollNoEdit.setEnabled(false);
        mobileEdit = (EditText) phoneDialogView.findViewById(R.id.entr_mob_edt);
        // Allows up to 12 typed characters; the Ok handler rejects anything over 10.
        mobileEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        phoneBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Registering the edit text with the picker makes getFullNumber include the typed
                // digits after the chosen country code; "+" is added by hand.
                countryCodePicker.registerPhoneNumberTextView(mobileEdit);
                fullPhoneNumber = "+" + countryCodePicker.getFullNumber();
                mobileInput = mobileEdit.getText().toString();

                // The country prefix is cut by total length: "+91" plus ten digits is 13
                // characters, so substring(0, 3) gives "+91". Lengths 12 and 14 give 2 and 4
                // characters, and any other length leaves countryPrefix unchanged.
                if (fullPhoneNumber.length() == 12) {
                    countryPrefix = fullPhoneNumber.substring(0, 2);
                } else if (fullPhoneNumber.length() == 13) {
                    countryPrefix = fullPhoneNumber.substring(0, 3);
                } else if (fullPhoneNumber.length() == 14) {
                    countryPrefix = fullPhoneNumber.substring(0, 4);
                }
                System.out.println(countryPrefix + fullPhoneNumber + mobileInput);
                // Empty input or more than 10 digits, for example 11 or 12 typed, shows a toast
                // and a fresh dialog.
                if (mobileEdit.getText().toString().equals("") || mobileEdit.length() > 10) {
                    Toast.makeText(getApplicationContext(), "Please Enter a valid Phone Number", Toast.LENGTH_SHORT).show();
                    showPhoneDialog();
                } else {

                    // Uses a 30-second timeout. The OTP dialog opens at once, while verificationId
                    // is set only when onCodeSent arrives.
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(fullPhoneNumber, 30L, TimeUnit.SECONDS, USP.this, phoneCallbacks);
                    showOtpDialog();
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        phoneDialog = phoneBuilder.create();
        phoneDialog.show();
    }

    /**
     * True only for more than 10 characters: a 10-character number gives false and 11 gives true.
     */
    private boolean isPhoneLongEnough(String fullPhoneNumber) {
        if (fullPhoneNumber.length() <= 10) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resends to the last fullPhoneNumber with the token kept by onCodeSent.
     */
    private void resendOtp() {
        resendVerificationCode(fullPhoneNumber, resendToken);
    }

    /**
     * Starts verification with a 60-second timeout through the shared callbacks and records that a
     * code was requested.
     */
    private void startPhoneVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, // Phone number to verify
                60,                    // Timeout duration
                TimeUnit.SECONDS,                         // Unit of timeout
                USP.this,                  // Activity (for callback binding)
                phoneCallbacks);
        codeRequested = true;
    }

    /**
     * Posts the roll number and the Base64 image under a non-cancelable progress dialog. On status
     * "ok" it shows selectedBitmap, stores the returned image address and notifies listeners of
     * the change; other statuses and network errors show a toast. A JSON parse error only closes
     * the dialog.
     */
    private void uploadProfileImage(final String image) {

        final ProgressDialog pg = new ProgressDialog(this);
        pg.setMessage("Uploading Image...");
        pg.setCancelable(false);
        pg.show();

        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.POST, "https://college-portal.example/v3/app/auth/register/update_profile_img.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject object = new JSONObject(response);

                        if (object.getString("status").equalsIgnoreCase("ok")) {
                            Log.d("Image_Response",object.getString("new_image"));
                            profilePicView.setImageBitmap(selectedBitmap);
                            // The new address is stored encrypted under "ige", the key that
                            // onCreate and the view-picture menu item read.
                            prefs.edit().putString("ige",cipher.encryptOrNull(object.getString("new_image"))).apply();
                            pg.dismiss();

                            ProfileUpdateNotifier.notifyUpdated(getApplicationContext());
                        } else {
                            pg.dismiss();
                            Toast.makeText(USP.this, "Image upload failed, please try again", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pg.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pg.dismiss();
                Toast.makeText(USP.this, "Image upload failed, please try again", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The roll number is sent decrypted; getParams runs when Volley builds the request
                // body, so it reads the preference value current at that moment.
                params.put("roll", cipher.decryptOrNull(prefs.getString("rln", null)));
                params.put("image", image);
                return params;
            }
        });

    }

    /**
     * Builds a new OTP dialog and starts a 45-second countdown, after which the resend button
     * appears. Verify accepts only a six-character code, hands it to verifyOtp and closes the
     * dialog.
     */
    public void showOtpDialog() {

        View otpDialogView = LayoutInflater.from(this).inflate(R.layout.otp_verify_layout, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(otpDialogView);
        otpTimerView = otpDialogView.findViewById(R.id.otp_timer);
        resendButton = otpDialogView.findViewById(R.id.otp_resend);

        final TextView titleView=otpDialogView.findViewById(R.id.otp_tv);
        SpannableString spanString=new SpannableString("OTP Verification");
        spanString.setSpan(new UnderlineSpan(),0,spanString.length(),0);
        titleView.setText(spanString);

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOtp();
            }
        });
        // Ticks once per second; the text shows whole seconds left, so 30500 ms reads "0:30 s".
        // The resend button stays hidden on every tick and slides in when the count ends.
        new CountDownTimer(45000, 1000) { // adjust the milli seconds here

            public void onTick(long millisUntilFinished) {
                otpTimerView.setText("0:"
                        + (millisUntilFinished / 1000) + " s");

                resendButton.setVisibility(View.INVISIBLE);
            }

            public void onFinish() {
                otpTimerView.setText("0 s");
                resendButton.startAnimation(AnimationUtils.loadAnimation(USP.this, R.anim.slide_from_right));
                resendButton.setVisibility(View.VISIBLE);
                //enable yout button now after the resend time finish
            }
        }.start();

        otpEdit = (EditText) otpDialogView.findViewById(R.id.otp_edt_layout);

        // Not cancelable, so only the Verify and Cancel buttons close it.
        builder.setCancelable(false)
                .setPositiveButton("Verify",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                otpInput = otpEdit.getText().toString();

                                // Exactly six characters are required: "12345" and "1234567" both
                                // show a toast and reopen the dialog.
                                if (otpInput.equals("") || otpInput.length() > 6 || otpInput.length() < 6) {
                                    Toast.makeText(getApplicationContext(), "Please enter correct OTP", Toast.LENGTH_SHORT).show();
                                    showOtpDialog();
                                } else {
                                    verifyOtp(verificationId, otpInput);
                                    otpDialog.dismiss();
                                }

                            }
                        })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        otpDialog = builder.create();
        otpDialog.show();
    }

    /**
     * Handles two stages. Request code 1 is the image picker launched from onMenuItemClick. Its
     * result goes to UCrop, which writes a square image of at most 500x500 to the cache file
     * "crop" and returns under UCrop.REQUEST_CROP. A crop error only shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                UCrop.of(data.getData(), Uri.fromFile(new File(getCacheDir(), "crop")))
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(500, 500)
                        .start(USP.this);
                imageChosen = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            try {
                // Reads the cropped file into selectedBitmap and uploads it at once; the on-screen
                // picture changes only after the server accepts it.
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                uploadProfileImage(encodeBitmapToBase64());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data);
            Toast.makeText(USP.this, "Could not crop the image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compresses selectedBitmap as JPEG at quality 80. Base64.DEFAULT inserts line breaks into the
     * encoded string that is posted.
     */
    private String encodeBitmapToBase64() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
                byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Empty input after trimming sets an error text and returns false. Otherwise the whole string
     * must match Patterns.EMAIL_ADDRESS, and a mismatch returns false without setting an error.
     */
    private boolean isValidEmail(String email) {
        String target = email.trim();
        if (TextUtils.isEmpty(target)) {
            emailLayout.setError("Enter Your Email Address");
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Empty gives "Enter Your Password"; over 32 gives the maximum error; 8 to 32 clears the error
     * and passes; 1 to 7, for example "abcdefg", gives the minimum error. All of these are counted
     * on the encoded text.
     */
    private boolean validatePassword(String password) {
        if (password.equals("")) {
            newPassLayout.setError("Enter Your Password");
            return false;
        } else if (password.length() > 32) {
            newPassLayout.setError("Maximum 32 Characters");
            return false;
        } else if (password.length() >= 8) {
            newPassLayout.setErrorEnabled(false);
            return true;
        } else {
            newPassLayout.setError("Minimum 8 Characters");
            return false;
        }

    }

    /**
     * Compares the trimmed confirmation with the already-set newPassword field. A mismatch marks
     * both layouts, while a match clears only the confirmation layout.
     */
    private boolean confirmPasswordMatches(String confirmPassword) {
        String target = confirmPassword.trim();
        if (TextUtils.isEmpty(target)) {
            confirmPassLayout.setError("Re-Enter Your Password");
            return false;
        } else if (target.equals(newPassword)) {
            confirmPassLayout.setErrorEnabled(false);
            return true;
        } else {
            confirmPassLayout.setError("Passwords Do Not Match");
            newPassLayout.setError("Passwords Do Not Match");
            return false;
        }
    }

    /**
     * Posts the decrypted roll number and fills the likes and comments views from the reply's
     * string fields. Network errors are ignored, leaving both views as the layout set them.
     */
    private void loadProfileCounts() {

        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.POST, "https://www.college-portal.example/v3/app/auth/actions/count_likes_comments.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        likesView.setText(object.getString("likes"));
                        commentsView.setText(object.getString("comments"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                SharedPreferences preferences = getSharedPreferences("Geethanjali", MODE_PRIVATE);
                params.put("roll", cipher.decryptOrNull(preferences.getString("rln", null)));
                return params;
            }
        });

    }

    /**
     * Posts one profile change, where detail is both the preference key and the POST parameter
     * name. rollNumber must be the encrypted preference value, since getParams decrypts it, while
     * newValue is sent as given. The reply's status chooses what is stored or shown next.
     */
    private void updateProfileField(final String detail, final String rollNumber, final String newValue) {

        final ProgressDialog pg = new ProgressDialog(this);
        pg.setMessage("please wait...");
        pg.setCancelable(false);
        pg.show();

        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.POST, "https://www.college-portal.example/v3/app/auth/actions/update_details.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Runs first for every parsed reply, so the progress dialog never stays up behind
                // a follow-up dialog.
                pg.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // On "ok" the posted value is stored encrypted under detail, then email, name
                    // and mobile are redrawn from the preferences. A password or PIN accepted with
                    // "ok" is stored the same way under "crds" or "pn".
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        SharedPreferences preferences = getSharedPreferences("Geethanjali", MODE_PRIVATE);
                        preferences.edit().putString(detail, cipher.encryptOrNull(newValue)).apply();
                        try {
                            emailView.setText(cipher.decryptOrNull(preferences.getString("eml", null)));
                            nameView.setText(URLDecoder.decode(cipher.decryptOrNull(preferences.getString("nm", null)), "UTF-8"));
                            mobileView.setText(cipher.decryptOrNull(preferences.getString("mle", null)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (json.getString("status").equalsIgnoreCase("okpass")) {
                        // "okpass" and "okpin" store the value returned by the server instead of
                        // the one that was posted.
                        prefs.edit().putString("crds", cipher.encryptOrNull(json.getString("password"))).apply();
                        Toast.makeText(USP.this, "Password changed successfully ", Toast.LENGTH_SHORT).show();
                    } else if (json.getString("status").equalsIgnoreCase("okpin")) {
                        prefs.edit().putString("pn", cipher.encryptOrNull(json.getString("pin"))).apply();
                        Toast.makeText(USP.this, "Pin changed successfully ", Toast.LENGTH_SHORT).show();
                    } else if (json.getString("status").equalsIgnoreCase("verified")) {
                        // A "verified" reply starts a new 60-second verification for
                        // fullPhoneNumber and reopens the OTP dialog.
                        startPhoneVerification(fullPhoneNumber);
                        showOtpDialog();
                    } else if (detail.equals("mle")) {
                        Toast.makeText(USP.this, "Phone Number already registered", Toast.LENGTH_SHORT).show();
                        showPhoneDialog();
                    } else {
                        Toast.makeText(USP.this, "Update failed, please try again", Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    pg.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pg.dismiss();
                Toast.makeText(USP.this, "Update failed, please try again", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("roll", cipher.decryptOrNull(rollNumber));
                params.put(detail, newValue);
                return params;
            }
        });
    }


    /**
     * Signs in with the phone credential, with the listener tied to this activity. On success it
     * closes both dialogs and posts fullPhoneNumber under "mle". An invalid-credential failure,
     * such as a wrong code, also closes them, while other failures are only logged.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            Log.d("PhoneAuthActivity", "signInWithCredential:success");
                            progressDialog.dismiss();
                            otpDialog.dismiss();
                            updateProfileField("mle", prefs.getString("rln", null), fullPhoneNumber);
                        } else {
                            Log.w("PhoneAuthActivity", "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                otpDialog.dismiss();
                                progressDialog.dismiss();
                            }


                        }
                    }
                });
    }

    /**
     * Uses the full number without a leading "+". It needs more than 10 characters, or focus moves
     * to the mobile field. Otherwise it starts a 60-second verification and the same 45-second
     * resend countdown as showOtpDialog, drawing on otpTimerView and resendButton, so an OTP
     * dialog must already have been built.
     */
    private void sendOtpAndStartTimer() {
        countryCodePicker.registerPhoneNumberTextView(mobileEdit);
        fullPhoneNumber = countryCodePicker.getFullNumber();
        View focusView = null;
        boolean cancelSignup = false;

        if (!isPhoneLongEnough(fullPhoneNumber)) {
            focusView = mobileEdit;
            cancelSignup = true;

        }
        if (cancelSignup) {
            // focusView is non-null here because cancelSignup is only set together with it.
            focusView.requestFocus();
        } else {
            startPhoneVerification(fullPhoneNumber);
            new CountDownTimer(45000, 1000) { // adjust the milli seconds here

                public void onTick(long millisUntilFinished) {
                    otpTimerView.setText("0:"
                            + (millisUntilFinished / 1000) + " s");

                    resendButton.setVisibility(View.INVISIBLE);
                }

                public void onFinish() {
                    otpTimerView.setText("0 s");
                    resendButton.startAnimation(AnimationUtils.loadAnimation(USP.this, R.anim.slide_from_right));
                    resendButton.setVisibility(View.VISIBLE);
                    //enable yout button now after the resend time finish
                }
            }.start();

        }
    }

    /**
     * Passing the resend token makes Firebase send a new SMS for the number, using a 60-second
     * timeout and the shared callbacks.
     */
    private void resendVerificationCode(String fullPhoneNumber, PhoneAuthProvider.ForceResendingToken resendToken) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(fullPhoneNumber, 60, TimeUnit.SECONDS, this, phoneCallbacks, resendToken);
    }

    /**
     * Shows the shared progress dialog, which signInWithCredential dismisses on success or on an
     * invalid code.
     */
    private void verifyOtp(String verificationId, String otpInput) {
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        signInWithCredential(PhoneAuthProvider.getCredential(verificationId, otpInput));
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the finishing activity uses these enter and exit animations.
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    /**
     * "Change" launches an image picker with request code 1 when storage reading is granted and
     * then returns true. Otherwise it asks for the permission with code 100 and returns false.
     * "View" opens ClickImageDialog with the decrypted image address.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.change_profile_pic) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent photoPicker = new Intent();
                photoPicker.setAction(Intent.ACTION_GET_CONTENT);
                photoPicker.setType("image/*");
                startActivityForResult(photoPicker, 1);
                return true;
            } else {
                ActivityCompat.requestPermissions(USP.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
            }
        } else if (item.getItemId() == R.id.view_profile_pic){
            new ClickImageDialog(getApplicationContext(),R.layout.activity_load_card_click_image,profilePicView,cipher.decryptOrNull(prefs.getString("ige","null")),null);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for request 100 counts; the menu handler is then run again so the picker
        // opens without another tap.
        if (requestCode == 100 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(USP.this, "Perma Granted", Toast.LENGTH_SHORT).show();
            onMenuItemClick(profilePicMenu.getMenu().findItem(R.id.change_profile_pic));
        }
    }
}
