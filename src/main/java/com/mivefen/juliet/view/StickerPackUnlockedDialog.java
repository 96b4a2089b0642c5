/*
 * Shows a borderless dialog with a transparent background that announces an unlocked sticker pack
 * and closes on an outside tap. onCreateView reads "url" and "name" from the Bundle kept by
 * setArguments, so the arguments must be set before the view is built. The name is formatted into
 * the subtitle string, and Picasso loads the image at the URL into the icon. A missing name is
 * replaced by an empty string, and a missing URL leaves the icon as inflated.
 */
package com.mivefen.juliet.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.TextView;

public class StickerPackUnlockedDialog extends DialogFragment {

    /**
     * Reference kept by setArguments so onCreateView can read it directly; it stays null when no
     * arguments are set, and then both values are missing.
     */
    private Bundle arguments                      = null;

    public StickerPackUnlockedDialog() {
        super();
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
        super.setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The window feature must be requested before content is added, so this runs before
        // inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        String imageURL  = null;
        String sticker = null;

        if(arguments != null) {
            imageURL  = arguments.getString("url");
            sticker = arguments.getString("name");
        }

        View view = inflater.inflate(R.layout.sticker_pack_unlocked, container);

        TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
        Resources r = getSupportActivity().getResources();
        subtitle.setText(r.getString(R.string.sticker_pack_unlocked_subtitle, sticker != null ? sticker : ""));
        // Raises the subtitle above overlapping siblings in its parent.
        subtitle.bringToFront();
        if (imageURL != null) {
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            Picasso.with(getSupportActivity()).load(imageURL).into(icon);
        }

        return view;
    }
}
