/*
 * Pops up a dialog with no title and a transparent background that shows the unlocked-pack layout.
 * When a "url" argument was supplied, Picasso loads that image into the dialog's icon.
 */
package com.mivefen.juliet.view;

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

public class ShareCompleteDialog extends DialogFragment {
    /**
     * Kept from setArguments() so onCreateView() can read the url; it stays null if arguments were
     * never set.
     */
    private Bundle arguments = null;

    public ShareCompleteDialog() {
        super();
    }

    @Override
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
        super.setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The no-title feature has to be requested before the content view is added, so it comes
        // first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCanceledOnTouchOutside(true);

        String icon = null;

        if (arguments != null)
            icon = arguments.getString("url");

        View view = inflater.inflate(R.layout.sticker_pack_unlocked, container);

        if (icon != null) {
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            Picasso.with(getSupportActivity()).load(icon).into(iconView);
        }

        return view;
    }
}
