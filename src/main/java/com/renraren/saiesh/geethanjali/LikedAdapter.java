package com.renraren.saiesh.geethanjali;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.e_2;
import com.renraren.saiesh.geethanjali.image.ClickImageDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLDecoder;
import java.util.List;

public class LikedAdapter extends RecyclerView.a_2<LikedAdapter.LikedViewHolder> {

    private Context context;
    private List<LikedPerson> people;

    public LikedAdapter(Context context, List<LikedPerson> people) {
        this.context= context;
        this.people = people;
    }

    @Override
    public int a() {
        return people.size();
    }

    @Override
    public LikedViewHolder b(ViewGroup viewGroup, int i) {
        View v= LayoutInflater.from(context).inflate(R.layout.post_people_liked,viewGroup,false);
        return new LikedViewHolder(v);
    }

    @Override
    public void a(LikedViewHolder viewHolder, int i) {

        try {
            viewHolder.nameText.setText(URLDecoder.decode(people.get(i).getName(), "UTF-8"));
        }catch (Exception e){
            e.printStackTrace();
        }

        e_2.b(context).a(people.get(i).getImage()).a(com.bumptech.glide.f.e.b(R.drawable.profile)).a(com.bumptech.glide.f.e.a()).a(com.bumptech.glide.f.e.a(true)).a(viewHolder.profileImage);
    }


    public class LikedViewHolder extends RecyclerView.x {

        private CircleImageView profileImage;
        private TextView nameText;

        public LikedViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.liked_name);
            profileImage = itemView.findViewById(R.id.liked_profile);

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = LikedViewHolder.this.e();

                    ClickImageDialog click = new ClickImageDialog(context, R.layout.activity_load_card_click_image, profileImage, people.get(pos).getImage(), null);
                }
            });
        }
    }
}
