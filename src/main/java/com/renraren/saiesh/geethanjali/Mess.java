/*
 * Shows the signed-in user's messages in a list that loads on start and on swipe-to-refresh.
 * loadMessages checks the network, shows a blocking progress dialog and POSTs the decrypted roll
 * number with "count" set to "false". The reply's "messages" array fills the shared messages list,
 * which the inner MessageAdapter reads for its item count and rows. Each row shows a sender name,
 * the message text and an avatar loaded by Glide, with the logo as placeholder and error image.
 */
package com.renraren.saiesh.geethanjali;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.shashank.sony.fancytoastlib.FancyToast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import se.simbio.encryption.Encryption;

public class Mess extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    byte[] ivBytes;
    private Encryption crypto;
    ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private RelativeLayout feedsLayout;
    /**
     * The activity owns this list and MessageAdapter reads it directly. It has to be created
     * before the adapter is attached and before loadMessages runs, which is the order onCreate
     * uses.
     */
    private List<MessageItem> messages;
    private MessageAdapter adapter;

    /*
    * Loading messages from the server when the user opens this activity
    * */
    private void loadMessages () {
        // When offline, no request is made. The snackbar is indefinite, and its Retry action calls
        // loadMessages again.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            FancyToast.makeText(this, "Network error", Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
            final Snackbar snackbar = Snackbar.make(feedsLayout, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.YELLOW)
                    .setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadMessages();
                        }
                    });
            snackbar.show();
        } else {
            // Each call creates a new non-cancelable dialog and stores it in the field. Every
            // branch of the response and error handlers below dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait while we check your messages...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            String postCheckUrl = "https://campusportal.example/v3/app/auth/actions/messages.php";
            StringRequest postRequest = new StringRequest(Request.Method.POST,
                    postCheckUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // An empty body dismisses the dialog but leaves the previous rows in
                            // place, because the clear below runs only for a non-empty reply.
                            if (response != null && !TextUtils.isEmpty(response)) {
                                JSONObject finalObject = null;
                                // Cleared before parsing, so a reload replaces the rows instead of
                                // appending. This also happens when the status turns out to be
                                // "404", so the adapter is told at once.
                                messages.clear();
                                adapter.notifyDataSetChanged();
                                try {
                                    finalObject = new JSONObject(response);
                                    // Status "ok" rebuilds the list in array order; for example, a
                                    // "messages" array of two objects gives two rows. "404" shows
                                    // an indefinite "no messages" snackbar over the now-empty
                                    // list. Any other status only closes the dialog and also
                                    // leaves the list empty.
                                    if (finalObject.getString("status").equalsIgnoreCase("ok")) {
                                        JSONArray messagesArray = finalObject.getJSONArray("messages");
                                        for (int i = 0; i<messagesArray.length(); i++) {
                                            JSONObject messageObject = messagesArray.getJSONObject(i);
                                            // Each entry needs "image", "PROFILE_NAME" and
                                            // "MESSAGE". A missing key throws and stops the loop;
                                            // entries added before it stay and the catch shows them.
                                            messages.add(new MessageItem (messageObject.getString("image"),
                                                    messageObject.getString("PROFILE_NAME"),    //User Name
                                                    messageObject.getString("MESSAGE")          //Message
                                            ));
                                        }
                                        progressDialog.dismiss();
                                        adapter.notifyDataSetChanged();
                                    } else if (finalObject.getString("status").equals("404")) {
                                        progressDialog.dismiss();
                                        Snackbar.make(feedsLayout, "You have no Messages", Snackbar.LENGTH_INDEFINITE).show();
                                    } else {
                                        progressDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                progressDialog.dismiss();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error the list keeps whatever it held, since the clear
                            // happens only in the success listener.
                            progressDialog.dismiss();
                            FancyToast.makeText(Mess.this, "Unable to load messages", Toast.LENGTH_LONG, FancyToast.ERROR, false).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parameters = new HashMap<>();
                    // The roll number comes encrypted from "rln" and is decrypted with the cipher
                    // built in onCreate.
                    parameters.put("roll", crypto.decryptOrNull(prefs.getString("rln", "null")));
                    parameters.put("count", "false");
                    return parameters;
                }
            };
            Volley.newRequestQueue(Mess.this).add(postRequest);
        }
    }

    /*
    * SwipeRefreshLayout.OnRefreshListener Method
    * */

    @Override
    public void onRefresh() {
        // The spinner stops right after the request is queued, not when it finishes; the progress
        // dialog covers the wait instead. When offline, a refresh just shows the retry snackbar.
        loadMessages();
        refreshLayout.setRefreshing(false);
    }

    /*
    * App Activity Lifecycle Methods
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_inbox);

        // Relative Layout - Used to anchor snackbars
        feedsLayout = (RelativeLayout) findViewById(R.id.feeds_layout);

        // Binding recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // Initialize the refresh layout
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_feeds);
        // Setting the refresh layout listener.
        refreshLayout.setOnRefreshListener(this);

        // Linear Layout and setting to recyclerview
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        prefs = getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);

        // Cipher used to decrypt stored preferences
        ivBytes = new byte[16];
        // Built with the same arguments as MA's cipher, so it decrypts the values MA reads from
        // the same preference file.
        crypto = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", ivBytes);

        messages = new ArrayList<>();
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        loadMessages();
    }

    /**
     * A raw adapter over the outer messages list. It creates a single view type and casts each
     * holder back to MessageViewHolder when binding.
     */
    class MessageAdapter extends RecyclerView.Adapter {

        public MessageAdapter () {

        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // return holder
            return createHolder(parent, viewType);
        }

        /* inflate item layout */
        public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Mess.this).inflate(R.layout.message_layout, parent, false);
            return new MessageViewHolder (view);
        }

        /* bind data */
        public void bindMessage (MessageViewHolder holder, final int position) {

            // position indexes messages directly, so the list and getItemCount have to stay in
            // step; the notifyDataSetChanged calls in loadMessages keep them so.
            holder.nameText.setText(messages.get(position).getProfileName());
            holder.messageText.setText(messages.get(position).getMessage());

            // Glide shows the logo while the image loads and in place of an image that fails to
            // load.
            Glide.with(Mess.this)
                    .load(messages.get(position).getImage())
                    .apply(RequestOptions.errorOf(R.drawable.clogo))
                    .apply(RequestOptions.placeholderOf(R.drawable.clogo))
                    .into(holder.profileImage);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMessage((MessageViewHolder) holder, position);
        }

        /* Message Holder */
        class MessageViewHolder extends RecyclerView.ViewHolder {
            CircleImageView profileImage;  // To View Profile
            TextView nameText, messageText;    // Sender's Name and Message
            TextView accountTypeText, timeText;     // Hidden in this list
            ImageView accountTypeIcon;      // Hidden in this list

            public MessageViewHolder (View view) {
                super (view);
                profileImage = (CircleImageView) view.findViewById(R.id.comment_profile);
                nameText = (TextView) view.findViewById(R.id.comment_name);
                accountTypeText = (TextView) view.findViewById(R.id.acc_type);
                accountTypeIcon = (ImageView) view.findViewById(R.id.acc_type_img);
                timeText = (TextView) view.findViewById(R.id.comment_time);
                messageText = (TextView) view.findViewById(R.id.comment_message);

                // Hide the unused views
                accountTypeText.setVisibility(View.GONE);
                accountTypeIcon.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
            }
        }
    }
}
