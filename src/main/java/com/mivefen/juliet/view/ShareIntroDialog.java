/*
 * Builds an alert dialog whose positive button sends a plain-text ACTION_SEND intent through a
 * chooser. The subject, body and chooser title come from the side menu's share strings. The
 * negative button only dismisses the dialog.
 */
package com.mivefen.juliet.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.mivefen.juliet.R;
import com.mivefen.juliet.core.model.User;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Explains that sharing the app earns stickers; its button opens the system share sheet with the
 * same text as the side menu's email invitation.
 */
public class ShareIntroDialog extends DialogFragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, for example
     * after a configuration change.
     */
    public ShareIntroDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setTitle(R.string.share_intro_title);
        builder.setMessage(R.string.share_intro_message);
        builder.setPositiveButton(R.string.share_intro_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The body names the linked partner, and falls back to a default string when the
                // user has none.
                User partner = User.getInstance(getSupportActivity()).other;
                String name = partner != null ? partner.name : getString(R.string.default_partner_name);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.side_menu_share_dialog_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.side_menu_share_dialog_email_body, name));
                // The chooser asks the user to pick a share target each time instead of going to
                // one default app.
                startActivity(Intent.createChooser(intent, getString(R.string.side_menu_share_dialog_message)));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
