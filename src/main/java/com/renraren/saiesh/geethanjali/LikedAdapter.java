/*
 * Shows LikedPerson names and avatars for FeedAdapter's likes dialog; FeedAdapter owns the list
 * and fills it. Names are URL-decoded, and the raw name is shown if decoding throws. Avatars load
 * through Glide with the profile drawable on error and the memory cache skipped. Tapping an avatar
 * opens the image dialog for that person's image URL.
 */
package com.renraren.saiesh.geethanjali;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renraren.saiesh.geethanjali.image.ClickImageDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLDecoder;
import java.util.List;

public class LikedAdapter extends RecyclerView.Adapter<LikedAdapter.LikedViewHolder> {

    private Context context;
    /**
     * The list is shared with FeedAdapter, which clears and fills it and then notifies this
     * adapter.
     */
    private List<LikedPerson> people;

    public LikedAdapter(Context context, List<LikedPerson> people) {
        this.context= context;
        this.people = people;
    }

    @Override
    public int getItemCount() {
        return people.size();
    }

    @Override
    public LikedViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v= LayoutInflater.from(context).inflate(R.layout.post_people_liked,viewGroup,false);
        return new LikedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LikedViewHolder viewHolder, int position) {

        try {
            viewHolder.nameText.setText(URLDecoder.decode(people.get(position).getName(), "UTF-8"));
        }catch (Exception e){
            e.printStackTrace();
            viewHolder.nameText.setText(people.get(position).getName());
        }

        // Because the memory cache is skipped, each bind loads the avatar again instead of reusing
        // a bitmap held in memory.
        Glide.with(context).load(people.get(position).getImage()).apply(RequestOptions.errorOf(R.drawable.profile)).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).into(viewHolder.profileImage);
    }


    public class LikedViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profileImage;
        private TextView nameText;

        public LikedViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.liked_name);
            profileImage = itemView.findViewById(R.id.liked_profile);

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position read at tap time selects the person whose image the dialog
                    // shows.
                    int pos = LikedViewHolder.this.getAdapterPosition();

                    ClickImageDialog click = new ClickImageDialog(context, R.layout.activity_load_card_click_image, profileImage, people.get(pos).getImage(), null);
                }
            });
        }
    }
}
