/*
 * Shows one placement post fetched from the server by id, building its fields as views at run
 * time, and offers commenting, sharing, and viewing or saving the post image. onCreate reads the
 * "id" extra into postId, wires the listeners and calls loadPlacements. The Volley response adds
 * one view per field to contentLayout and stores imageUrl, cardImage and postTitle, which the
 * click handlers read later. The one onClick switches on view id for the comment toolbar, the
 * share button and the created image, while a long press on the image offers to save it as a PNG.
 * The comment count shown comes from the response, from CA's result, or from preferences in
 * onResume.
 */
package com.renraren.saiesh.geethanjali;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.renraren.saiesh.geethanjali.image.ClickImageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and long-click listener, so every tappable view here routes through the
 * single onClick switch below.
 */
public class PMTSN extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    LinearLayout contentLayout;
    /**
     * Fixed id given to the image view created at run time; being a final int with a constant
     * value, it can serve as a case label in onClick's switch.
     */
    private final int imageViewId = 404;
    /**
     * Holds the view created for the post's IMAGE field; it stays null until a response with a
     * non-empty IMAGE arrives, and the save and enlarge actions read it.
     */
    private ImageView cardImage;
    /**
     * URL of the most recently rendered IMAGE field, handed to the enlarged-image dialog.
     */
    private String imageUrl;
    ImageView shareButton;
    private TextView cardTitleView;
    private Toolbar commentToolbar;
    private TextView commentsCountView;
    String postId;
    /**
     * Filled from the TITLE field and used as the share text; before it is set, String.valueOf
     * turns it into the text "null".
     */
    String postTitle;

    /**
     * Permissions checked before an image is saved; only those not yet granted are requested.
     */
    String[] requiredPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Posts post_id and expects JSON with "status", a "response" array of objects, and "fields", a
     * semicolon-separated list of field names. Each name, upper-cased, is the key looked up in
     * every object, and each field becomes one or two views appended in list order.
     */
    private void loadPlacements() {
// Request placements from the server
        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.POST, "https://campusapp.example/v3/app/auth/actions/placements_new.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Any status other than "ok" (case ignored) renders nothing and shows no
                        // message.
                        if (jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                            JSONArray array = jsonResponse.getJSONArray("response");
                            // For example, "ID;TITLE;IMAGE;posted at" splits into four names, and
                            // the loop below renders TITLE, IMAGE and POSTED AT.
                            String[] fields = jsonResponse.getString("fields").split(";");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Starts at 1, so the first listed field name is never rendered.
                                for (int j = 1; j < fields.length; j++) {
                                    View fieldView;
                                    // The name must be exactly "IMAGE". An empty IMAGE value falls
                                    // to the else branch, where "" is not "null", so it is shown
                                    // as an "IMAGE:" label with an empty value.
                                    if (fields[j].equals("IMAGE") && !object.getString("IMAGE").isEmpty()) {
                                        // With several objects, each image overwrites imageUrl and
                                        // cardImage, so the last one is what the dialog and save
                                        // actions use.
                                        imageUrl = object.getString("IMAGE");
                                        ImageView cardImage = new ImageView(PMTSN.this);
                                        // Set the imageview ID
                                        cardImage.setId(imageViewId);
                                        PMTSN.this.cardImage = cardImage;
                                        cardImage.setOnClickListener(PMTSN.this);
                                        cardImage.setOnLongClickListener(PMTSN.this);
                                        // Load the image
                                        Glide
                                                .with(PMTSN.this)
                                                .load(object.getString("IMAGE"))
                                                .into(cardImage);
                                        // Add the imageview to the layout
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        cardImage.setLayoutParams(params);
                                        fieldView = cardImage;
                                    } else {
                                        // A value equal to "null" in any case skips the field. A
                                        // missing key throws JSONException, which aborts the rest
                                        // of the post but keeps the views already added.
                                        if (!object.getString(fields[j].toUpperCase()).equalsIgnoreCase("null")) {
                                            TextView titleTextView = new TextView(PMTSN.this);
                                            TextView valueTextView = new TextView(PMTSN.this);
                                            titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                            // Default label; the "posted at" and "title" branches
                                            // below replace it.
                                            titleTextView.setText((fields[j] + ":").trim());
                                            // Change TextView's color
                                            titleTextView.setTextColor(Color.parseColor("#000000"));
                                            valueTextView.setTextColor(Color.parseColor("#000000"));
                                            // The timestamp is shown as one italic line in the
                                            // label view alone, with its value read from the key
                                            // "POSTED AT".
                                            if (fields[j].equalsIgnoreCase("posted at")) {
                                                titleTextView.setText("Posted at:- " + object.getString(fields[j].toUpperCase()) + "\n");
                                                titleTextView.setTextSize(14);
                                                titleTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                params.setMargins(10, 5, 10, 15);
                                                Linkify.addLinks(titleTextView, Linkify.ALL);
                                                titleTextView.setLayoutParams(params);
                                                fieldView = titleTextView;
                                            } else if (fields[j].equalsIgnoreCase("title")) {
                                                titleTextView.setText(object.getString(fields[j].toUpperCase()) + "\n");
                                                postTitle = object.getString(fields[j].toUpperCase());
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                params.setMargins(10, 5, 10, 15);
                                                Linkify.addLinks(titleTextView, Linkify.ALL);
                                                titleTextView.setLayoutParams(params);
                                                titleTextView.setTextSize(25);
                                                fieldView = titleTextView;
                                            } else {
                                                // Ordinary fields get a bold label plus a value
                                                // view, added here directly; the continue skips the
                                                // shared addView at the end of the loop body.
                                                titleTextView.setTextSize(17);
                                                valueTextView.setTextSize(16);
                                                valueTextView.setText(object.getString(fields[j].toUpperCase()) + "\n");
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                params.setMargins(10, 5, 10, 15);
                                                Linkify.addLinks(valueTextView, Linkify.ALL);
                                                titleTextView.setLayoutParams(params);
                                                // Both views share one LayoutParams instance with
                                                // the same margins.
                                                valueTextView.setLayoutParams(params);
                                                PMTSN.this.contentLayout.addView(titleTextView);
                                                PMTSN.this.contentLayout.addView(valueTextView);
                                                PMTSN.this.shareButton.setVisibility(View.VISIBLE);
                                                continue;
                                            }
                                        } else {
                                            // Null-valued fields add no view at all.
                                            continue;
                                        }
                                    }
                                    // Only the image, posted-at and title branches reach this
                                    // point, each with a single view.
                                    PMTSN.this.contentLayout.addView(fieldView);
                                }
                                // Every object must carry "COMMENTS COUNT", or a JSONException
                                // stops rendering; with several objects, the last count is the one
                                // left showing.
                                commentsCountView.setText(object.getString("COMMENTS COUNT"));
                                shareButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure partway through keeps the views already added and shows
                        // a toast.
                        e.printStackTrace();
                        Toast.makeText(PMTSN.this, "Could not load the post", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures show the same toast as parse failures, and the share
                // button stays hidden.
                Toast.makeText(PMTSN.this, "Could not load the post", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", postId);
                return params;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placements__new);
        contentLayout = findViewById(R.id.linear_layout);
        cardTitleView = findViewById(R.id.card_title);
        shareButton = findViewById(R.id.image_share);
        // Kept hidden until a field or object has been rendered, so posts that fail to load offer
        // nothing to share.
        shareButton.setVisibility(View.INVISIBLE);
        // Must be set before loadPlacements, because getParams reads postId when the request is
        // sent.
        postId = getIntent().getStringExtra("id");

        commentsCountView = findViewById(R.id.placements_toolbar_comments_count);
        commentToolbar = findViewById(R.id.comment_toolbar);
        commentToolbar.setOnClickListener(this);
        loadPlacements();
        shareButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 matches the startActivityForResult call for CA in onClick, and the new count is
        // read from the returned "comments_count" extra.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            commentsCountView.setText(data.getStringExtra("comments_count"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.comment_toolbar:
                // Opens CA for this post's comments, forwarding the "image" extra this activity
                // received, and waits for a result under request code 1.
                Intent intent = new Intent(this, CA.class);
                intent.putExtra("type", "placements");
                intent.putExtra("id", postId);
                intent.putExtra("image", getIntent().getStringExtra("image"));
                startActivityForResult(intent, 1);
                break;
            case R.id.image_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CampusApp");
                String title = "";
                try {
                    // Decodes the title as URL-encoded UTF-8 and wraps it in asterisks, so
                    // "Campus+Drive%21" becomes "*Campus Drive!*". A decoding failure leaves the
                    // title empty.
                    title = "*" + URLDecoder.decode(String.valueOf(postTitle), "UTF-8") + "*";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\nhttps://campusapp.example/studentApp\n*Get it on Play Store Now*");
                startActivity(Intent.createChooser(sendIntent, "Share via..."));
                break;
            case imageViewId:
                // Hands the created image view and its URL to ClickImageDialog to show an enlarged
                // view.
                new ClickImageDialog(PMTSN.this, R.layout.activity_load_card_click_image, cardImage, imageUrl, null);
                break;
        }
    }


    @Override
    public boolean onLongClick(View view) {
        // The permission request runs asynchronously, so the confirmation dialog appears at once,
        // whatever the user later answers to the permission prompt.
        requestStoragePermissions();
        new AlertDialog.Builder(PMTSN.this)
                .setTitle(Html.fromHtml("<font color='BLACK'>Image Download</font>"))
                .setMessage(Html.fromHtml("<font color='BLACK'>Do you really want to Download this image?</font>"))
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Captures the view as rendered on screen, at the view's size, rather than
                        // the image file behind imageUrl.
                        PMTSN.this.cardImage.buildDrawingCache();
                        Bitmap bmap = PMTSN.this.cardImage.getDrawingCache();

                        OutputStream fOut = null;
                        File mediaImage = null;
                        try {
                            // Names the file by day, month, year, hours, minutes and seconds, so
                            // two saves within one second write the same file.
                            @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
                            // The folder is created under the external storage root, and the
                            // result of mkdirs is not checked, so an existing folder is fine.
                            File subFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "CampusApp" + File.separator);
                            subFolder.mkdirs();
                            String fileName = "CampusApp" + timeStamp + ".png";
                            mediaImage = new File(subFolder, fileName);
                            Uri savedImage = Uri.fromFile(mediaImage);
                            fOut = new FileOutputStream(mediaImage);

                        } catch (Exception e) {
                            // fOut stays null after this failure, so the next block throws, lands
                            // in its catch, and shows no success toast.
                            Toast.makeText(PMTSN.this, "Error occured. Please give Permissions.", Toast.LENGTH_SHORT).show();
                        }

                        try {
                            // PNG is lossless, so the quality value of 100 has no effect.
                            bmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                            Toast.makeText(PMTSN.this, "Downloaded!", Toast.LENGTH_SHORT).show();
                            // Registers the new file with the media scanner so gallery apps can
                            // list it.
                            scanMediaFile(mediaImage.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                if (fOut != null) fOut.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                })
                .create()
                .show();
        // Returning true consumes the long press, so no click event follows it.
        return true;
    }

    private void scanMediaFile(String fPath) {
        // Passing null as the MIME type lets the scanner infer it from the .png extension; the
        // callback only logs.
        MediaScannerConnection.scanFile(this,
                new String[]{fPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });
    }

    private void requestStoragePermissions() {
        int permissionCheck;
        List<String> permissionsToRequest = new ArrayList<String>();
        for (String permission : requiredPermissions) {
            permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        // Nothing is requested when every permission is already granted. Code 100 is the value
        // onRequestPermissionsResult checks.
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    100
            );
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only requests made by requestStoragePermissions use code 100.
        if (requestCode == 100) {
            if (grantResults.length > 0) {
                int accessStorageResult = grantResults[0];
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences("LoginInfos", MODE_PRIVATE);
        // onResume runs after onActivityResult on return from CA, so this stored value is the one
        // left showing. A missing key sets null, which displays as empty text, and on first launch
        // the later network response replaces it.
        commentsCountView.setText(preferences.getString("comments_count", null));
    }
}
