/*
 * Lets the user edit and post a tweet with the image of one timeline item. onCreateView reads the
 * item id from the arguments, sizes the input panel to fit above the keyboard, tracks the
 * 140-character limit and loads the banner. It then fetches the account name and avatar on a
 * background thread and shows them on the UI thread, and it raises the keyboard after 200 ms.
 * Tapping post swaps the input panel for a progress panel and hands the text and image path to
 * TwitterManager, with this dialog as the callback. Either result callback dismisses the dialog
 * and then tells the optional delegate.
 */
package com.mivefen.juliet.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.external.TwitterManager;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.TextView;

import twitter4j.Status;

public class TwitterPostDialog extends DialogFragment implements TwitterManager.TwitterCallback {

    /**
     * Kept from setArguments; onCreateView reads "itemID" from it, so it must be set before the
     * view is created.
     */
    private Bundle arguments                      = null;
    private EditText editText                     = null;
    private TextView charCount                    = null;
    private TextView post                         = null;
    /**
     * Names the timeline item whose image file is both shown in the banner and attached to the
     * post; it stays null without arguments.
     */
    private String itemID                         = null;
    private RelativeLayout input                  = null;
    private FrameLayout progress                  = null;
    private ImageView banner                      = null;
    private TextView screenName                   = null;
    private ImageView avatar                      = null;
    /**
     * Optional receiver of the post outcome; every call is null-checked.
     */
    private TwitterPostDelegate delegate          = null;

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
        super.setArguments(arguments);
    }

    public void setDelegate(TwitterPostDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Looked up from Database by itemID when the view is created.
     */
    TimelineItem item = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ADJUST_RESIZE shrinks the dialog window when the keyboard opens, so the keyboard does
        // not cover it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().setCanceledOnTouchOutside(true);

        if(arguments != null) {
            itemID           = arguments.getString("itemID");
            item             = Database.getInstance(getSupportActivity()).getTimelineItem(itemID);
        }

        View view       = inflater.inflate(R.layout.twitter_post, container);
        banner          = (ImageView)view.findViewById(R.id.banner);
        editText        = (EditText)view.findViewById(R.id.editText);
        charCount       = (TextView)view.findViewById(R.id.charCount);
        post            = (TextView)view.findViewById(R.id.post);
        input           = (RelativeLayout)view.findViewById(R.id.input);
        progress        = (FrameLayout)view.findViewById(R.id.progress);
        screenName      = (TextView)view.findViewById(R.id.screeenName);
        avatar          = (ImageView)view.findViewById(R.id.avatar);

        SharedPreferences prefs         = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
        // This is 0 if the activity window has not been laid out yet, and that case falls back to
        // the default height below.
        int windowHeight                = getSupportActivity().getWindow().getDecorView().getHeight();
        int keyboardHeight              = 0;

        // Keyboard heights are stored per orientation under separate preference keys; 0 means none
        // has been recorded.
        if (getSupportActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            keyboardHeight = prefs.getInt("landscapeKeyboardHeight", 0);
        else
            keyboardHeight = prefs.getInt("potraitKeyboardHeight", 0);

        // Size the input area to fit above the keyboard, using the stored keyboard height when known
        RelativeLayout.LayoutParams inputLayout     = (RelativeLayout.LayoutParams)input.getLayoutParams();
        // The progress panel gets the same height as the input panel, so swapping them on post
        // keeps the dialog size.
        RelativeLayout.LayoutParams progressLayout  = (RelativeLayout.LayoutParams)progress.getLayoutParams();
        // 220 dp in pixels; for example, a density of 2.0 gives 440 px.
        int defaultHeight                           = (int)(220 * getSupportActivity().getResources().getDisplayMetrics().density);

        if (keyboardHeight == 0 || windowHeight == 0)
            inputLayout.height = defaultHeight;
        else {
            // Example: a window of 1920, a keyboard of 800 and a density of 3 give 300 px of
            // padding, so 1920 - 800 - 300 = 820, which beats the default of 660. A taller
            // keyboard floors at the default.
            int padding = (int)(100 * getSupportActivity().getResources().getDisplayMetrics().density);
            inputLayout.height = Math.max((windowHeight - keyboardHeight - padding), defaultHeight);
        }
        progressLayout.height = inputLayout.height;
        input.setLayoutParams(inputLayout);
        progress.setLayoutParams(progressLayout);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                int length  = s.toString().length();
                // A negative value means the text is over the limit; the post button is then
                // disabled and grayed, and the count turns red.
                int left    = 140 - length;

                charCount.setText("" + (140 - length));
                if(left < 0) {
                    charCount.setTextColor(Color.RED);
                    post.setTextColor(getSupportActivity().getResources().getColor(R.color.gray));
                    post.setEnabled(false);
                }
                else {
                    charCount.setTextColor(getSupportActivity().getResources().getColor(R.color.gray));
                    post.setTextColor(getSupportActivity().getResources().getColor(R.color.baby_blue));
                    post.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // The watcher is registered before this text is set, so setText also runs afterTextChanged
        // and sets the post button state.
        String defaultText = "A moment from Duo #DuoApp get.duo.example/xo";

        editText.setText(defaultText);
        charCount.setText("" + (140 - defaultText.length()));

        post.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The input panel stays hidden until a result callback dismisses the dialog.
                progress.setVisibility(View.VISIBLE);
                input.setVisibility(View.GONE);
                hideKeyboard();
                TwitterManager twitterManager = TwitterManager.getInstance(getSupportActivity());
                // The callback must be registered before share so the result reaches
                // twitterPostCompleted or twitterPostFailed.
                twitterManager.setCallback(TwitterPostDialog.this);
                // The file path of the item's image is posted, while the banner below loads the
                // file URI for the same item.
                twitterManager.share(editText.getText().toString(), MediaHelper.getFilePathForItemId(getSupportActivity(), itemID, MediaHelper.IMAGE));
            }
        });

        String uri = MediaHelper.getFileUriForItemId(getSupportActivity(), itemID, MediaHelper.IMAGE);
        Trace.d("Twitter", "The file path is " + uri);
        Picasso.with(getSupportActivity()).load(uri).into(banner);

        // Account lookups run off the UI thread, and the views are only touched inside
        // runOnUiThread.
        GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {

            @Override
            public void run() {
                final TwitterManager twitterManager = TwitterManager.getInstance(getSupportActivity());
                final String name                   = twitterManager.getScreenName();
                final String profileUrl             = twitterManager.getProfilePhotoUrl();

                GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {

                    @Override
                    public void run() {
                        if(name != null) {
                            if(name != null) {
                                screenName.setText("@" + name);
                            }
                            // Skips the avatar if the dialog has lost its activity while the
                            // background lookup ran.
                            if(profileUrl != null && getSupportActivity() != null)
                                Picasso.with(getSupportActivity()).load(profileUrl).into(avatar);
                        }

                        else {
                            // With no screen name, both the name and the avatar are hidden.
                            screenName.setVisibility(View.GONE);
                            avatar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        // Runs 200 ms later, after onCreateView has returned, and then focuses the field and
        // forces the keyboard open.
        GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {

            @Override
            public void run() {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        }, 200);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus returns to the text field each time the dialog resumes.
        editText.requestFocus();
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before pausing so it does not remain on screen after the dialog
        // goes away.
        hideKeyboard();
        super.onPause();
    }

    public void hideKeyboard() {
        // Posting to editText queues the hide on the view's message queue, so the window token is
        // read when the task runs.
        editText.post(new Runnable() {

            public void run() {
                InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
    }

    @Override
    public void twitterLoginCompleted() {}

    @Override
    public void twitterPostCompleted(Status status) {
        // dismiss may throw IllegalStateException; it is caught so the delegate is still notified.
        try {
            dismiss();
        } catch(IllegalStateException ise) {
            ise.printStackTrace();
        }

        if(delegate != null)
            delegate.twitterPostSucceded();
    }

    @Override
    public void twitterPostFailed() {
        try {
            dismiss();
        } catch(IllegalStateException ise) {
            ise.printStackTrace();
        }

        if(delegate != null)
            delegate.twitterPostFailed();
    }

    /**
     * Implemented by the host to learn the post outcome; each method is called after the dialog
     * tries to dismiss itself.
     */
    public interface TwitterPostDelegate {

        void twitterPostSucceded();

        void twitterPostFailed();
    }

}
