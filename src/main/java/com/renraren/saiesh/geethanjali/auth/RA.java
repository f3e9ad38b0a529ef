/*
 * Collects a new account's details, checks them one field at a time, optionally lets the user pick
 * and square-crop a profile photo, and posts everything as a RegisterRequest on a Volley queue.
 * onCreate reads the signed-in Firebase user's phone number and the "type" and "mobile" intent
 * extras, then initViews fills the form and the date, image, register and terms listeners are
 * wired. The register click runs the validators in a fixed chain, and the server's JSON status
 * decides between returning to LoginActivity and showing an explanatory dialog. The Firebase
 * session is signed out on every activity result, on success and in onStop.
 */
package com.renraren.saiesh.geethanjali.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.renraren.saiesh.geethanjali.R;
import com.renraren.saiesh.geethanjali.permissions.StoragePermissionHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration screen. Register stays disabled until the terms dialog is accepted, and roll number
 * and mobile are read-only and prefilled. Also receives the date picker's selection through
 * onDateSet.
 */
public class RA extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Created in onCreate and used only for the registration request.
     */
    RequestQueue requestQueue;
    /**
     * Form values are reread on each Register click; dob is set only by onDateSet and stays null
     * until a date is picked. encodedType and intentMobile come from intent extras in onCreate,
     * and intentMobile, not the read-only mobile field, is what gets sent.
     */
    String rollNo,password,confirmPassword,dob,pin,userMobile,email,fcmToken,encodedName,encodedType,encodedImage,intentMobile;
    TextInputLayout nameLayout,rollNoLayout,passwordLayout,confirmLayout,mobileLayout,emailLayout,pinLayout;
    CheckBox termsCheckBox;
    Button registerButton,dobButton;
    ImageView profileImageView;
    /**
     * Captured when the activity is created; only its year, month and day are used, to seed the
     * date picker.
     */
    Calendar calendar = Calendar.getInstance();
    DatePickerDialog datePicker;
    FirebaseUser firebaseUser;
    /**
     * Set only after a crop succeeds; while it is null the request sends the literal text "null"
     * as the image.
     */
    Bitmap profileBitmap;
    /**
     * Kept in a field so the "I Agree" handler can dismiss the dialog that is created later in the
     * same listener.
     */
    private AlertDialog termsDialog;
    StoragePermissionHelper permissionChecker;
    AlertDialog dialog;
    /**
     * Becomes true either when a gallery pick starts cropping or when the user answers "Not now!";
     * once true, checkProfileImage no longer blocks registration.
     */
    boolean imageSelected = false;

    /**
     * Compresses to JPEG at quality 80 and returns Base64; the DEFAULT flag wraps the output with
     * line breaks, so the string is multi-line.
     */
    private String encodeBitmap(Bitmap bitmap){
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,80,baos);
        byte[] imageBytes=baos.toByteArray();
        return Base64.encodeToString(imageBytes,Base64.DEFAULT);
    }

    /**
     * Must run after setContentView, which supplies the views, and after onCreate has read
     * userMobile, which is copied into the mobile field. Register starts disabled until the terms
     * are accepted.
     */
    private void initViews(){
        rollNoLayout = (TextInputLayout) findViewById(R.id.til_rollno_reg);
        nameLayout = (TextInputLayout) findViewById(R.id.til_name_reg);
        passwordLayout = (TextInputLayout) findViewById(R.id.til_password_reg);
        confirmLayout = (TextInputLayout) findViewById(R.id.til_confirm_reg);
        mobileLayout = (TextInputLayout) findViewById(R.id.til_mobile_reg);
        emailLayout = (TextInputLayout) findViewById(R.id.til_email_reg);
        pinLayout = (TextInputLayout) findViewById(R.id.til_pin_reg);
        registerButton = (Button) findViewById(R.id.bt_register);
        profileImageView = (ImageView) findViewById(R.id.im_profile); //the image view where you want to show the chosen image
        dobButton = (Button) findViewById(R.id.bt_dob);
        termsCheckBox = (CheckBox) findViewById(R.id.checkbox_register);
        registerButton.setEnabled(false);
        permissionChecker = new StoragePermissionHelper(this,this);

        nameLayout.getEditText().requestFocus();

        // Roll and mobile are filled before the name, so a missing "pname" extra, which makes
        // toLowerCase throw, only leaves the name empty and is logged.
        try{
            rollNoLayout.getEditText().setEnabled(false);
            mobileLayout.getEditText().setEnabled(false);
            rollNoLayout.getEditText().setText(getIntent().getStringExtra("roll"));
            mobileLayout.getEditText().setText(userMobile);
            nameLayout.getEditText().setText(getIntent().getStringExtra("pname").toLowerCase().trim());
        }catch (Exception e){
            Log.d("Exception", e.toString());
        }
    }

    /**
     * TextUtils.isEmpty treats null as empty, so this fails until onDateSet has stored a date.
     */
    private boolean isDobValid(String dob){
        if(!TextUtils.isEmpty(dob)){
            return true;
        }
        else {
            Toast.makeText(this,"Select your DOB",Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Does not wait for the user: with no image it shows the dialog and returns false at once, so
     * that Register click stops here. "Not now!" sets imageSelected, letting the next Register
     * click pass; "select image?" leaves it false.
     */
    private boolean checkProfileImage(){
        if(!imageSelected){
            AlertDialog.Builder builder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(RA.this,android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(RA.this);

            builder.setTitle("Image Not selected")
                    .setMessage("You did not select any profile picture!")
                    .setPositiveButton("select image?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(RA.this, "Select A Profile Picture",Toast.LENGTH_SHORT).show();
                            imageSelected = false;
                        }
                    })
                    .setNegativeButton("Not now!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            imageSelected=true;
                        }
                    });
            dialog = builder.create();
            dialog.show();
            // Applied after show and still takes effect, so back and outside taps are ignored and
            // one of the two buttons must be chosen.
            dialog.setCancelable(false);
        }

        return imageSelected;
    }

    /**
     * Accepts 6 to 50 characters. The caller passes the URL-encoded name, so lengths count encoded
     * characters: "ab cd" becomes "ab+cd" (5, rejected), and each non-ASCII character counts as
     * several "%XX" triplets.
     */
    private boolean validateName(String name){
        if(name.equals("")){
            nameLayout.setError("Enter A Username");
            return false;
        }
        else if(name.length() > 50){
            nameLayout.setError("Maximum 50 Characters");
            return false;
        }
        else if(name.length() < 6){
            nameLayout.setError("Minimum 6 Characters");
            return false;
        }
        else {
            nameLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Accepts 8 to 32 characters of any kind.
     */
    private boolean validatePassword(String password){

        if(password.equals("")){
            passwordLayout.setError("Enter Your Password");
            return false;
        }
        else if(password.length() > 32){
            passwordLayout.setError("Maximum 32 Characters");
            return false;
        }
        else if(password.length() < 8){
            passwordLayout.setError("Minimum 8 Characters");
            return false;
        }
        else {
            passwordLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Compares with the password field's current text rather than a stored value; on a mismatch
     * both fields are marked so the user sees which pair disagrees.
     */
    private boolean validateConfirmPassword(String confirm){

        if(confirm.equals("")){
            confirmLayout.setError("Re-Enter Your Password");
            return false;
        }
        else if(!confirm.equals(passwordLayout.getEditText().getText().toString())){
            confirmLayout.setError("Passwords Do Not Match");
            passwordLayout.setError("Passwords Do Not Match");
            return false;
        }
        else {
            confirmLayout.setErrorEnabled(false);
            return true;
        }
    }

    private boolean validateEmail(String email){

        if(email.equals("")){
            emailLayout.setError("Enter Your Email Address");
            return false;
        }
        else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            emailLayout.setError("Enter A Valid Email Address");
            return false;
        }
        else {
            emailLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Accepts exactly four characters; digits are not enforced here.
     */
    private boolean validatePin(String pin){

        if(pin.equals("")){
            pinLayout.setError("Enter Your Pin");
            return false;
        }
        else if(pin.length() > 4){
            pinLayout.setError("Maximum 4 Characters");
            return false;
        }
        else if(pin.length() < 4){
            pinLayout.setError("Minimum 4 Characters");
            return false;
        }
        else {
            pinLayout.setErrorEnabled(false);
            return true;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, hence the +1, and nothing is zero-padded: day 5, month index
        // 0, year 2000 gives "5/1/2000", the form sent as "dob".
        dob = dayOfMonth+"/"+(monthOfYear+1)+"/"+year;
        Toast.makeText(this, dob, Toast.LENGTH_SHORT).show();
        dobButton.setText("DOB  "+dob);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result before the request codes are checked, so returning from the
        // gallery or the crop screen always ends the Firebase session.
        FirebaseAuth.getInstance().signOut();
        // 1000 is the code the profile image click uses to launch the gallery.
        if(requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        // Hands the picked image to UCrop with a 1:1 ratio, at most 500 by 500
                        // pixels, written to a cache file named "crop"; the cropped result returns
                        // here under UCrop.REQUEST_CROP.
                        UCrop.of(data.getData(), Uri.fromFile(new File(getCacheDir(), "crop")))
                                .withAspectRatio(1, 1)
                                .withMaxResultSize(500, 500)
                                .start(RA.this);
                        // Set as soon as cropping starts, so cancelling the crop still counts as
                        // having chosen an image while profileBitmap keeps its old value.
                        imageSelected = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Checked separately from the block above because the crop result arrives in its own
        // callback.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {

            Uri resultUri = UCrop.getOutput(data);
            try {
                profileBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                profileImageView.setImageBitmap(profileBitmap);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle("Create An Account");

        // To Get Firebase Current User
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, userMobile and fcmToken stay null and the mobile field is left
        // blank.
        if (firebaseUser != null)
        {
            // User is signed in
            userMobile = firebaseUser.getPhoneNumber();
            fcmToken = FirebaseInstanceId.getInstance().getToken();
        }

        try {
            // URL-encoded once here; a missing "type" extra makes encode throw, which is caught
            // and leaves encodedType null.
            encodedType = URLEncoder.encode(getIntent().getStringExtra("type"),"UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        intentMobile = getIntent().getStringExtra("mobile");
        initViews();

        // Built once with today's date preselected; this activity receives the choice through
        // onDateSet.
        datePicker = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        dobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Years are limited to 1905 through 2018 each time the picker opens.
                datePicker.setYearRange(1905,2018);
                datePicker.setVibrate(true);
                datePicker.setCloseOnSingleTapDay(true);
                datePicker.show(getSupportFragmentManager(),"datepicker");
            }
        });

        requestQueue = Volley.newRequestQueue(this);

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery opens only when the permission helper reports success for request
                // code 1; otherwise this click launches nothing.
                if(permissionChecker.checkAndRequestPermissions(1)){
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 1000);
                }
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click rereads all fields, so edits made after a failed attempt are picked
                // up.
                rollNo = rollNoLayout.getEditText().getText().toString();

                try{
                    encodedName = URLEncoder.encode(nameLayout.getEditText().getText().toString(),"UTF-8");
                    password = passwordLayout.getEditText().getText().toString();
                    email = emailLayout.getEditText().getText().toString();
                    pin = pinLayout.getEditText().getText().toString();
                    userMobile = mobileLayout.getEditText().getText().toString();
                    confirmPassword = confirmLayout.getEditText().getText().toString();
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The checks form a chain that stops at the first failure, so later fields are not
                // validated, nor their old errors cleared, until earlier ones pass; the image
                // check comes last because it may open a dialog.
                if(validateName(encodedName)){
                    if (validatePassword(password)){
                        if(validateConfirmPassword(confirmPassword)){
                            if(validateEmail(email)){
                                if(isDobValid(dob)){
                                    if (validatePin(pin)){
                                        if(checkProfileImage()){
                                            // Not cancelable; only the response and error
                                            // callbacks dismiss it.
                                            final ProgressDialog progressDialog = new ProgressDialog(RA.this);
                                            progressDialog.setMessage("Creating Your Account");
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();
                                            encodedImage = (profileBitmap != null ) ? encodeBitmap(profileBitmap) : "null";
                                            Log.d("Profile:",encodedImage);
                                            // The mobile sent is the intent's "mobile" extra, the
                                            // name is already URL-encoded, and the auth argument
                                            // is a fixed value.
                                            RegisterRequest registerRequest = new RegisterRequest(rollNo, encodedName, dob, password,intentMobile, email, pin, encodedImage,"NYL+",encodedType, new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    Log.i("Response", response);
                                                    progressDialog.dismiss();

                                                    AlertDialog dialog;

                                                    try{
                                                        // Status is matched case-insensitively. "ok", "dob
                                                        // error" and "dob invalid" are handled, and anything
                                                        // else shows a generic toast, as does a body that isn't
                                                        // JSON or lacks "status".
                                                        if(new JSONObject(response).getString("status").equalsIgnoreCase("ok")){
                                                            // On "ok" the user is sent to LoginActivity, the
                                                            // Firebase session ends and this screen closes.
                                                            Toast.makeText(RA.this, "Account Successfully Created", Toast.LENGTH_SHORT).show();
                                                            startActivity(new Intent(RA.this, LoginActivity.class));
                                                            FirebaseAuth.getInstance().signOut();
                                                            finish();
                                                        }
                                                        else if(new JSONObject(response).getString("status").equalsIgnoreCase("dob error")){
                                                            AlertDialog.Builder builder;
                                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                                                builder = new AlertDialog.Builder(RA.this,android.R.style.Theme_Material_Light_Dialog_Alert);
                                                            else
                                                                builder = new AlertDialog.Builder(RA.this);

                                                            // Only informs: its button shows a thank-you toast
                                                            // and the form stays open for edits.
                                                            dialog = builder.setTitle("Error!!")
                                                                    .setMessage("The details you have entered are not valid as per our records, if you think that the entered information is correct and unable to proceed then please contact our App Admins and write to us on support@mail.example. We will respond to you within 24-48 hours.")
                                                                    .setPositiveButton("Okay!", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            Toast.makeText(RA.this, "Thank you for your Cooperation!", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    })
                                                                    .create();
                                                            dialog.show();
                                                        }
                                                        else if(new JSONObject(response).getString("status").equalsIgnoreCase("dob invalid")){
                                                            AlertDialog.Builder builder;
                                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                                                builder = new AlertDialog.Builder(RA.this,android.R.style.Theme_Material_Light_Dialog_Alert);
                                                            else
                                                                builder = new AlertDialog.Builder(RA.this);

                                                            builder.setTitle("Registration failed")
                                                                    .setMessage("We are unable to process your request as we find your details mismatch. If you feel that the provided details are authentic, Please contact the Administrator by contacting us at support@mail.example")
                                                                    .setPositiveButton("Yes I Understand", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            // Builds a send intent addressed to the support
                                                                            // mailbox with a fixed subject, limited by
                                                                            // setPackage to a single mail app's package.
                                                                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                                                            emailIntent.setData(Uri.parse("support@mail.example"));
                                                                            emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
                                                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Details Mismatch in Registration.");
                                                                            emailIntent.setType("plain/text");
                                                                            emailIntent.setPackage("com.google.android.gm");
                                                                            startActivity(emailIntent);
                                                                        }
                                                                    });
                                                            dialog = builder.create();
                                                            dialog.show();
                                                        }
                                                        else {
                                                            Toast.makeText(RA.this, "Something Has Happened. Please Try Again!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }catch (JSONException e){
                                                        e.printStackTrace();
                                                        Toast.makeText(RA.this, "Something Has Happened. Please Try Again!", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }){
                                                // RegisterRequest passes no error listener, so
                                                // failures are handled by overriding deliverError;
                                                // it has to dismiss the non-cancelable progress
                                                // dialog or the screen stays blocked.
                                                @Override
                                                public void deliverError(VolleyError error) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(RA.this, "Something Has Happened. Please Try Again!", Toast.LENGTH_SHORT).show();
                                                }
                                            };
                                            // Volley delivers the response and error callbacks
                                            // above on the main thread, so they can touch views
                                            // and dialogs directly.
                                            requestQueue.add(registerRequest);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Register is enabled only through "I Agree", and any uncheck disables it again.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking opens a non-cancelable terms dialog; the box already shows as checked
                // while the dialog is up.
                if(isChecked){
                    AlertDialog.Builder builder;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        builder = new AlertDialog.Builder(RA.this,android.R.style.Theme_Material_Light_Dialog_Alert);
                    else
                        builder = new AlertDialog.Builder(RA.this);

                    builder.setCancelable(false);
                    builder.setTitle("Terms and Conditions")
                            .setMessage("By agreeing to the Terms and Conditions, you are accepting to act accordingly to the policies stated and responsible for the actions you perform.")
                            .setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    registerButton.setEnabled(true);
                                    // The box is already checked, so this call changes nothing and
                                    // does not fire the listener again.
                                    termsCheckBox.setChecked(true);
                                    termsDialog.dismiss();
                                }
                            })
                            .setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking fires this listener's else branch, which also
                                    // disables Register and shows its own reminder toast.
                                    termsCheckBox.setChecked(false);
                                    registerButton.setEnabled(false);

                                    FancyToast.makeText(RA.this, "Please agree to the Terms and Conditions to Register", Toast.LENGTH_SHORT, FancyToast.INFO, false).show();
                                }
                            })
                            .setNeutralButton("View Terms", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // As with Disagree, the box is cleared, so after reading the
                                    // terms page in a browser the user must check it and agree
                                    // again.
                                    termsCheckBox.setChecked(false);
                                    registerButton.setEnabled(false);
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("https://app.example/appterms/terms.php"));
                                    startActivity(i);
                                }
                            });
                    termsDialog = builder.create();
                    termsDialog.show();
                }
                else {
                    FancyToast.makeText(RA.this, "Please agree to the Terms and Conditions to Register", Toast.LENGTH_SHORT, FancyToast.INFO, false).show();
                    registerButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onStop(){
        super.onStop();
        FirebaseAuth.getInstance().signOut();
    }
}
