/*
 * Shows the comments on one post and lets the user add to them. onCreate builds a RecyclerView
 * over the shared comments list and creates the cipher that decrypts the user details stored in
 * the "Geethanjali" preferences. It then calls loadComments, which POSTs the post id, type and
 * decrypted roll and fills the list from the JSON reply. postComment sends the trimmed text with
 * the decrypted name, roll and image; on an "ok" status it appends a local Comment and calls
 * sendNotification. onBackPressed writes the list size to the "LoginInfos" preferences as
 * "comments_count", where CCA reads it in onResume.
 */
package com.renraren.saiesh.geethanjali;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import se.simbio.encryption.Encryption;

public class CA extends AppCompatActivity implements TextWatcher, View.OnClickListener {
    RecyclerView recyclerView;
    /**
     * Backing list handed to CommentAdapter in onCreate; loadComments and postComment both append
     * to it, and each change must be followed by notifyDataSetChanged for the RecyclerView to show
     * it.
     */
    List<Comment> comments;
    EditText commentInput;
    CommentAdapter adapter;
    RequestQueue requestQueue;
    LinearLayoutManager layoutManager;
    /**
     * Passed to Encryption.getDefault together with the two secret strings; the cipher uses it for
     * every decrypt of a stored field.
     */
    private byte[] iv;
    private Encryption cipher;
    ImageView sendButton;
    /**
     * loadingDialog is created anew on each loadComments call, while commentProgress is created
     * once in onCreate and reused for every post.
     */
    ProgressDialog loadingDialog, commentProgress;
    /**
     * postType comes from the "type" extra; imageUrl comes from the "image" extra and is replaced
     * by the literal string "null" when absent or empty.
     */
    private String postType, imageUrl;
    private LinearLayout activityLayout;
    /**
     * Recomputed from comments.size() after a successful post and again in onBackPressed, so it
     * counts both loaded and locally added comments.
     */
    String commentsCount;

