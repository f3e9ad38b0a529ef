/*
 * Lists InchargeItem entries, each showing a name, role and contact. Tapping a row's image opens
 * the phone dialer with the contact prefilled as a tel: number. ACTION_DIAL only fills in the
 * dialer and does not place the call.
 */
package com.renraren.saiesh.geethanjali;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class InchargeAdapter extends RecyclerView.Adapter<InchargeAdapter.InchargeViewHolder> {

    Context context;
    List<InchargeItem> items;

    public InchargeAdapter(Context context, List<InchargeItem> items) {
        this.context=context;
        this.items=items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public InchargeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates the incharge row layout without attaching it, as RecyclerView adds the view
        // itself.
        View v= LayoutInflater.from(context).inflate(R.layout.map_bottomsheet_incharge,viewGroup,false);
        return new InchargeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InchargeViewHolder viewHolder, int position) {
        viewHolder.nameText.setText(items.get(position).getName());
        viewHolder.roleText.setText(items.get(position).getRole());
        viewHolder.contactText.setText(items.get(position).getContact());
    }


    public class InchargeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView roleText, nameText, contactText;
        ImageView callButton;


        public InchargeViewHolder(View itemView) {
            super(itemView);

            roleText = itemView.findViewById(R.id.map_bottomsheet_incharge_role);
            nameText = itemView.findViewById(R.id.map_bottomsheet_incharge_name);
            contactText = itemView.findViewById(R.id.map_bottomsheet_incharge_contact);

            callButton = itemView.findViewById(R.id.map_bottomsheet_incharge_image);

            // Only the image gets the click listener, so only it opens the dialer.
            callButton.setOnClickListener(this);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onClick(View view) {

            // Only the image view is registered, so this switch has a single case.
            switch (view.getId()){
                case R.id.map_bottomsheet_incharge_image:
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // Uses the item at the current position, e.g. contact "9876543210" becomes
                    // tel:9876543210.
                    intent.setData(Uri.parse("tel:"+items.get(InchargeViewHolder.this.getAdapterPosition()).getContact()));

                    context.startActivity(intent);
                    break;
            }

        }
    }
}
