/*
 * Shows FeedItem posts as cards and calls the server for likes, views and the list of people who
 * liked a post. Each card shows the decoded title, time and admin details, the counts shortened by
 * formatCount, and a like button set from the item's liked flag. Items marked as loading show a
 * shimmer and cannot be clicked. FeedViewHolder.onClick sends each tap to a handler: toggleLike,
 * openFeed (which then calls recordView), or a likes dialog filled by loadLikes. Each network
 * reply writes its result back into the shared feeds list and calls notifyDataSetChanged.
 */
package com.renraren.saiesh.geethanjali;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renraren.saiesh.geethanjali.image.ClickImageDialog;
import com.sackcentury.shinebuttonlib.ShineButton;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import se.simbio.encryption.Encryption;

/**
 * adapter which will generate views
 * for card object
 * through card viewholder class
 */

@SuppressWarnings("ALL")
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {

    /**
     * Created again by each loadLikes call and dismissed by its response or error handler.
     */
    ProgressDialog loadingDialog;


    private String type;
    private byte[] iv;
    /**
     * Decrypts the stored roll that is sent with like requests.
     */
    private Encryption cipher;

    private RecyclerView likesRecycler;
    private List<FeedItem> feeds;
    private Context context;
    /**
     * The last ViewGroup passed to onCreateViewHolder; used as the parent when the likes dialog
     * layout is inflated.
     */
    private ViewGroup parent;
    /**
     * The like button's checked state, saved by onClick just before toggleLike runs; getParams
     * sends it as the liked parameter.
     */
    private boolean liked;
    private StringRequest likesRequest;
    /**
     * One adapter reused by every likes dialog; it shows likedPeople, which loadLikes clears and
     * fills again.
     */
    private LikedAdapter likedAdapter;
    private SwipeRefreshLayout refreshLayout;
    private List<LikedPerson> likedPeople;

    private FeedViewHolder holder;

    public FeedAdapter(Context context, List<FeedItem> feeds, String type) {
        this.context = context;
        this.feeds = feeds;
        this.type = type;

        iv = new byte[16];
        // The cipher and the liked-people list are set up once per adapter, and likedAdapter wraps
        // likedPeople, so adding to that list and notifying is enough to update an open dialog.
        cipher = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", iv);


        likedPeople = new ArrayList<>();
        likedAdapter = new LikedAdapter(context, likedPeople);


    }

    /**
     * Shortens a count for display, e.g. 999 stays "999", 1500 becomes "1.5k" (1500 / 1000) and
     * 2500000 becomes "2.50m" (2500000 / 1000000).
     */
    private static String formatCount(long count) {
        // Formatting uses the default locale, so the decimal point may come out as a comma.
        if (count >= 1000 && count < 1000000) return String.format("%.1f", count / 1e3f) + "k";
        // Counts below 1000, negatives included, are printed unchanged.
        if (count < 1000000) return count + "";
        return String.format("%.2f", count / 1e6f) + "m";
    }

    /**
     * Posts the post id, the decrypted roll and the liked state saved before the click. From the
     * reply, status ok marks the item and button as liked, any other status marks them not liked,
     * and the item's likes count takes the server's count. If the reply cannot be parsed, only the
     * final refresh runs.
     */
    private void toggleLike(final int position, final ShineButton button) {
        final SharedPreferences prefs = context.getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);


        Volley.newRequestQueue(context).add(new StringRequest(
                Request.Method.POST,
                "https://portal.example/v3/app/auth/actions/fav.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("LKD Response", response);

                        if (response != null) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.getString("status").equalsIgnoreCase("ok")) {
                                    button.setChecked(true);
                                    feeds.get(position).setLiked("true");
                                } else {
                                    button.setChecked(false);
                                    feeds.get(position).setLiked("false");
                                }

                                // Runs after the liked flag is set, so if count is missing, the
                                // flag change is kept but this notify is skipped.
                                feeds.get(position).setLikesCount(object.getString("count"));

                                notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        } else {
                            // A null reply only unchecks the button; the item's liked flag is left
                            // as it was.
                            button.setChecked(false);
                        }

                        // Refreshes in every response case; onBindViewHolder then sets the button
                        // from the item's liked flag.
                        notifyDataSetChanged();

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure, rebinding sets the button back from the unchanged liked
                        // flag, which undoes whatever the click did to it.
                        notifyDataSetChanged();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<>();
                map.put("type", type);
                map.put("id", feeds.get(position).getId());
                // The roll is decrypted from the "rln" preference; if it cannot be decrypted, null
                // is put.
                map.put("roll", cipher.decryptOrNull(prefs.getString("rln", "null")));
                map.put("liked", String.valueOf(liked));

                return map;
            }
        });


    }

    /**
     * Picks the detail screen by category: updates opens CCA and placements opens PMTSN, with id,
     * type and image URL as extras. recordView runs only after startActivity returns. For any
     * other category the intent stays null, so putExtra throws NullPointerException; the catch
     * logs it, and nothing opens or is recorded.
     */
    private void openFeed(View v, final int pos) {

        Intent intent = null;

        if (feeds.get(pos).getCategory().equals("updates")) {
            intent = new Intent(v.getContext(), CCA.class);
        } else if (feeds.get(pos).getCategory().equals("placements")) {
            intent = new Intent(v.getContext(), PMTSN.class);
        }

        try {
            intent.putExtra("id", feeds.get(pos).getId());
            intent.putExtra("type", type);
            intent.putExtra("image", feeds.get(pos).getImage());

            context.startActivity(intent);
            recordView(String.valueOf(feeds.get(pos).getId()), type, pos);
        } catch (NullPointerException e) {
            Log.d("NullPointerException:", e.getMessage());


        }


    }

    /**
     * Shows a progress dialog that cannot be cancelled, then posts the post id and type. Each
     * entry of the reply's "response" array adds a LikedPerson from pref_name_std and image. The
     * dialog is dismissed after a parsed reply, on a JSON error and on a network error. Entries
     * parsed before a JSON error stay in the list and are shown.
     */
    private void loadLikes(final String id) {

        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Loading people who liked this...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Clearing and notifying first removes any names from an earlier dialog before the new
        // request goes out.
        likedPeople.clear();
        likedAdapter.notifyDataSetChanged();

        likesRequest = new StringRequest(
                Request.Method.POST,
                "https://www.portal.example/v3/app/auth/actions/liked.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response==null) return;
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray likedArray = object.getJSONArray("response");

                            for (int i = 0; i < likedArray.length(); ++i) {

                                JSONObject likedItem = likedArray.getJSONObject(i);

                                String likedName = likedItem.getString("pref_name_std");
                                String likedImageUrl = likedItem.getString("image");


                                likedPeople.add(new LikedPerson(likedName, likedImageUrl));
                            }

                            loadingDialog.dismiss();
                            likedAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            loadingDialog.dismiss();
                            likedAdapter.notifyDataSetChanged();
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loadingDialog.dismiss();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<>();
                map.put("type", type);
                map.put("id", id);
                return map;
            }
        };

        Volley.newRequestQueue(context).add(likesRequest);
    }

    /**
     * Reports a view of the post. A reply with status ok writes the server's views_count into the
     * item at pos and refreshes. Errors and other statuses leave the shown count unchanged.
     */
    private void recordView(final String id, final String type, final int pos) {

        Volley.newRequestQueue(context).add(new StringRequest(
                Request.Method.POST,
                "https://portal.example/v3/app/auth/actions/views.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject object = new JSONObject(response);

                                if (object.getString("status").equalsIgnoreCase("ok")) {

                                    feeds.get(pos).setViewsCount(object.getString("views_count"));
                                    notifyDataSetChanged();
                                }


                            } catch (Exception e) {
                                Log.d("OnViewsUpdateException", e.toString());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("id", id);
                map.put("type", type);
                return map;
            }
        });

    }


    @Override
    public int getItemCount() {
        return feeds.size();
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each new holder is also saved in holder, and its parent in parent, for the likes dialog
        // to inflate into.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_feeds, viewGroup, false);
        holder = new FeedViewHolder(v);
        parent = viewGroup;
        return holder;
    }

    @Override
    public void onBindViewHolder(FeedViewHolder viewHolder, final int position) {


        // Holders are reused for both kinds of item. Loading items bind no content: they only run
        // the shimmer and turn clicks off. Real items stop the shimmer and turn clicks back on.
        if (!feeds.get(position).isLoading()) {

            viewHolder.card.setClickable(true);
            viewHolder.image.setClickable(true);
            viewHolder.likeButton.setClickable(true);

            viewHolder.shimmer.stopShimmerAnimation();

            viewHolder.adminInfo.setBackgroundColor(Color.WHITE);
            try {
                viewHolder.titleText.setText(URLDecoder.decode(feeds.get(position).getTitle(), "UTF-8"));
                viewHolder.timeText.setText("posted at " + URLDecoder.decode(feeds.get(position).getTime(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }




            // Counts are stored as strings and must be plain integers for Integer.parseInt, e.g.
            // "1500" likes shows as "1.5k Likes".
            viewHolder.likesCount.setText(formatCount(Integer.parseInt(feeds.get(position).getLikesCount())) + " Likes");
            viewHolder.commentsCount.setText(formatCount(Integer.parseInt(feeds.get(position).getCommentsCount())));
            viewHolder.viewsCount.setText(formatCount(Integer.parseInt(feeds.get(position).getViewsCount())) + " views");

            Glide.with(context).load(feeds.get(position).getImage()).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.placeholderOf(R.drawable.loadgif)).apply(RequestOptions.errorOf(R.drawable.err)).into(viewHolder.image);
            // Any liked value other than "no" (case ignored) activates the button, while the
            // checked state below is set only when the value is "true".
            if (!feeds.get(position).getLiked().equalsIgnoreCase("no")) {
                viewHolder.likeButton.setActivated(true);
            }
            Glide.with(context).load(feeds.get(position).getProfileImage()).apply(RequestOptions.centerCropTransform()).into(viewHolder.profileImage);

            if (feeds.get(position).getLiked().equalsIgnoreCase("true")) {
                viewHolder.likeButton.setChecked(true);
            } else {
                viewHolder.likeButton.setChecked(false);
            }

            try {
                viewHolder.adminName.setText(URLDecoder.decode(feeds.get(position).getAdminName(), "UTF-8"));
                viewHolder.adminType.setText(URLDecoder.decode(feeds.get(position).getAdminType(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Glide.with(context).load(feeds.get(position).getAdminSymbol()).apply(RequestOptions.centerCropTransform()).into(viewHolder.adminSymbol);
        } else {
            viewHolder.shimmer.startShimmerAnimation();

            viewHolder.card.setClickable(false);
            viewHolder.image.setClickable(false);
            viewHolder.likeButton.setClickable(false);
        }
    }

    /**
     * Finds each feed card's views once. Clicks on the card, image, title, time, like button,
     * avatar, likes count and views count all go to onClick.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView card;

        private ImageView image;
        private TextView timeText, adminName,
                adminType, likesCount, commentsCount,
                viewsCount, titleText;

        private LinearLayout adminInfo;

        private CircleImageView profileImage;
        private ImageView adminSymbol;

        private ShimmerLayout shimmer;
        private ShineButton likeButton;


        private FeedViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.cardview);
            likeButton = (ShineButton) itemView.findViewById(R.id.po_image2);
            adminInfo = itemView.findViewById(R.id.admin_info);

            shimmer = itemView.findViewById(R.id.shimmer_layout);

            titleText = (TextView) itemView.findViewById(R.id.title);
            likesCount = (TextView) itemView.findViewById(R.id.likes_count_id);
            commentsCount = (TextView) itemView.findViewById(R.id.comments_count_id);
            viewsCount = (TextView) itemView.findViewById(R.id.views_count_id);
            image = (ImageView) itemView.findViewById(R.id.image);
            timeText = (TextView) itemView.findViewById(R.id.time);
            profileImage = (CircleImageView) itemView.findViewById(R.id.sample_profile_image);
            adminName = (TextView) itemView.findViewById(R.id.admin_name);
            adminType = (TextView) itemView.findViewById(R.id.admin_type);
            adminSymbol = (ImageView) itemView.findViewById(R.id.admin_sym);

            likesCount.setOnClickListener(this);
            card.setOnClickListener(this);
            image.setOnClickListener(this);
            titleText.setOnClickListener(this);
            timeText.setOnClickListener(this);
            likeButton.setOnClickListener(this);
            profileImage.setOnClickListener(this);
            viewsCount.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            // The position is read at click time, and every case uses it to index feeds.
            final int pos = getAdapterPosition();
            switch (view.getId()) {
                case R.id.po_image2:

                    // The checked state after the click is saved in the adapter field that
                    // toggleLike's getParams reads.
                    FeedAdapter.this.liked = likeButton.isChecked();
                    toggleLike(pos, likeButton);

                    break;
                case R.id.sample_profile_image:
                    ClickImageDialog dialog = new ClickImageDialog(context, R.layout.activity_load_card_click_image, profileImage, feeds.get(pos).getProfileImage(), null);
                    break;

                case R.id.likes_count_id:

                    // Inflates a new layout for each dialog, with a swipe refresh and a
                    // RecyclerView bound to the shared likedAdapter.
                    View v = LayoutInflater.from(context).inflate(R.layout.recycler_feeds, parent, false);
                    refreshLayout = v.findViewById(R.id.refresh_feeds);

                    // Pulling to refresh reloads the likes for this holder's current post and
                    // hides the spinner right away instead of waiting for the reply.
                    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            loadLikes(feeds.get(FeedViewHolder.this.getAdapterPosition()).getId());
                            refreshLayout.setRefreshing(false);
                        }
                    });


                    AlertDialog.Builder likesDialog = new AlertDialog.Builder(context);
                    // The title uses the raw stored count rather than formatCount, e.g. "1500
                    // People Liked".
                    likesDialog.setTitle(feeds.get(pos).getLikesCount() + " People Liked");
                    likesDialog.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });

                    likesRecycler = (RecyclerView) v.findViewById(R.id.recyclerview);

                    likesDialog.setView(v);
                    likesRecycler.setLayoutManager(new LinearLayoutManager(context));
                    likesRecycler.setAdapter(likedAdapter);

                    // Loading starts before the dialog is shown; the progress dialog covers the
                    // screen until the reply fills the list.
                    loadLikes(String.valueOf(feeds.get(getAdapterPosition()).getId()));

                    likesDialog.create().show();

                    break;
                case R.id.cardview:
                    openFeed(view, pos);
                    break;
                // Taps on the time and the title are received but do nothing.
                case R.id.time:
                    break;
                case R.id.title:
                    break;
                // The views count falls through to the image case, so both open the post the same
                // way the card does.
                case R.id.views_count_id:
                case R.id.image:
                    openFeed(view, pos);
                    break;
            }
        }

    }


}