    /**
     * Appends to comments without clearing it first. Without a network it only shows a toast and
     * an indefinite snackbar, sends no request and creates no loading dialog.
     */
    private void loadComments(final String id) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            FancyToast.makeText(this, "Network error", Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
            Snackbar.make(activityLayout, "No Internet Connection", Snackbar.LENGTH_INDEFINITE).show();
        } else {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Comments loading...");
            loadingDialog.setCancelable(true);
            loadingDialog.show();
            // Builds a fresh Volley queue for this one request instead of the shared requestQueue,
            // which postComment and sendNotification use.
            Volley.newRequestQueue(this).add(new StringRequest(
                    Request.Method.POST,
                    "https://campus-app.example/v3/app/auth/actions/comments.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    // A missing "comment_ban" key throws inside getString and ends
                                    // in the catch below, so no comments are added. A ban only
                                    // shows the notice; the loop below still lists the comments,
                                    // but the input and send button are not made visible.
                                    if (jsonObject.getString("comment_ban").equalsIgnoreCase("1")) {
                                        FancyToast.makeText(CA.this, "You are restricted to comment", Toast.LENGTH_SHORT, FancyToast.WARNING, R.drawable.ic_warning).show();
                                        Snackbar.make(activityLayout, "You are restricted to comment.", Snackbar.LENGTH_INDEFINITE).setActionTextColor(Color.YELLOW).setAction("Why?", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                AlertDialog.Builder alertDialogBuilder;
                                                // API 21 and later get the Material light alert
                                                // theme; older devices use the default dialog theme.
                                                if (Build.VERSION.SDK_INT >= 21) {
                                                    alertDialogBuilder = new AlertDialog.Builder(CA.this,
                                                            android.R.style.Theme_Material_Light_Dialog_Alert);
                                                } else {
                                                    alertDialogBuilder = new AlertDialog.Builder(CA.this);
                                                }
                                                alertDialogBuilder
                                                        .setTitle("Notice!")
                                                        .setMessage("Dear user, Your are kept on hold as you are not allowed to comment on this post or it may be for commenting inappropriate content which may hurt/abuse other users or violating Terms and Conditions of our App. You will continue to be on hold. To un-hold your account from commenting, contact our App Admins immediately. Send us an email to support@campus-app.example and share your Name, Roll No, Phone No, Email ID and Date of Birth to revoke your account.")
                                                        .setPositiveButton("Okay! I Understand", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Toast.makeText(CA.this, "Thank you for your Cooperation", Toast.LENGTH_SHORT).show();
                                                            }
                                                        })
                                                        .create().show();
                                            }
                                        }).show();
                                    } else {
                                        // Only a reply whose ban flag is not "1" reveals the input
                                        // and send button.
                                        commentInput.setVisibility(View.VISIBLE);
                                        sendButton.setVisibility(View.VISIBLE);
                                    }

                                    // Every element must carry all seven string keys. If one lacks
                                    // a key, the JSONException jumps to the catch. Comments added
                                    // before it stay in the list, but notifyDataSetChanged is
                                    // skipped, so they are not drawn until a later change.
                                    JSONArray jsonArray = jsonObject.getJSONArray("response");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject commentObject = jsonArray.getJSONObject(i);
                                        // The post id goes first, followed by the fields in the
                                        // order the Comment constructor takes them: roll, profile,
                                        // name, time, message, user type and its image.
                                        comments.add(new Comment(
                                                id,
                                                commentObject.getString("roll"),
                                                commentObject.getString("profile"),
                                                commentObject.getString("name"),
                                                commentObject.getString("time"),
                                                commentObject.getString("message"),
                                                commentObject.getString("user_type"),
                                                commentObject.getString("user_type_image")
                                        ));
                                    }
                                    // The dialog is dismissed before the adapter refresh. The
                                    // catch also dismisses it, so a parse failure never leaves it
                                    // on screen.
                                    loadingDialog.dismiss();
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    loadingDialog.dismiss();
                                    Log.d("CommentParseException", e.toString());
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            loadingDialog.dismiss();
                            FancyToast.makeText(CA.this, "Comments could not be loaded", Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", id);
                    map.put("type", postType);
                    // The stored "rln" value is decrypted when Volley builds the body. If the key
                    // is absent, the default string "null" is what gets decrypted.
                    map.put("roll", cipher.decryptOrNull(getSharedPreferences("Geethanjali", Context.MODE_PRIVATE).getString("rln","null")));
                    return map;
                }
            });
        }
    }

    /**
     * onClick already trims the text. The check rejects both empty and whitespace-only input, for
     * example "   ", by showing an error on the input field instead of sending.
     */
    private void postComment(final String text) {

        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                FancyToast.makeText(this, "Network error", Toast.LENGTH_LONG, FancyToast.ERROR, R.drawable.ic_error).show();
            } else {
                commentProgress.setMessage("Commenting your message");
                commentProgress.show();

                // Hides the soft keyboard through the window token of the currently focused view
                // before the request is sent.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                final SharedPreferences prefs = getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);
                // The hour and minute are two-digit, the seconds are not padded, and a double
                // space sits before the hour. The string is computed once so that the value sent
                // and the value shown locally match.
                String pattern = "d/M/yyyy  HH:mm s";
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                final String time = simpleDateFormat.format(System.currentTimeMillis());

                // Uses the shared queue created in onCreate.
                requestQueue.add(new StringRequest(
                        Request.Method.POST,
                        "https://campus-app.example/v3/app/auth/actions/write_comment.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                if (response != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // The status match ignores case, so "OK" also counts as
                                        // success.
                                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                            commentProgress.dismiss();
                                            // The notification is queued before the local comment
                                            // is built. If a later step throws, for example
                                            // because "acc_type" is missing, the catch reports
                                            // failure although the server accepted the comment and
                                            // the notification is already on its way.
                                            sendNotification(
                                                    cipher.decryptOrNull(prefs.getString("rln",null)),
                                                    getIntent().getStringExtra("id"),
                                                    cipher.decryptOrNull(prefs.getString("nm",null)),
                                                    postType);
                                            FancyToast.makeText(CA.this, "Your comment was successful", Toast.LENGTH_SHORT, FancyToast.SUCCESS, false).show();
                                            // The message is stored in the same URL-encoded form
                                            // that getParams sends. The account type and image
                                            // come from this reply rather than from preferences.
                                            comments.add(new Comment(
                                                    getIntent().getStringExtra("id"),
                                                    cipher.decryptOrNull(prefs.getString("rln",null)),
                                                    cipher.decryptOrNull(prefs.getString("ige",null)),
                                                    cipher.decryptOrNull(prefs.getString("nm",null)),
                                                    time,
                                                    URLEncoder.encode(text, "UTF-8"),
                                                    jsonObject.getString("acc_type"),
                                                    jsonObject.getString("acc_type_img")
                                            ));
                                            commentInput.setText("");
                                            // Keeps the list anchored to the bottom so the
                                            // appended comment shows up at the end.
                                            layoutManager.setStackFromEnd(true);
                                            adapter.notifyDataSetChanged();
                                            commentsCount = String.valueOf(comments.size());
                                            commentProgress.dismiss();
                                        } else {
                                            commentProgress.dismiss();
                                            FancyToast.makeText(CA.this, "Your comment was not posted", Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
                                        }
                                    } catch (Exception e) {
                                        commentProgress.dismiss();
                                        FancyToast.makeText(CA.this, "Your comment was not posted", Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                commentProgress.dismiss();
                                FancyToast.makeText(CA.this, "Your comment was not posted", Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
                                Log.d("Notification failure", String.valueOf(volleyError.getMessage()));
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<>();
                        try {
                            // The comment is URL-encoded before it goes into the map. If encoding
                            // threw, the map would hold only the entries put before the failure.
                            map.put("comment", URLEncoder.encode(text, "UTF-8"));
                            map.put("name", cipher.decryptOrNull(prefs.getString("nm",null)));
                            map.put("roll", cipher.decryptOrNull(prefs.getString("rln",null)));
                            map.put("id", getIntent().getStringExtra("id"));
                            // Reads the "type" extra directly. postType was taken from the same
                            // extra, so both carry the same value.
                            map.put("type", getIntent().getStringExtra("type"));
                            map.put("time", time);
                            map.put("image", cipher.decryptOrNull(prefs.getString("ige",null)));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return map;
                    }
                });
            }
        } else {
            // The error text is wrapped in an HTML font tag so that it renders white.
            commentInput.setError(Html.fromHtml("<font color='#FFFFFF'>empty comments are not allowed</font>"));
        }
    }


    /**
     * Fire-and-forget: the reply and any error are only logged, and nothing in the UI depends on
     * them. The image parameter is the post's imageUrl, which is the string "null" when the intent
     * gave none.
     */
    public void sendNotification(final String roll, final String id, final String name, final String type) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.campus-app.example/v3/app/auth/actions/notify.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Notify Response", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("Notify error", volleyError.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("roll", roll);
                map.put("id", id);
                map.put("name", name);
                map.put("image",imageUrl);
                map.put("type", type);
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }


    @Override
    public void onBackPressed() {
        // Recomputes the count so it includes comments posted in this session, for example 3
        // loaded plus 1 posted gives "4".
        commentsCount = String.valueOf(comments.size());
        // commit() writes synchronously, so the value is stored before finish() returns control to
        // CCA, whose onResume reads it.
        getSharedPreferences("LoginInfos",Context.MODE_PRIVATE).edit().putString("comments_count",commentsCount).commit();
        finish();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.comment_send:
                // The send button is the only view routed here. The text is trimmed before
                // postComment checks it.
                postComment(commentInput.getText().toString().trim());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        activityLayout = (LinearLayout) findViewById(R.id.comments_activity_layout);

        recyclerView = (RecyclerView) findViewById(R.id.comment_recyclerview);
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest comments at the bottom of the list.
        layoutManager.setStackFromEnd(true);
        layoutManager.setRecycleChildrenOnDetach(true);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        // Created once and reused by every postComment call.
        commentProgress = new ProgressDialog(this);
        requestQueue = Volley.newRequestQueue(this);
        commentInput = (EditText) findViewById(R.id.comment_edittext);
        sendButton = (ImageView) findViewById(R.id.comment_send);
        sendButton.setOnClickListener(this);
        // The list must exist before the adapter is built on it and before loadComments appends to
        // it.
        comments = new ArrayList<>();
        postType = getIntent().getStringExtra("type");
        adapter = new CommentAdapter(CA.this, comments, postType);
        recyclerView.setAdapter(adapter);
        // The user details kept in preferences are encrypted; this cipher decrypts them
        iv = new byte[16];
        // Must be ready before loadComments runs, because that request's parameters decrypt the
        // stored roll with this cipher.
        cipher = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", iv);
        loadComments(getIntent().getStringExtra("id"));
        // Read after loadComments has started, but only sendNotification uses it, and that runs
        // after a successful post.
        imageUrl = getIntent().getStringExtra("image");
        if (imageUrl==null || TextUtils.isEmpty(imageUrl)) {
            imageUrl = "null";
        }
    }

    /**
     * Required by TextWatcher; no work is needed before a change.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Zoom the send button in when typing starts and out when the input is cleared
        if (!TextUtils.isEmpty(editable.toString()) && editable.toString().trim().length() == 1) {
            // Only the first visible character triggers this, because of the trimmed-length test.
            // Typing "a" zooms the button in, typing "ab" does nothing more, and " a" also
            // qualifies because trim drops the space.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
            sendButton.setAnimation(anim);
            sendButton.setVisibility(View.VISIBLE);
        } else if (editable.toString().trim().length() == 0) {
            // A trimmed length of zero covers both cleared text and whitespace-only text such as "
            // ", hiding the button either way.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
            sendButton.setAnimation(anim);
            sendButton.setVisibility(View.INVISIBLE);
        }
    }
}
