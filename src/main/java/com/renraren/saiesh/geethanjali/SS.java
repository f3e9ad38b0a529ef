/*
 * Splash screen that, after a 3-second delay, logs in again with stored credentials and routes the
 * user onward. initViews loads the artwork and animations and posts this Runnable to the handler,
 * and run then calls checkLoginAndProceed. That method retries until a network is found, then
 * sends the decrypted stored roll number and credentials in a LoginRequest. A high version_code
 * forces an update dialog, status "ok" saves encrypted profile fields and opens MA, any other
 * status or a parse error shows a hold dialog, and an empty response or network error opens
 * LoginActivity.
 */
package com.renraren.saiesh.geethanjali;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renraren.saiesh.geethanjali.auth.LoginActivity;
import com.renraren.saiesh.geethanjali.auth.LoginRequest;

import org.json.JSONObject;
import se.simbio.encryption.Encryption;

/**
 * Implementing Runnable lets initViews pass this activity to handler.postDelayed, which then calls
 * run.
 */
public class SS extends AppCompatActivity implements Runnable {

    ImageView backgroundImage;
    ImageView logoImage;

    FrameLayout contentFrame;
    FrameLayout nameFrame;
    FrameLayout versionFrame;
    SharedPreferences prefs;

    ProgressBar progressBar;
    /**
     * Built in initViews; it decrypts the stored roll number and credentials and encrypts the
     * profile fields saved after login.
     */
    Encryption cipher;
    byte[] iv;
    TextView versionText;
    /**
     * Created during construction on the main thread, so the delayed run executes on the UI
     * thread.
     */
    Handler handler = new Handler();
    /**
     * Created on the first login attempt and reused when the user retries.
     */
    RequestQueue queue;

    private void initViews() {
        // Opens the same preferences file that checkLoginAndProceed reads again by name.
        prefs = getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);
        backgroundImage = findViewById(R.id.splash_background);
        contentFrame = findViewById(R.id.frameLayout);
        nameFrame = findViewById(R.id.frame_name);
        versionFrame = findViewById(R.id.version_frame);
        progressBar = findViewById(R.id.loadsplashprogress);
        logoImage = findViewById(R.id.splash_app_logo);

        iv = new byte[16];
        cipher = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", iv);

