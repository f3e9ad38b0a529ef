/*
 * Runs the login screen. On creation it tries a silent login with credentials stored encrypted in
 * shared preferences; otherwise the login button sends the typed roll and password through Volley,
 * and the JSON status decides between opening MA, showing a restriction dialog or showing a toast.
 * Two phone-verification flows also start here. Registration goes from the phone dialog to a
 * server existence check, then a Firebase code, then RA. Reset goes from the roll dialog to a
 * server phone lookup, then a Firebase code, then the update-credentials dialog and a server
 * update. Each flow keeps its own verification id and resend token, written by callbacks built in
 * onCreate. Dialogs rebind shared view fields each time they are shown.
 */
package com.renraren.saiesh.geethanjali.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.renraren.saiesh.geethanjali.CA;
import com.renraren.saiesh.geethanjali.MA;
import com.renraren.saiesh.geethanjali.R;
import com.renraren.saiesh.geethanjali.permissions.StoragePermissionHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.rilixtech.CountryCodePicker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import se.simbio.encryption.Encryption;

/**
 * Holds all login, registration and reset state as fields, because anonymous listeners and dialog
 * callbacks read and write the same values across several asynchronous steps.
 */
public class LoginActivity extends AppCompatActivity {
//UI Elements
    TextInputLayout usernameLayout,passwordLayout;
    Button loginButton;
    TextView registerText,forgetText;
    /**
     * Filled from the login form on each button press, with the username upper-cased, before both
     * validators and the request read them.
     */
    String username,password;

/**
 * Each holds the dialog of that kind created most recently. showUpdateCredentialsDialog dismisses
 * resetOtpDialog through this field, and the registration reply dismisses phoneDialog through its
 * field.
 */
AlertDialog phoneDialog,registerOtpDialog,forgotDialog,resetOtpDialog,updateDialog;

/**
 * Queue for the login requests. autoLogin creates one and queues its request there, then onCreate
 * assigns a fresh queue that the login button uses.
 */
RequestQueue requestQueue;
Button resendButton;
/**
 * mobile is the full number with a leading plus as built by the phone dialog; roll and mobile are
 * later handed to RA. otpCode is the last code typed into either OTP dialog.
 */
String mobile,roll,otpCode;
/**
 * Rebound to the views of a newly inflated dialog layout each time the matching dialog is shown,
 * so they always refer to the dialog shown last.
 */
EditText mobileEdit, rollEdit, otpEdit, newPasswordEdit, confirmPasswordEdit, newPinEdit;
String newPassword, confirmPassword, newPin;
TextInputLayout newPasswordLayout, confirmPasswordLayout, newPinLayout;
EditText forgotRollEdit;
/**
 * forgotRoll is the upper-cased roll from the forgot dialog and is reused as the roll parameter of
 * the update request. forgotPhone is the number the server returned for that roll, and both reset
 * sends and resends target it.
 */
String forgotRoll,forgotPhone;
/**
 * Written only by onCodeSent of the matching callback set. Each is paired with the typed code to
 * build a credential, so it stays null until a code has actually been sent.
 */
String registerVerificationId,resetVerificationId;
/**
 * otpTimer belongs to whichever OTP dialog was inflated last, and every countdown writes to it.
 */
TextView otpTimer,helpText;
/**
 * countryCode and phoneNumber come from the phone dialog. profileName and userType come from the
 * existence-check reply and are forwarded to RA.
 */
String countryCode,phoneNumber,profileName,userType;
/**
 * Shared progress dialog shown while a typed code is checked. The sign-in listeners dismiss it on
 * success.
 */
ProgressDialog progressDialog;

    /**
     * Rebound from each new phone dialog. startPhoneVerification reads it as well.
     */
    private CountryCodePicker countryCodePicker;
    /**
     * Resend tokens delivered with onCodeSent. Passing one back to verifyPhoneNumber asks for a
     * fresh code to the same number.
     */
    private PhoneAuthProvider.ForceResendingToken registerResendToken;
    private PhoneAuthProvider.ForceResendingToken resetResendToken;
    /**
     * Built in onCreate before any link that can send a code is wired. They route automatic
     * verification to a sign-in method and store the code id and token.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks registerCallbacks;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks resetCallbacks;
    /**
     * Both are assigned FirebaseAuth.getInstance() in onCreate, so they refer to the same
     * instance.
     */
    private FirebaseAuth registerAuth,resetAuth;
    /**
     * Preferences file whose short keys, such as rln, crds and nm, hold values passed through
     * cipher.
     */
    private SharedPreferences prefs;
    /**
     * Anchor view for the no-connection snackbar in autoLogin.
     */
    private ConstraintLayout rootLayout;
    private String appSecret = "YOUR_SECRET_KEY";
    /**
     * Both are the activity itself. Inside anonymous listeners they give dialogs and toasts a
     * context where this would mean the listener.
     */
    final Context context = this;
    final Context otpContext = this;

    StoragePermissionHelper permissionHelper;

    String secretKey = "YOUR_SECRET_KEY";
    byte[] iv = new byte[16];
    /**
     * The same object encrypts values in the login reply handlers and decrypts them in autoLogin,
     * so stored entries are read back with the configuration that wrote them.
     */
    Encryption cipher = Encryption.getDefault("<cipher-secret>","<cipher-secret>",iv);

