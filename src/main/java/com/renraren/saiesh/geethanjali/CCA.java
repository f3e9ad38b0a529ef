/*
 * Shows one post, fetched from the feed endpoint using the "id" and "type" extras, and opens CA
 * for its comments. onCreate wires the views and calls loadCard, which fills in the title,
 * content, time, image and comment count. A long press on the image asks for storage permission
 * and saves what the ImageView currently draws as a PNG under a "Campus" folder, then runs the
 * media scanner. A tap opens ClickImageDialog, and the share button sends the title as plain text.
 * onResume overwrites the count with "comments_count" from the "LoginInfos" preferences, which CA
 * writes when the user leaves it.
 */
package com.renraren.saiesh.geethanjali;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CCA extends Activity implements View.OnClickListener {
    TextView contentView, dateView, titleView, toolbarText, commentsCountView;
    ImageView cardImage, shareButton;
    Toolbar toolbar, commentToolbar;
    /**
     * imageUrl stays null until loadCard's reply arrives; openComments and the image tap both pass
     * along its current value.
     */
    String id, type, imageUrl;
    /**
     * The permissions requestStoragePermission checks before an image is saved.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    /**
     * Registers the saved file with the media scanner so galleries can list it; completion is only
     * logged.
     */
    private void scanMediaFile(String photo) {
        MediaScannerConnection.scanFile(this, new String[]{photo}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.i("TAG", "Finished scanning " + path);
            }
        });
    }

    /**
     * Each call builds its own Volley queue. The id and type are sent as POST parameters read when
     * Volley builds the body.
     */
    private void loadCard(final String id, final String type) {
        Volley.newRequestQueue(CCA.this)
                .add(new StringRequest(Request.Method.POST,
                        "https://campus-app.example/v3/app/auth/actions/getFeed.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (response != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // Title, content and time arrive URL-decoded as UTF-8, so
                                        // "+" becomes a space. A missing key throws into the catch
                                        // after any earlier views are already set: if only
                                        // "COMMENTS COUNT" is absent, the post shows but the error
                                        // toast still appears.
                                        imageUrl = jsonObject.getString("IMAGE");
                                        titleView.setText((URLDecoder.decode(jsonObject.getString("TITLE"), "UTF-8")));
                                        contentView.setText((URLDecoder.decode(jsonObject.getString("CONTENT"), "UTF-8")));
                                        dateView.setText("posted at:- " + URLDecoder.decode((jsonObject.getString("TIME")), "UTF-8"));
                                        // Loading through the application context ties Glide's
                                        // request to the application rather than to this activity.
                                        Glide.with(getApplicationContext()).load(jsonObject.getString("IMAGE")).into(cardImage);
                                        // The share button stays hidden unless the decoded title
                                        // is non-empty.
                                        if (!titleView.getText().toString().isEmpty()) {
                                            shareButton.setVisibility(View.VISIBLE);
                                        }
                                        commentsCountView.setText(jsonObject.getString("COMMENTS COUNT"));
                                    } catch (Exception e) {
                                        Log.d("OnCardClickException", e.toString());
                                        Toast.makeText(CCA.this, "Could not load the post", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Toast.makeText(CCA.this, "Could not load the post", Toast.LENGTH_SHORT).show();
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("id", id);
                        params.put("type", type);
                        return params;
                    }
                });
    }

    /**
     * Requests only the permissions not yet granted, with request code 100. It returns at once, so
     * the download dialog shown next does not wait for the user's answer.
     */
    private void requestStoragePermission() {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(perm);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 100 && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    /**
     * The type extra is always "updates", whatever type this activity was opened with. Request
     * code 1 matches the check in onActivityResult.
     */
    public void openComments() {
        final Intent intent = new Intent(CCA.this, CA.class);
        intent.putExtra("type", "updates");
        intent.putExtra("id", id);
        intent.putExtra("image",imageUrl);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The count is updated only when CA returns RESULT_OK; the data intent is then read
        // without a null check.
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                String result = data.getStringExtra("comments_count");
                commentsCountView.setText(result);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity first, then BackPressHandler.handle runs,
        // then the transition animation is applied.
        super.onBackPressed();
        BackPressHandler.handle(this);
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Any of these three view ids opens the comments screen.
            case R.id.toolbar_text:
            case R.id.toolbar_comments_count:
            case R.id.comment_toolbar:
                openComments();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cards_click_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Campus App");

        dateView = (TextView) findViewById(R.id.card_date);
        contentView = (TextView) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.card_title);
        commentToolbar = (Toolbar) findViewById(R.id.comment_toolbar);
        cardImage = (ImageView) findViewById(R.id.card_image);
        commentsCountView = (TextView) findViewById(R.id.toolbar_comments_count);
        shareButton = (ImageView) findViewById(R.id.image_share);
        toolbarText = (TextView) findViewById(R.id.toolbar_text);
        // Hidden until loadCard finds a title.
        shareButton.setVisibility(View.INVISIBLE);

        type = getIntent().getStringExtra("type");
        id = getIntent().getStringExtra("id");
        loadCard(id, type);

        cardImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The permission prompt and the confirmation dialog appear together, and the save
                // proceeds on "Yes" whatever the user answered to the prompt.
                requestStoragePermission();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        CCA.this);
                alertDialog.setTitle("Image Download!");
                alertDialog.setMessage("Do you really want to Download this image?");
                alertDialog.setNegativeButton("No", null);
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        FileOutputStream fOut = null;
                        File outFile = null;
                        // Saves the bitmap the ImageView is currently drawing, not the file at
                        // imageUrl.
                        cardImage.buildDrawingCache();
                        Bitmap bmap = cardImage.getDrawingCache();
                        try {

                            // The timestamp has one-second resolution, so two saves within the
                            // same second produce the same file name.
                            String timeStamp = new SimpleDateFormat(
                                    "ddMMyyyy_HHmmss").format(new Date());
                            File file = new File(Environment
                                    .getExternalStorageDirectory()
                                    + File.separator
                                    + "Campus"
                                    + File.separator);
                            file.mkdirs();
                            String file_name = "Campus"
                                    + timeStamp + ".png";
                            outFile = new File(file, file_name);
                            Uri fileUri = Uri.fromFile(outFile);
                            fOut = new FileOutputStream(outFile);
                        } catch (Exception e) {
                            Toast.makeText(CCA.this,
                                    "Error occured. Please give Permissions.",
                                    Toast.LENGTH_SHORT).show();
                        }
                        try {
                            bmap.compress(Bitmap.CompressFormat.PNG,
                                    100, fOut);
                            fOut.flush();
                            fOut.close();
                            Toast.makeText(CCA.this,
                                    "Downloaded!", Toast.LENGTH_SHORT)
                                    .show();
                            // The scan runs only after the stream is flushed and closed.
                            scanMediaFile(outFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                // Closes the stream on the failure path. Any error from close is
                                // ignored so the handler still finishes.
                                if (fOut != null) fOut.close();
                            } catch (Exception ignored) {
                            }
                        }

                    }
                });
                alertDialog.create().show();

                // Returning true consumes the long press, so the tap listener does not also open
                // the image dialog.
                return true;
            }
        });


        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the application context and the current imageUrl, which is still null if
                // loadCard has not answered yet.
                new ClickImageDialog(getApplicationContext(), R.layout.activity_load_card_click_image, cardImage, imageUrl, null);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Campus");
                try {
                    // The title is wrapped in asterisks and followed by a fixed app link and a
                    // store line.
                    String title = "*" + titleView.getText() + "*";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\nhttps://link.campus-app.example/studentApp" + "\n*Get it on Play Store Now*");
                    startActivity(Intent.createChooser(sendIntent, "Share via..."));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Only these two views are registered here, so the count view's case in onClick fires only
        // if a listener is set on it elsewhere.
        toolbarText.setOnClickListener(this);
        commentToolbar.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = CCA.this.getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
        // Runs after onCreate and again on every return from CA. The key is not per post, so until
        // loadCard's reply arrives this shows the last count any CA stored. With no stored value,
        // the view is cleared.
        commentsCountView.setText(preferences.getString("comments_count",null));
    }
}
