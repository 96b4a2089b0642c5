/*
 * Shows one timed photo item over the screen and keeps its countdown label. show() loads the
 * item's image file through Picasso and decides whether the seconds label appears. The caller then
 * calls decrementTime() with elapsed milliseconds, checks hasExpired(), and finally calls hide().
 * The item given to show() is state that the later calls read and change, so show() must run
 * before any of them.
 */
package com.mivefen.juliet.view;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;

public class SecretView extends RelativeLayout {
    private Activity context;

    private ImageView imageView;
    private TextView textView;
    private TimelineItem item;
    private boolean showing;

    public SecretView(Context context) {
        super(context);
    }
    /**
     * Only this constructor inflates the layout and keeps the Activity; the Context constructor
     * leaves the child views and context unset.
     */
    public SecretView(Activity context) {
        super(context);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.secret, this);

        imageView = (ImageView) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.timer);

        showing = false;
    }

    public void show(TimelineItem item) {
        showing = true;

        this.item = item;

        // Before layout the view reports a size of 0, so the decode target falls back to 1.5 times
        // the screen; for example, a 1080x1920 display gives 1620x2880.
        int photoWidth = imageView.getWidth();
        int photoHeight = imageView.getHeight();
        if (photoWidth <= 0 || photoHeight <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            photoWidth = (int)(metrics.widthPixels * 1.5f);
            photoHeight = (int)(metrics.heightPixels * 1.5f);
        }

        // The memory cache is skipped, so the photo is decoded from the item's file each time it
        // is shown instead of being held in memory.
        Picasso.with(getContext())
                .load(MediaHelper.getFileUriForItemId(getContext(), item.itemId, MediaHelper.IMAGE))
                .skipMemoryCache()
                .noFade()
                .resize(photoWidth, photoHeight, true)
                .centerInside()
                .into(imageView);

        String userID = User.getInstance(context).userID;
        // the timer is hidden once the secret has expired and for the sender's own items
        if (item.secretExpirationState == 3 || item.secretExpirationState == 4 || item.from.equalsIgnoreCase(userID)) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            // The expiration is in milliseconds and is rounded up, so 2500 shows "3" and only
            // exactly 0 shows "0".
            textView.setText("" + (int)Math.ceil(item.secretExpiration / 1000.0));
        }

        setVisibility(VISIBLE);
    }

    public void hide() {
        showing = false;

        // Dropping the bitmap releases the photo from the view when it is dismissed.
        imageView.setImageBitmap(null);
        textView.setText("");

        setVisibility(GONE);
    }

    public void decrementTime(int timePassed) {
        Database database = Database.getInstance(context);

        // The value is clamped at 0 so a tick longer than the time left never goes negative, and
        // hasExpired() relies on it reaching exactly 0; for example, 800 left with 1000 passed
        // gives 0.
        item.secretExpiration = Math.max(item.secretExpiration - timePassed, 0);

        // The time left is saved for this item id on every tick, not only when the item expires.
        database.updateSecretExpiration(item.secretExpiration, item.itemId);

        // display number of seconds remaining
        textView.setText("" + (int)Math.ceil(item.secretExpiration / 1000.0));
    }

    public void updateTimerText(String itemID, String text) {
        // Text meant for any other item is ignored, as is any text that arrives before show() has
        // set an item.
        if (textView != null && item != null && item.itemId.equalsIgnoreCase(itemID)) {
            textView.setText(text);
        }
    }

    public boolean hasExpired() {
        return (item.secretExpiration == 0);
    }

    public boolean isShowing() {
        return showing;
    }

    public TimelineItem getItem() {
        return item;
    }
}