    /**
     * Set to true by both send methods once verification has been started.
     */
    boolean otpRequested = false;
    /**
     * Signs in with a credential built from a typed reset code. On success it opens the
     * update-credentials dialog and then signs the shared FirebaseAuth instance out, so the phone
     * sign-in serves only to prove that the number is owned. An invalid code reopens the reset OTP
     * dialog with a toast; any other failure is only logged.
     */
    private void resetSignIn(PhoneAuthCredential credential) {

        resetAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("PhoneAuthActivity", "signInWithCredential:success");
                            progressDialog.dismiss();
                            showUpdateCredentialsDialog();
                            FirebaseAuth.getInstance().signOut();
                        } else {
                            Log.w("PhoneAuthActivity", "signInWithCredential:failure", task.getException());
                            // Only an invalid-credential failure brings the OTP dialog back; other
                            // exception types leave the screen as it is.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                showResetOtpDialog();
                                Toast.makeText(LoginActivity.this, "Invalid Verification Code", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }


    /**
     * Asks again for a registration code, with a 60-second timeout and the stored resend token.
     * The new id arrives in registerCallbacks.onCodeSent and replaces registerVerificationId.
     */
    private void requestRegisterCode(String phone, PhoneAuthProvider.ForceResendingToken token){
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, this, registerCallbacks, token);
    }

    /**
     * Shows the shared progress dialog and pairs the stored verification id with the typed code
     * into a credential. It then hands the credential to resetSignIn, whose success branch
     * dismisses the dialog.
     */
    private void verifyResetCode(String id, String code) {
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(id, code);
        resetSignIn(credential);
    }

    /**
     * Accepts any string longer than 10 characters. A full number made of a 2-digit country code
     * plus 10 digits has 12 characters and passes; 10 bare digits do not.
     */
    private boolean isValidNumber(String number)
    {
        return number.length() > 10;
    }