        // Caching is disabled, so the background is downloaded on every launch; bgsh is shown
        // while it loads or if it fails.
        Glide.with(this).load("https://campusapp.example/v3/app/images/spalshscreen/appsplashback.jpg").transition(DrawableTransitionOptions.withCrossFade()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.placeholderOf(R.drawable.bgsh)).apply(RequestOptions.errorOf(R.drawable.bgsh)).into(backgroundImage);
        // The logo has no placeholder, so it stays blank until it loads.
        Glide.with(this).load("https://campusapp.example/v3/app/images/spalshscreen/appsplashlogo.png").transition(DrawableTransitionOptions.withCrossFade()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.skipMemoryCacheOf(true)).into(logoImage);
        // Perform animations
        nameFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.text_slide_up));
        versionFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.version_fade_in));
        progressBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_fad_in));

        // After 3000 ms, run starts the login check; onDestroy removes this callback.
        handler.postDelayed(this, 3000);
    }

    /**
     * Any exception gives false. With no active network, getActiveNetworkInfo returns null and the
     * resulting exception is swallowed.
     */
    private boolean isNetworkAvailable() {
        boolean hasConnection = false;
        try {
            // Check if there is an active internet connection
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (connectivityManager != null && activeNetInfo.isConnectedOrConnecting())
                hasConnection = true;
        } catch (Exception ignored) {
        }
        return hasConnection;
    }

    /**
     * Must run after initViews, because it needs prefs and cipher.
     */
    private void checkLoginAndProceed() {
        if (!isNetworkAvailable()) {
            // Show Retry dialog
            AlertDialog.Builder builder;
            // From API 21 on, the dialog uses the Material light alert theme; this choice repeats
            // for every dialog below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, 
                        android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Connection Error!");
            builder.setMessage("No Internet Connection found. Please try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Toast.makeText(SS.this, "Connecting to our servers...", Toast.LENGTH_SHORT).show();
                            // Re-runs the whole check, so the dialog reappears until a network is
                            // found. Dismissing it without Retry leaves the splash waiting, since
                            // nothing else starts the check again.
                            checkLoginAndProceed(); // retry connection
                        }
                    })
                    .create()
                    .show();
            return;
        }
        // Send the stored login to the server and check the returned version code
        if (queue == null) queue = Volley.newRequestQueue(this);
        // The string "null" marks a roll number that was never stored; only a real stored value is
        // decrypted.
        String rollNumber = prefs.getString("rln", "null");
        if (!rollNumber.equals("null")) rollNumber = cipher.decryptOrNull(rollNumber);
        SharedPreferences sharedPreferences = getSharedPreferences("Geethanjali",Context.MODE_PRIVATE);
        // The credentials are read and decrypted without the "null" check used for the roll
        // number.
        queue.add(new LoginRequest(rollNumber, cipher.decryptOrNull(sharedPreferences.getString("crds","null")), "https://campusapp.example/v3/app/auth/login/loginEnc.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty body is treated like a failed login and leads to the login screen.
                if (response != null && !TextUtils.isEmpty(response)) {
                    try {
                        final JSONObject object = new JSONObject(response);
                        // The server's version_code is parsed as an integer: "12" leads to the
                        // update dialog, while "11" continues. A non-numeric value throws and ends
                        // in the hold dialog from the catch below.
                        if (Integer.parseInt(object.getString("version_code")) >= 12) {
                            // force the user to update his version
                            AlertDialog.Builder builder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(SS.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(SS.this);
                            }
                            builder.setTitle("App Update Available");
                            String messageString = "We have detected an older version of the application running on your phone. For a better experience, we recommend you to update the latest version of the app from Google Play Store that includes Bug fixes, Latest Patches and Enhanced Security.";
                            builder.setMessage(messageString)
                                    .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            final String appPackageName = getPackageName();
                                            // Opens this app's store listing and closes the
                                            // splash; the dialog cannot be cancelled, so this is
                                            // the only way out.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.create().show();
                        } else {
                            if (object.getString("status").equalsIgnoreCase("ok")) {
                                // This value is written synchronously with commit, while the other
                                // fields use asynchronous apply, each in its own edit.
                                sharedPreferences.edit().putString("bnble",cipher.encryptOrNull(object.getString("bus_enable"))).commit();
                                sharedPreferences.edit().putString("nm",cipher.encryptOrNull(object.getString("name"))).apply();
                                sharedPreferences.edit().putString("eml",cipher.encryptOrNull(object.getString("email"))).apply();
                                sharedPreferences.edit().putString("mle",cipher.encryptOrNull(object.getString("mobile"))).apply();
                                sharedPreferences.edit().putString("ige",cipher.encryptOrNull(object.getString("image"))).apply();
                                sharedPreferences.edit().putString("tpe",cipher.encryptOrNull(object.getString("type"))).apply();

                                // Finishing the splash means Back from MA does not return here.
                                startActivity(new Intent(SS.this, MA.class));
                                finish();
                            } else {
                                // Any status other than "ok" shows the hold dialog and leaves the
                                // user on the splash.
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(SS.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(SS.this);
                                }
                                builder.setTitle("Error!");
                                String messageString = "Dear user, Your are kept on hold as you are violating Terms and Conditions of our App. You will continue to be on hold. To un-hold your account from commenting, " +
                                        "contact our App Admins immediately. Send us an email to support@campusapp.example or on our Social Media Pages and share your Name, Roll No, Phone No, Email ID and Date of Birth " +
                                        "to revoke your account.";
                                builder.setMessage(messageString)
                                        .setPositiveButton("Okay! I Understand", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                Toast.makeText(SS.this, "Thanks for your cooperation", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                builder.create().show();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while handling the response, such as a missing key or a
                        // bad version_code, shows the same hold dialog.
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(SS.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(SS.this);
                        }
                        builder.setTitle("Error!");
                        String messageString = "Dear user, Your are kept on hold as you are violating Terms and Conditions of our App. You will continue to be on hold. To un-hold your account from commenting, " +
                                "contact our App Admins immediately. Send us an email to support@campusapp.example or on our Social Media Pages and share your Name, Roll No, Phone No, Email ID and Date of Birth " +
                                "to revoke your account.";
                        builder.setMessage(messageString)
                                .setPositiveButton("Okay! I Understand", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        Toast.makeText(SS.this, "Thanks for your cooperation", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        builder.create().show();
                    }
                } else {
                    // A null or empty response sends the user to log in again.
                    startActivity(new Intent(SS.this, LoginActivity.class));
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, including no reply from the server, also goes to the login
                // screen.
                startActivity(new Intent(SS.this, LoginActivity.class));
                finish();
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        initViews();
        versionText = findViewById(R.id.app_version);
        // The displayed version is fixed text, separate from the version_code the server returns.
        versionText.setText("v 3.1.2");
    }

    @Override
    protected void onDestroy() {
        // Removes a pending run so the check cannot start after destruction; a request already
        // sent is not cancelled.
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        checkLoginAndProceed();
    }
}
