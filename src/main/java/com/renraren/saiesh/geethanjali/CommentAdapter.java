/*
 * Binds a list of Comment objects into a RecyclerView, one inflated comment card per item, and
 * lets a user delete a comment if they wrote it or are of type dev or admin. onBindViewHolder
 * fills each card from the shared comments list and URL-decodes the name, message and account
 * type. A long press compares the encrypted roll and type stored in the Geethanjali preferences
 * and then shows a popup menu. Choosing delete posts the comment's post id, roll, time stamp and
 * the adapter's type to the server. Only a reply with status ok removes the item from the list and
 * refreshes the adapter.
 */
package com.renraren.saiesh.geethanjali;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renraren.saiesh.geethanjali.image.ClickImageDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import se.simbio.encryption.Encryption;

/**
 * adapter which will generate views
 * for card object
 * through card viewholder class
 */

@SuppressWarnings("ALL")
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Read on each long press: the encrypted roll is under "rln" and the encrypted user type under
     * "tpe".
     */
    SharedPreferences prefs;
    Context context;
    /**
     * Sent as the type parameter of every delete request; the adapter itself never branches on it.
     */
    String type;
    /**
     * The constructor stores the caller's list, so a successful delete removes the entry from that
     * same list.
     */
    List<Comment> comments;

    private byte[] iv = new byte[16];
    /**
     * Decrypts the preference values compared in onLongClick; decryptOrNull yields null instead of
     * a string when a value cannot be decrypted.
     */
    private Encryption cipher = Encryption.getDefault("<cipher-secret>","<cipher-secret>", iv);

    public CommentAdapter(Context context, List<Comment> comments, String type) {
        this.context=context;
        this.comments=comments;
        // The Geethanjali preferences are opened once here and reused by every long-press check.
        prefs = context.getSharedPreferences("Geethanjali",Context.MODE_PRIVATE);
        this.type=type;
    }



    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v= LayoutInflater.from(context).inflate(R.layout.comment,viewGroup,false);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder viewHolder, final int position) {
        // Glide loads both images asynchronously; a failed profile image falls back to the profile
        // drawable, while the account-type image has no fallback.
        Glide.with(context).load(comments.get(position).getProfileImage()).apply(RequestOptions.errorOf(R.drawable.profile)).into(viewHolder.profileImage);
        Glide.with(context).load(comments.get(position).getAccountTypeImage()).into(viewHolder.accountTypeImage);
        // The name, message and account type are URL-decoded, so a stored "A%20B" or "A+B" shows
        // as "A B"; the time stamp is shown as stored. If a decode throws, the later setText calls
        // in this block are skipped.
        try {
            viewHolder.nameText.setText(URLDecoder.decode(comments.get(position).getName(),"UTF-8"));
            viewHolder.timeText.setText(comments.get(position).getTimeStamp());
            viewHolder.messageText.setText(URLDecoder.decode(comments.get(position).getMessage(),"UTF-8"));
            viewHolder.accountType.setText(URLDecoder.decode(comments.get(position).getAccountType(),"UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Finds one comment card's views and wires them up: tapping the avatar opens the image dialog,
     * tapping the name shows a toast, and long presses on the card or the message go to
     * onLongClick.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        CardView cardView;
        CircleImageView profileImage;
        TextView nameText;
        TextView timeText;
        TextView messageText, accountType;
        ImageView accountTypeImage;

        public CommentViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.comment_card);
            profileImage = itemView.findViewById(R.id.comment_profile);
            nameText = itemView.findViewById(R.id.comment_name);
            accountType = itemView.findViewById(R.id.acc_type);
            accountTypeImage = itemView.findViewById(R.id.acc_type_img);
            timeText = itemView.findViewById(R.id.comment_time);
            messageText = itemView.findViewById(R.id.comment_message);

            // Both the card and the message text send long presses to onLongClick.
            cardView.setOnLongClickListener(this);
            messageText.setOnLongClickListener(this);

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it still points at the right comment
                    // after earlier rows were removed.
                    int pos = CommentViewHolder.this.getAdapterPosition();
                    // Builds the image dialog from the tapped avatar view and the comment's
                    // profile image URL; the reference is not used afterwards.
                    ClickImageDialog dialog = new ClickImageDialog(context, R.layout.activity_load_card_click_image, profileImage, comments.get(pos).getProfileImage(), null);
                }
            });

            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = CommentViewHolder.this.getAdapterPosition();
                    try {
                        // Shows the decoded name in a long toast; a decode failure only prints the
                        // stack trace.
                        Toast.makeText(context, URLDecoder.decode(comments.get(pos).getName(), "UTF-8"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public boolean onLongClick(View v) {

            final int pos = CommentViewHolder.this.getAdapterPosition();
            // The menu is offered when the comment's roll matches the decrypted stored roll (case
            // ignored), or the decrypted stored type is dev or admin. A null decrypt result fails
            // its comparison because the roll or the literal is the receiver of equalsIgnoreCase.
            if (comments.get(pos).getRoll().equalsIgnoreCase(cipher.decryptOrNull(prefs.getString("rln",null)))
                    || "dev".equalsIgnoreCase(cipher.decryptOrNull(prefs.getString("tpe","null")))
                    || "admin".equalsIgnoreCase(cipher.decryptOrNull(prefs.getString("tpe","null")))

            ) {

                // A 50 ms vibration gives feedback; the finally block shows the menu even if
                // vibrating throws.
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                final PopupMenu menu = new PopupMenu(context, cardView);
                menu.getMenuInflater().inflate(R.menu.comment_edit, menu.getMenu());
                menu.setOnMenuItemClickListener(CommentViewHolder.this);

                try {
                    vibrator.vibrate(50);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    menu.show();

                }

            }

            // Returning false leaves the long press unconsumed, whether or not the menu was shown.
            return false;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            // Only the delete item is handled; any other id returns false.
            switch (menuItem.getItemId()) {
                case R.id.delete_comment:
                    // Passes delete=true and the current adapter position, which the response
                    // handler later uses to remove the list entry.
                    deleteComment(comments.get(CommentViewHolder.this.getAdapterPosition()).getRoll(), comments.get(CommentViewHolder.this.getAdapterPosition()).getTimeStamp(),true,CommentViewHolder.this.getAdapterPosition());
                    return true;
            }

            return false;
        }

        /**
         * Sends the delete to the server with a new Volley request queue for each call. roll and
         * timeStamp identify the comment, and the post id is read from the list at pos.
         */
        private void deleteComment( final String roll, final String timeStamp, final boolean delete, final int pos){

            Volley.newRequestQueue(context).add(new StringRequest(
                    Request.Method.POST,
                    "https://portal.example/v3/app/auth/actions/modify_comments.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            System.out.println(response);
                            Log.d("delete Response", response);

                            try {

                                JSONObject object = new JSONObject(response);
                                // Only status ok removes the item. Any other status leaves the
                                // list as it is, and a reply that is not valid JSON or has no
                                // status only prints a stack trace.
                                if (object.getString("status").equals("ok")){
                                    if (delete){
                                        // Removes by the position captured when the menu item was
                                        // chosen; notifyDataSetChanged then rebinds all visible
                                        // rows.
                                        comments.remove(pos);
                                        CommentAdapter.this.notifyDataSetChanged();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    },  new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A network or server error only shows a short toast and leaves the list
                    // unchanged.
                    Toast.makeText(context, "Comment could not be deleted", Toast.LENGTH_SHORT).show();
                }
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String , String> map = new HashMap<>();
                    map.put("post_id", comments.get(pos).getPostId());
                    map.put("roll", roll);
                    map.put("time_stamp", timeStamp);
                    // Sent as the string "true" or "false".
                    map.put("delete", String.valueOf(delete));
                    map.put("type", type);
                    return map;
                }
            });
        }
    }
}