    /**
     * Runs when resetCallbacks reports automatic verification. It opens the update-credentials
     * dialog like resetSignIn does, but does not sign out afterwards.
     */
    private void autoResetSignIn(PhoneAuthCredential credential) {
        resetAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("PhoneAuthActivity", "signInWithCredential:success");
                            progressDialog.dismiss();
                            showUpdateCredentialsDialog();
                        } else {
                            Log.w("PhoneAuthActivity", "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                showResetOtpDialog();
                                Toast.makeText(LoginActivity.this, "Invalid Verification Code", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }
    /**
     * Starts the first registration verification without a resend token, using a 60-second
     * timeout. The code id comes back later through registerCallbacks.onCodeSent, so an OTP dialog
     * shown right after this call can appear before registerVerificationId is set.
     */
    private void sendRegisterOtp(String number)
    {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(number,60L,TimeUnit.SECONDS,this,registerCallbacks);
        otpRequested = true;
    }

    /**
     * Reset counterpart of requestRegisterCode. The resent code's id replaces resetVerificationId
     * through resetCallbacks.
     */
    private void requestResetCode(String phone, PhoneAuthProvider.ForceResendingToken token){
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, this, resetCallbacks, token);
    }

    /**
     * Same steps as verifyResetCode, but the credential goes to registerSignIn.
     */
    private void verifyRegisterCode(String id, String code) {
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(id, code);
        registerSignIn(credential);
    }

    /**
     * On success it passes roll, profileName, userType and mobile to RA as extras and finishes
     * this activity, so Back does not return to the login form. An invalid code reopens the
     * registration OTP dialog.
     */
    private void registerSignIn(PhoneAuthCredential credential) {
        registerAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("PhoneAuthActivity", "signInWithCredential:success");

                            progressDialog.dismiss();
                            Toast.makeText(context, "OTP Success!", Toast.LENGTH_SHORT).show();
                            Intent i = new Intent(LoginActivity.this, RA.class);
                            i.putExtra("roll",roll);
                            i.putExtra("pname",profileName);
                            i.putExtra("type",userType);
                            i.putExtra("mobile",mobile);
                            startActivity(i);
                            // Finishing after startActivity removes the login screen from the back
                            // stack.
                            finish();

                        } else {
                            Log.w("PhoneAuthActivity", "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                showRegisterOtpDialog();
                                Toast.makeText(LoginActivity.this, "Invalid Verification Code", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Starts reset verification for the number the forgot endpoint returned. The code id and
     * resend token arrive in resetCallbacks.onCodeSent.
     */
    private void sendResetOtp(String number)
    {   PhoneAuthProvider.getInstance().verifyPhoneNumber(number,0L,TimeUnit.SECONDS,this,resetCallbacks);
        otpRequested = true;
    }

    /**
     * Checks in order for empty, more than 50 and fewer than 5 characters, and sets the first
     * matching error on the layout. A 5-character value passes and a 4-character value fails.
     * value must be non-null, because equals is called on it.
     */
    private boolean validateUsername(String value)
    {
        if (value.equals(""))
        {
            usernameLayout.setError("Enter a Username");
            return false;
        }
        else if (value.length() > 50)
        {
            usernameLayout.setError("Maximum 50 Characters");
            return false;
        }
        else if (value.length() < 5)
        {
            usernameLayout.setError("Minimum 6 Characters");
            return false;
        }
        // Disabling the error on success clears any message left by an earlier failed attempt.
        usernameLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Accepts 8 to 32 characters inclusive. For example, 8 or 32 characters pass, while 7 or 33
     * set the matching error and return false.
     */
    private boolean validatePassword(String value)
    {
        if (value.equals(""))
        {
            passwordLayout.setError("Enter Your Password");
            return false;
        }
        else if (value.length() > 32)
        {
            passwordLayout.setError("Maximum 32 Characters");
            return false;
        }
        else if (value.length() < 8)
        {
            passwordLayout.setError("Minimum 8 Characters");
            return false;
        }
        passwordLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Counts down 45 seconds in one-second ticks, writing to the otpTimer and resendButton fields.
     * The ticks are posted to the main thread, so in the forgot flow they reach the views bound by
     * showResetOtpDialog, which runs immediately after this call.
     */
    private void startOtpTimer()
    {
        CountDownTimer otp = new CountDownTimer(45000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division gives whole seconds: 44999 ms shows as 0:44 s, and values below
                // ten have no leading zero, as in 0:9 s.
                otpTimer.setText("0:"+ millisUntilFinished/1000 +" s");
                // The resend button stays hidden on every tick. onFinish reveals it with a
                // slide-in animation once the 45 seconds have run out.
                resendButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFinish() {
                otpTimer.setText("0 s");
                resendButton.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this,R.anim.slide_from_right));
                resendButton.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Builds the full number from the picker and, if isValidNumber accepts it, sends a
     * registration code and starts a 45-second countdown on the current OTP views. If the number
     * is rejected, focus moves to the mobile field without an error message.
     */
    private void startPhoneVerification()
    {
        // Clears any error message left on the field by an earlier check before the number is
        // re-read.
        mobileEdit.setError(null);
        boolean cancel = false;
        View focusView = null;
        // Links the picker to mobileEdit so that getFullNumber combines the selected country code
        // with the typed digits.
        countryCodePicker.registerPhoneNumberTextView(mobileEdit);
        mobile = countryCodePicker.getFullNumber();

        if (!isValidNumber(mobile)) {
            focusView = mobileEdit;
            cancel = true;
        }
        if (cancel) {
            //It means the data is invalid,lets check the errors-
            focusView.requestFocus();
        }
        else {
            sendRegisterOtp(mobile);
            CountDownTimer otp = new CountDownTimer(45000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    otpTimer.setText("0:"+ millisUntilFinished/1000 +" s");
                    resendButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFinish() {
                    otpTimer.setText("0 s");
                    resendButton.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this,R.anim.slide_from_right));
                    resendButton.setVisibility(View.VISIBLE);
                }
            }.start();
        }
    }

    /**
     * Resends to the stored mobile using the last registration token. Both values come from the
     * most recent send.
     */
    private void resendRegisterOtp()
    {
        requestRegisterCode(mobile, registerResendToken);
    }

    /**
     * Resends to the phone number the forgot endpoint returned, using the last reset token.
     */
    private void resendResetOtp()
    {
        requestResetCode(forgotPhone, resetResendToken);
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. It also
     * opens the preferences file that autoLogin reads.
     */
    private void bindViews()
    {
        usernameLayout = (TextInputLayout)findViewById(R.id.til_username);
        passwordLayout = (TextInputLayout)findViewById(R.id.til_password);
        loginButton = (Button) findViewById(R.id.bt_login);
        registerText = (TextView) findViewById(R.id.tv_register);
        forgetText = (TextView) findViewById(R.id.tv_forget);
        helpText = (TextView) findViewById(R.id.login_help_tv);
        rootLayout = (ConstraintLayout) findViewById(R.id.root_layout);
        prefs = getSharedPreferences("Geethanjali",MODE_PRIVATE);
    }

    //Checking if there is any internet connection, then logging in with the saved credentials
    private void autoLogin() {
        // Without a connection it shows a snackbar that stays until dismissed and sends nothing.
        // With a connection it decrypts the roll and password stored under rln and crds and sends
        // them to the login endpoint; getString yields null for both before any manual login has
        // stored them.
        if (!isNetworkAvailable()) {
            Snackbar snackbar = Snackbar.make(rootLayout, "No Internet connection", Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        } else {
            requestQueue = Volley.newRequestQueue(this);
            prefs = getSharedPreferences("Geethanjali", MODE_PRIVATE);
            // Unlike the button's request, this one passes an explicit endpoint. Its error
            // listener is empty, so a failed silent login leaves the form ready for a manual
            // login.
            LoginRequest loginRequest = new LoginRequest(cipher.decryptOrNull(prefs.getString("rln",null)),
                    cipher.decryptOrNull(prefs.getString("crds",null)), "https://portal.example/v3/app/auth/login/loginEnc.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null) {
                                try {
                                    Log.d("Login Response", response);
                                    JSONObject jsonObject = new JSONObject(response);
                                    // version_code is checked before status. A value of 12 or more
                                    // shows the update dialog and nothing is stored, while 11
                                    // falls through to the status checks. A missing or non-numeric
                                    // field throws into the empty catch and the handler ends
                                    // without feedback.
                                    if (Integer.parseInt(jsonObject.getString("version_code")) >= 12) {
                                        AlertDialog.Builder builder;
                                        // Devices on Lollipop or later get the Material light
                                        // alert theme; older ones use the default dialog theme.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            builder = new AlertDialog.Builder(LoginActivity.this);
                                        } else {
                                            builder = new AlertDialog.Builder(LoginActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                        }
                                        builder.setTitle("App Update Available");
                                        builder.setMessage("We have detected an older version of the application running on your phone. For a better experience, we recommend you to update the latest version of the app from Google Play Store that includes Bug fixes, Latest Patches and Enhanced Security.");
                                        builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The market: URI built from this app's package name
                                                // opens its store listing, and finish closes the
                                                // login screen behind it.
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                                startActivity(i);
                                                finish();
                                            }
                                        });
                                        // Without a cancel option the dialog can only be left
                                        // through Update Now.
                                        builder.setCancelable(false);
                                        builder.create().show();
                                    } else if (jsonObject.getString("status").equalsIgnoreCase("banned")) {
                                        AlertDialog.Builder builder;
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            builder = new AlertDialog.Builder(LoginActivity.this);
                                        } else {
                                            builder = new AlertDialog.Builder(LoginActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                        }
                                        builder.setTitle("Account on Hold");
                                        builder.setMessage("Dear user, Your account is kept on hold. This might be because of uncertainty in your account or violating the Terms and Conditions of our App. Your account will continue to be on hold. To un-hold your account, contact our App Admins immediately. Send us an email to admin@portal.example and share your Name, Roll No, Phone No, Email ID and Date of Birth to revoke your account.")
                                                .setPositiveButton("Okay! I Understand", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        Toast.makeText(context, "Thanks for your cooperation", Toast.LENGTH_SHORT).show();
                                                    }
                                                }).create().show();
                                    } else if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                        // Refreshes the cached profile values from the reply, each
                                        // encrypted, then opens MA. bnble is written with commit,
                                        // which writes synchronously, and the rest with apply. The
                                        // stored roll and password are not rewritten here and stay
                                        // as the manual login saved them.
                                        prefs.edit().putString("bnble", cipher.encryptOrNull(jsonObject.getString("bus_enable"))).commit();
                                        prefs.edit().putString("nm", cipher.encryptOrNull(jsonObject.getString("name"))).apply();
                                        prefs.edit().putString("eml", cipher.encryptOrNull(jsonObject.getString("email"))).apply();
                                        prefs.edit().putString("mle", cipher.encryptOrNull(jsonObject.getString("mobile"))).apply();
                                        prefs.edit().putString("ige", cipher.encryptOrNull(jsonObject.getString("image"))).apply();
                                        prefs.edit().putString("tpe", cipher.encryptOrNull(jsonObject.getString("type"))).apply();
                                        Intent i = new Intent(LoginActivity.this, MA.class);
                                        startActivity(i);
                                        finish();
                                    } else {
                                        // Any other status ends the silent login with a toast and
                                        // leaves the form in place.
                                        Toast.makeText(context, "Something wrong with your credentials", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // Queued on the queue created just above.
            requestQueue.add(loginRequest);
        }
    }

/**
 * Returns true when the active network is connected or connecting. With no active network, netInfo
 * is null, the call on it throws, and the catch returns false. The two flags are never set, so the
 * final return yields false as well.
 */
private boolean isNetworkAvailable() {
    boolean HaveConnectedWifi = false;
    boolean HaveConnectedMobile = false;
    try{
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (cm != null && netInfo.isConnectedOrConnecting() ) {
        return true;
    }
    } catch (Exception e)
    {
        return  false;
    }
    return HaveConnectedMobile && HaveConnectedWifi;
}

    /**
     * bindViews must run before autoLogin, because autoLogin reads rootLayout and prefs.
     * progressDialog exists before any OTP flow can show it. The Firebase callbacks are built
     * before the register and forgot links get their listeners, so any code sent from those
     * dialogs finds its callbacks in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Login");
        bindViews();
        progressDialog = new ProgressDialog(this);
        // Runs on every creation of the activity, including recreation after a configuration
        // change.
        autoLogin();

        permissionHelper = new StoragePermissionHelper(this,this);

        //Creating a new Object for handling the Asynchronous Requests
        requestQueue = Volley.newRequestQueue(this);

    // The help link only starts CA and keeps this screen open.
    helpText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(LoginActivity.this, CA.class);
            startActivity(i);
        }
    });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cancel;
                try {
                    // The username is upper-cased before validation and sending. If reading the
                    // fields throws, both keep the values from the previous press, or null on the
                    // first press.
                    username = usernameLayout.getEditText().getText().toString().toUpperCase();
                    password = passwordLayout.getEditText().getText().toString();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Short-circuit evaluation means a failing username skips validatePassword, so
                // only the username error is shown for that press.
                cancel = !validateUsername(username) || !validatePassword(password);
                    if (!cancel)
                    {
                        // A new non-cancelable progress dialog for each attempt blocks further
                        // presses until the reply or error listener dismisses it.
                        final ProgressDialog wait = new ProgressDialog(LoginActivity.this);
                        wait.setMessage("Authenticating...");
                        wait.setCancelable(false);
                        wait.show();

                        //Login Request Code goes here
                        LoginRequest loginRequest = new LoginRequest(username,password,new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i("Login Response", "Response received");
                                wait.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String status = jsonObject.getString("status");
                                    // On ok, the profile is the first element of the response
                                    // array. Every value, including the password, is stored
                                    // encrypted, so the next launch can log in silently through
                                    // autoLogin.
                                    if (status.equalsIgnoreCase("ok")) {
                                        Intent i = new Intent(LoginActivity.this, MA.class);
                                        JSONArray jsonArray = jsonObject.getJSONArray("response");
                                        JSONObject body = jsonArray.getJSONObject(0);
                                        SharedPreferences sharedPrefs = getSharedPreferences("Geethanjali",MODE_PRIVATE);
                                        sharedPrefs.edit().putString("nm", cipher.encryptOrNull(body.getString("name"))).apply();
                                        sharedPrefs.edit().putString("rln", cipher.encryptOrNull(body.getString("roll"))).apply();
                                        sharedPrefs.edit().putString("crds", cipher.encryptOrNull(body.getString("password"))).apply();
                                        sharedPrefs.edit().putString("db", cipher.encryptOrNull(body.getString("dob"))).apply();
                                        sharedPrefs.edit().putString("eml", cipher.encryptOrNull(body.getString("email"))).apply();
                                        sharedPrefs.edit().putString("mle", cipher.encryptOrNull(body.getString("mobile"))).apply();
                                        sharedPrefs.edit().putString("ige", cipher.encryptOrNull(body.getString("image"))).apply();
                                        sharedPrefs.edit().putString("pn", cipher.encryptOrNull(body.getString("pin"))).apply();
                                        sharedPrefs.edit().putString("tpe", cipher.encryptOrNull(body.getString("type"))).apply();
                                        // bnble is committed last, after the other edits were
                                        // applied, and before startActivity opens MA.
                                        sharedPrefs.edit().putString("bnble", cipher.encryptOrNull(body.getString("bus_enable"))).commit();
                                        startActivity(i);
                                        finish();
                                    } else if (jsonObject.getString("status").equals("error")) {
                                        Toast.makeText(LoginActivity.this, "Sorry! wrong credentials", Toast.LENGTH_SHORT).show();
                                    } else if (jsonObject.getString("status").equalsIgnoreCase("banned")) {
                                        AlertDialog.Builder builder;
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            builder = new AlertDialog.Builder(LoginActivity.this);
                                        } else {
                                            builder = new AlertDialog.Builder(LoginActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                        }
                                        builder.setTitle("Login Failure");
                                        builder.setMessage("You are restricted to login into the app. " +
                                                "This might be because of suspicious activities or miscellaneous " +
                                                "activities or other activities that caused inconvenience to other users. " +
                                                "Please contact App Adminsitrator to unblock your account.")
                                                .setPositiveButton("Yes I Understand", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        Toast.makeText(context, "Thanks for your cooperation", Toast.LENGTH_SHORT).show();
                                                    }
                                                }).create().show();
                                    } else {
                                        // Any status other than ok, error or banned lands here.
                                        Toast.makeText(LoginActivity.this, "Sorry! something is wrong", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(LoginActivity.this, "Bad Response From Server", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The progress dialog is dismissed first, then server, timeout and
                                // network failures each get their own toast. Any other error type
                                // closes the dialog with no message.
                                wait.dismiss();
                                if (error instanceof ServerError)
                                {
                                    Toast.makeText(LoginActivity.this, "Server Error", Toast.LENGTH_SHORT).show();
                                }
                                else if (error instanceof TimeoutError)
                                {
                                    Toast.makeText(LoginActivity.this, "Connection Timed Out", Toast.LENGTH_SHORT).show();
                                }
                                else if (error instanceof NetworkError)
                                {
                                    Toast.makeText(LoginActivity.this, "Bad Network Connection", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        //Adding the request to the Queue
                        requestQueue.add(loginRequest);
                    }
            }

        });

        // Both fields hold the same instance, so signing out through FirebaseAuth.getInstance()
        // also affects registerAuth.
        registerAuth = FirebaseAuth.getInstance();
        resetAuth = FirebaseAuth.getInstance();
        // Automatic verification skips the typed code and goes straight to registerSignIn.
        // onCodeSent stores the id and token that verifyRegisterCode and resendRegisterOtp need.
        registerCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d("PhoneAuthActivity", "onVerificationCompleted:" + credential);
                registerSignIn(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w("PhoneAuthActivity", "onVerificationFailed", e);
                // Both failure branches are empty, so a failed verification is only logged and any
                // open OTP dialog stays as it is.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                } else if (e instanceof FirebaseTooManyRequestsException) {
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d("PhoneAuthActivity", "onCodeSent:" + verificationId);
                registerVerificationId = verificationId;
                registerResendToken = token;
            }
        };




        // Automatic verification goes to autoResetSignIn. onCodeSent supplies the id for
        // verifyResetCode and the token for resendResetOtp.
        resetCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d("PhoneAuthActivity", "onVerificationCompleted:" + credential);
                autoResetSignIn(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w("PhoneAuthActivity", "onVerificationFailed", e);
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                } else if (e instanceof FirebaseTooManyRequestsException) {
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d("PhoneAuthActivity", "onCodeSent:" + verificationId);
                resetVerificationId = verificationId;
                resetResendToken = token;
            }
        };


        // The register link starts the registration flow with the phone dialog.
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoneDialog();
            }
        });
        // The forgot link starts the reset flow with the roll dialog.
        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotDialog();

            }
        });
    }

    /**
     * Asks for a roll number and, on Ok, posts it to the forgot endpoint. An ok reply supplies the
     * phone number that receives the reset code. Because the Ok button closes the dialog, every
     * failure path opens a fresh copy of this dialog instead of keeping the old one.
     */
    public  void showForgotDialog()
    {
        //Getting userLayout
        View userLayout = LayoutInflater.from(context).inflate(R.layout.forget_pin_otp,null);
        //Creating a AlertDialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //Adding our layout AlertDialogBuilder

        alertDialogBuilder.setView(userLayout);
        TextView tv;
        tv = (TextView) userLayout.findViewById(R.id.forget_pin_otp_tv);

        SpannableString spannableString = new SpannableString("Forget Pass");
        // The underline spans the whole title, from index 0 to the string's length.
        spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
        tv.setText(spannableString);
        forgotRollEdit = userLayout.findViewById(R.id.forgetpin_otp_rollno);
        // Caps input at 10 characters, so an accepted roll has 6 to 10 characters.
        forgotRollEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        try
                         {
                             forgotRoll = forgotRollEdit.getText().toString().toUpperCase();
                         }
                         catch (Exception e)
                         {
                            e.printStackTrace();
                         }
                        // Checks the raw field text rather than forgotRoll. For example, 5
                        // characters are rejected with a toast and a new dialog, while 6 or more
                        // send the request.
                        if (!forgotRollEdit.getText().toString().equals("") && forgotRollEdit.length() >= 6) {
                            final ProgressDialog wait = new ProgressDialog(context);
                            wait.setCancelable(false);
                            wait.setMessage("Please wait while we check your details in our database...");
                            wait.show();

                            // Uses a new Volley queue for this request rather than the activity's
                            // requestQueue.
                            Volley.newRequestQueue(context).add(new StringRequest(Request.Method.POST,
                                    "https://portal.example/v3/app/auth/login/forgot_pin.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            wait.dismiss();
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                    dialog.cancel();
                                                    forgotPhone = jsonObject.getString("phone");
                                                    sendResetOtp(forgotPhone);
                                                    // Starting the timer before the dialog exists works
                                                    // because its first tick is posted and runs after
                                                    // showResetOtpDialog has rebound otpTimer and
                                                    // resendButton.
                                                    startOtpTimer();
                                                    showResetOtpDialog();
                                                } else {
                                                    Toast.makeText(context, "Sorry! Wrong Credentials", Toast.LENGTH_SHORT).show();
                                                    showForgotDialog();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("Error data retrieving", error.toString());
                                    wait.dismiss();
                                    Toast.makeText(context, "Sorry! Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            }) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<String, String>();
                                    // getParams runs when the request is sent, so it posts the
                                    // forgotRoll value set by the Ok press above.
                                    params.put("roll", forgotRoll);
                                    return params;
                                }
                            });
                        }
                        else{
                            Toast.makeText(getApplicationContext(), "Please Enter a valid Roll No", Toast.LENGTH_SHORT).show();
                            showForgotDialog();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        forgotDialog = alertDialogBuilder.create();
        // show it
        forgotDialog.show();
    }

    /**
     * Inflates the OTP layout and rebinds otpTimer, resendButton and otpEdit to its views. It then
     * starts its own 45-second countdown and sets up Verify and Cancel. Verify pairs the typed
     * code with resetVerificationId; Resend requests a new reset code.
     */
    public void showResetOtpDialog()
    {
        final View userLayout = LayoutInflater.from(otpContext).inflate(R.layout.otp_verify_layout,null);
        //Creating a AlertDialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(otpContext);

        //Adding our layout AlertDialogBuilder

        alertDialogBuilder.setView(userLayout);

        otpTimer = (TextView) userLayout.findViewById(R.id.otp_timer);

        resendButton = (Button) userLayout.findViewById(R.id.otp_resend);
        TextView tv;
        tv = (TextView) userLayout.findViewById(R.id.otp_tv);

        SpannableString spannableString = new SpannableString("OTP Verification");
        spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
        tv.setText(spannableString);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendResetOtp();
            }
        });


        CountDownTimer otp = new CountDownTimer(45000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                otpTimer.setText("0:"+ millisUntilFinished/1000 +" s");
                resendButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFinish() {
                otpTimer.setText("0 s");
                resendButton.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this,R.anim.slide_from_right));
                resendButton.setVisibility(View.VISIBLE);
            }
        }.start();


        otpEdit = userLayout.findViewById(R.id.otp_edt_layout);


        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Verify",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        otpCode = otpEdit.getText().toString();
                        // Together the two length checks allow exactly 6 characters. A 6-character
                        // code is verified, while 5 or 7 characters show a toast and reopen a
                        // fresh dialog.
                        if (!otpCode.equals("") && otpCode.length() <= 6 && otpCode.length() >= 6)
                        {
                            verifyResetCode(resetVerificationId,otpCode);
                            // The check continues through verifyResetCode's progress dialog and
                            // listener after this dialog closes.
                            dialog.cancel();
                        }else{
                            Toast.makeText(getApplicationContext(), "Please enter correct OTP",Toast.LENGTH_SHORT).show();
                            showResetOtpDialog();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        resetOtpDialog = alertDialogBuilder.create();
        // show it
        resetOtpDialog.show();
    }

    /**
     * Shown after a successful reset sign-in. It asks for the new password twice and a new PIN,
     * and posts them with forgotRoll to the update endpoint. Its last step dismisses
     * resetOtpDialog, so it expects a reset OTP dialog to have been created earlier in this
     * activity.
     */
    public void showUpdateCredentialsDialog()
    {   //Getting userLayout
        View userLayout = LayoutInflater.from(context).inflate(R.layout.change_pin_pass,null);
        //Creating a AlertDialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //Adding our layout AlertDialogBuilder

        alertDialogBuilder.setView(userLayout);
        TextView tv;
        tv = (TextView) userLayout.findViewById(R.id.change_pin_pinpass_tv);

        SpannableString spannableString = new SpannableString("Update Credentials!");
        spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
        tv.setText(spannableString);

        newPasswordLayout = (TextInputLayout) userLayout.findViewById(R.id.changepass_new_pinpass_textInputLayout);
        confirmPasswordLayout = (TextInputLayout) userLayout.findViewById(R.id.confirm_pinpass_InputLayout);
        newPinLayout = (TextInputLayout) userLayout.findViewById(R.id.pin_pass_pin_edt);

        newPasswordEdit = (EditText) userLayout.findViewById(R.id.chanegepass_new_pinpass_edt);
        confirmPasswordEdit = (EditText) userLayout.findViewById(R.id.changepass_confirm_new_pinpass_edt);
        newPinEdit = (EditText) userLayout.findViewById(R.id.new_pin_update_pinpass);


        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        try
                        {
                            newPassword = newPasswordEdit.getText().toString();
                            confirmPassword = confirmPasswordEdit.getText().toString();
                            newPin = newPinEdit.getText().toString();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // The passwords must match, the password must have at least 8 characters
                        // and the confirmation at most 32, and the PIN must have more than 3
                        // characters. For example, an 8-character password typed twice with PIN
                        // 1234 passes, and PIN 123 fails. Every failure shows the mismatch toast
                        // and reopens the dialog.
                        if ((newPassword.equals(confirmPassword) && newPassword.length() >= 8 && confirmPassword.length() <= 32) && (!newPin.equals("") && newPin.length() > 3) )
                        {
                            final ProgressDialog wait = new ProgressDialog(context);
                            wait.setCancelable(false);
                            wait.setMessage("Please wait while we check your details in our database...");
                            wait.show();


                            Volley.newRequestQueue(context).add(new StringRequest(Request.Method.POST,
                                    "https://portal.example/v3/app/auth/login/update_pin_pass.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            wait.dismiss();
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                // An ok status closes the dialog with a success
                                                // toast. The user stays on the login screen to log
                                                // in with the new password.
                                                if (jsonObject.getString("status").equalsIgnoreCase("ok"))
                                                {
                                                    dialog.cancel();
                                                    Toast.makeText(context, "Credentials Changed Successfully!", Toast.LENGTH_SHORT).show();
                                                }
                                                else
                                                {
                                                    Toast.makeText(context, "Sorry! Something went wrong!", Toast.LENGTH_SHORT).show();
                                                    // A non-ok reply reopens a fresh update dialog so
                                                    // the user can enter the values again.
                                                    showUpdateCredentialsDialog();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("Error data retrieving", error.toString());
                                    wait.dismiss();
                                    Toast.makeText(context, "Sorry! Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            }) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<String, String>();
                                    // The roll comes from the forgot flow rather than from this
                                    // dialog, so this request depends on that flow having run
                                    // first.
                                    params.put("roll", forgotRoll);
                                    params.put("new_password", newPassword);
                                    params.put("new_pin", newPin);
                                    return params;
                                }
                            });
                        }else
                            {
                            Toast.makeText(getApplicationContext(), "Passwords mismatch! Try again",Toast.LENGTH_SHORT).show();
                            showUpdateCredentialsDialog();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        updateDialog = alertDialogBuilder.create();
        // show it
        updateDialog.show();
        // Closes the reset OTP dialog that led here. When this method reopens itself after a
        // failure, the field still refers to that same dialog.
        resetOtpDialog.dismiss();
    }

    /**
     * Starts registration. It collects the roll number and mobile number, checks them against the
     * existence endpoint, and on an ok reply sends a code and shows the registration OTP dialog.
     */
    public void showPhoneDialog()
    {
        View userLayout = LayoutInflater.from(context).inflate(R.layout.enter_num,null);
        //Creating a AlertDialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //Adding our layout AlertDialogBuilder

        alertDialogBuilder.setView(userLayout);
        TextView tv;
        tv = (TextView) userLayout.findViewById(R.id.phone_tv);
        SpannableString spannableString = new SpannableString("Please verify your Mobile");
        spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
        tv.setText(spannableString);

        countryCodePicker = (CountryCodePicker) userLayout.findViewById(R.id.country_code_layout);
        rollEdit = (EditText) userLayout.findViewById(R.id.signup_rollno_edt);
        mobileEdit = (EditText) userLayout.findViewById(R.id.entr_mob_edt);
        // Caps typed digits at 10, so the later check of at least 10 accepts exactly 10.
        mobileEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        alertDialogBuilder
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        countryCodePicker.registerPhoneNumberTextView(mobileEdit);
                        // The plus is prepended to the picker's full number. With 10 typed digits,
                        // a 1-, 2- or 3-digit country code gives 12, 13 or 14 characters, and
                        // countryCode becomes the plus and the code. For example, 13 characters
                        // keep the first 3. Any other length leaves countryCode unchanged.
                        mobile = "+"+countryCodePicker.getFullNumber();
                        phoneNumber = mobileEdit.getText().toString();
                        roll = rollEdit.getText().toString().toUpperCase();
                        if (mobile.length() == 12)
                        {
                            countryCode = mobile.substring(0,2);
                        }
                        else if (mobile.length() == 13)
                        {
                            countryCode = mobile.substring(0,3);
                        }
                        else if (mobile.length() == 14)
                        {
                            countryCode = mobile.substring(0,4);
                        }
                        // Requires 10 typed digits and a roll of at least 6 characters. Otherwise
                        // a toast is shown and a fresh phone dialog opens.
                        if (!mobileEdit.getText().toString().equals("") && mobileEdit.length() >= 10 && !roll.equals("") && roll.length() >= 6)
                        {
                            final ProgressDialog wait = new ProgressDialog(context);
                            wait.setMessage("Please wait while we check your details in our database...");
                            wait.setCancelable(false);
                            wait.show();

                            Volley.newRequestQueue(context).add(new StringRequest(Request.Method.POST,
                                    "https://portal.example/v3/app/auth/register/userexist.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            wait.dismiss();
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                // On ok, the name and type for RA are stored, a code
                                                // is sent to mobile and the OTP dialog appears. Any
                                                // other status means the roll or phone is already
                                                // taken, and a fresh phone dialog reopens.
                                                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                    profileName = jsonObject.getString("name");
                                                    userType = jsonObject.getString("type");
                                                    sendRegisterOtp(mobile);
                                                    showRegisterOtpDialog();
                                                    phoneDialog.dismiss();
                                                } else {
                                                    Toast.makeText(context, "Roll no. or Phone number already exist", Toast.LENGTH_SHORT).show();
                                                    showPhoneDialog();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("Error data retrieving", error.toString());
                                    wait.dismiss();
                                    Toast.makeText(context, "Sorry! Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            }) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("roll", roll);
                                    // mobile includes the leading plus and country code, the same
                                    // form that receives the code.
                                    params.put("mobile", mobile);
                                    return params;
                                }
                            });
                        }else
                            {
                                Toast.makeText(getApplicationContext(), "Please Enter a valid Phone Number",Toast.LENGTH_SHORT).show();
                                showPhoneDialog();
                            }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        phoneDialog = alertDialogBuilder.create();
        // show it
        phoneDialog.show();
    }

    /**
     * Registration counterpart of showResetOtpDialog. It rebinds the shared OTP views, starts a
     * 45-second countdown, and wires Resend to resendRegisterOtp and Verify to
     * registerVerificationId, whose success path leads to RA.
     */
    public void showRegisterOtpDialog()
    {
        final View userLayout = LayoutInflater.from(otpContext).inflate(R.layout.otp_verify_layout,null);
        //Creating a AlertDialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(otpContext);

        //Adding our layout AlertDialogBuilder

        alertDialogBuilder.setView(userLayout);

        otpTimer = (TextView) userLayout.findViewById(R.id.otp_timer);
        resendButton = (Button) userLayout.findViewById(R.id.otp_resend);
        TextView tv;
        tv = (TextView) userLayout.findViewById(R.id.otp_tv);

        SpannableString spannableString = new SpannableString("OTP Verification");
        spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
        tv.setText(spannableString);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendRegisterOtp();
            }
        });
        CountDownTimer otp = new CountDownTimer(45000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                otpTimer.setText("0:"+ millisUntilFinished/1000 +" s");
                resendButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFinish() {
                otpTimer.setText("0 s");
                resendButton.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this,R.anim.slide_from_right));
                resendButton.setVisibility(View.VISIBLE);
            }
        }.start();


        otpEdit = userLayout.findViewById(R.id.otp_edt_layout);


        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Verify",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        otpCode = otpEdit.getText().toString();
                        // Exactly 6 characters pass; any other length shows a toast and reopens a
                        // fresh registration OTP dialog.
                        if (!otpCode.equals("") && otpCode.length() <= 6 && otpCode.length() >= 6)
                        {
                            verifyRegisterCode(registerVerificationId,otpCode);
                            // Closing this dialog does not end the check, which continues through
                            // verifyRegisterCode's progress dialog and registerSignIn.
                            dialog.cancel();
                        }else{
                            Toast.makeText(getApplicationContext(), "Please enter correct OTP",Toast.LENGTH_SHORT).show();
                            showRegisterOtpDialog();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        registerOtpDialog = alertDialogBuilder.create();
        // show it
        registerOtpDialog.show();
    }
}
