package com.renraren.saiesh.geethanjali.image;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.renraren.saiesh.geethanjali.R;

/**
 * Full-screen viewer for one picture: constructing it shows the dialog. The dialog is built on
 * the clicked ImageView's own context, because some callers pass the application context, which
 * cannot show a window. The layout must hold an ImageView with the id click_image; the
 * picture at url is loaded into it. Tapping the picture closes the dialog.
 */
public class ClickImageDialog {

    /**
     * @param context  unused; the dialog uses imageView's context instead
     * @param layout   layout of the dialog, holding the ImageView click_image
     * @param imageView the clicked view
     * @param url      address of the picture to show
     * @param extra    unused; every caller passes null
     */
    public ClickImageDialog(Context context, int layout, ImageView imageView, String url, Object extra) {
        final Dialog dialog = new Dialog(imageView.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);

        ImageView fullImage = (ImageView) dialog.findViewById(R.id.click_image);
        GlideUtils.getGlide(imageView.getContext()).load(url).into(fullImage);
        fullImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
