package com.mivefen.juliet;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

import com.mivefen.juliet.model.TimelineItem;

/*
 * Shows the image of a secret timeline item together with the time remaining
 * until the secret expires.
 */

public class SecretView extends RelativeLayout {

	private boolean showing;	
	private Activity context;
	private TimelineItem item;
	
	// Loads the image
	private ImageView imageView;
	
	//time remaining
	private TextView textView;
	
	/**
	 * This constructor inflates nothing and leaves the context and views null. show, hide and
	 * decrementTime need the Activity constructor.
	 */
	public SecretView(Context context) {
		super(context);
	}
	
	
	public SecretView(Activity context) {
		super(context);
		this.context = context;
		
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.secret, this);
		
		imageView   = (ImageView) findViewById(R.id.image);
		textView    = (TextView) findViewById(R.id.timer);
		showing     = false;
	}
	
	public void show(TimelineItem item) {
		
		showing = true;
		
		// Keep track of the item.
		this.item = item;
		
		// Load the image.
		ImageWorker iw = new ImageWorker(context);
		iw.loadImage(item.getItemID(), imageView, 0, false, Color.BLACK, false);
				
		String userID   = User.GetInstance(context).getUserID();
		
		// The remaining time is only shown for received secrets that are still counting down.
		if(item.getSecretExpirationState() == 3 
				|| item.getSecretExpirationState() == 4
				|| item.getFrom().equalsIgnoreCase(userID)) {
			
			// We don't want to waste cycles on the timeline if we don't need to show expiration.
			textView.setVisibility(View.GONE);
			
		} else {
			
			textView.setVisibility(View.VISIBLE);
			// Expiration is in milliseconds and is shown as whole seconds rounded up: 1500 shows
			// 2, 1000 shows 1.
			textView.setText(""+(int)Math.ceil(item.getSecretExpiration()/1000.0));
		}

		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		
		showing = false;
		
		imageView.setImageBitmap(null);
		textView.setText("");
		setVisibility(View.GONE);
	}	
	
	/**
	 * Requires show to have set item first.
	 */
	public void decrementTime(int timePassed){
		
        JulietDBAdapter dbHelper = JulietDBAdapter.GetInstance(context);
        
        // Clamped at 0 so hasExpired can become true. For example, 300 ms left minus 1000 ms
        // passed gives 0. The value is written to the database on every call.
        int newExpiration = Math.max(item.getSecretExpiration() - timePassed, 0);
        item.setSecretExpiration(newExpiration);
        dbHelper.updateSecretExpiration(item.getSecretExpiration(), item.getItemID());
        
	    textView.setText(""+(int)Math.ceil(item.getSecretExpiration()/1000.0));

	}

	public void updateTimerText(String itemID, String time){
		
		// Only updates the text when the id matches the item currently shown.
		if(textView != null && item != null && item.getItemID().equalsIgnoreCase(itemID)) {
			textView.setText(time);
		}
		
	}

	public boolean hasExpired(){
		return item.getSecretExpiration() == 0;
	}
	
	public boolean isShowing() {
		return this.showing;
	}
	
	public TimelineItem getItem() {
		return item;
	}
}
