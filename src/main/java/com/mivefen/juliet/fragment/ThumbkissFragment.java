/*
 * Shows a shared touch area where the local user drags a thumb marker and the partner's marker is
 * placed from incoming broadcasts. Local positions are scaled to a 320x460 reference grid and sent
 * through PollingService on the "thumbkiss" endpoint, and received positions are scaled back to
 * this view's pixels. Each touch and each partner update ends in updateDistance, which tints the
 * area red as the markers approach and, if they stay within 30dp for one second, vibrates and
 * flashes red. onResume registers the receiver and sends a "hello", and onPause unregisters it and
 * cancels any pending timer, so these calls must stay paired.
 */
package com.mivefen.juliet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.view.CirclePageIndicator;

import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbkissFragment extends BaseFragment implements View.OnTouchListener {
	/**
	 * Set by the timer when a kiss completes; it suppresses the red tint and any new kiss until
	 * the markers move at least nearDist apart.
	 */
	private boolean thumbkissHappened;
	/**
	 * True while the one-second timer is pending or after it fired; it is cleared only when the
	 * markers separate past maxDist, or in onPause.
	 */
	private boolean thumbkissInProgress;
	/**
	 * True during the 500 ms red flash, so updateDistance leaves the flash colour in place instead
	 * of painting its tint over it.
	 */
	private boolean thumbkissAnimationInProgress;
	
	private LocalBroadcastManager localBraodcastManager;
	private LocalBroadcastReceiver localBroadcastReceiver;
	/**
	 * Both animations are shared by the help panel and the instruction text; each use resets
	 * duration and listener, so starting one replaces the listener set by the previous user.
	 */
	private Animation animationFadeIn;
	private Animation animationFadeOut;
	
	private ImageView myThumb;
	private ImageView partnerThumb;
	private View thumbArea;
	private RelativeLayout help;
	private ImageView helpButton;
	private ViewPager helpPager;
	private CirclePageIndicator helpPagerIndicator;
	private TextView instruction;
	
	/**
	 * Together with isPartnerThumbDown, this decides whether the instruction may fade back in: it
	 * only returns when neither thumb is down.
	 */
	private boolean isMyThumbDown = false;
	private boolean isPartnerThumbDown = false;
	private boolean isHelpShowing = false;
	private boolean isPartnerInThumbkiss = false;
	/**
	 * Tracks the intended instruction state and flips when a fade starts, not when it ends, so
	 * repeated show or hide calls do nothing.
	 */
	private boolean _isInstructionShowing = false;
	/**
	 * Created in updateDistance when the markers come within maxDist; cancelled when they part, on
	 * pause, or before a new one is made.
	 */
	private Timer thumbkissTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.thumbkiss, container, false);
		setHasOptionsMenu(true);
		// The receiver is created here but only registered in onResume, so no broadcasts arrive
		// before the view exists.
		this.localBraodcastManager = LocalBroadcastManager.getInstance(getSupportActivity());
		this.localBroadcastReceiver = new LocalBroadcastReceiver();
		
		animationFadeIn = AnimationUtils.loadAnimation(getSupportActivity(), R.anim.fade_in);
		animationFadeOut = AnimationUtils.loadAnimation(getSupportActivity(), R.anim.fade_out);
	
		thumbkissHappened = false;
	
		myThumb = (ImageView) view.findViewById(R.id.myThumb);
		partnerThumb = (ImageView) view.findViewById(R.id.partnerThumb);
		help = (RelativeLayout) view.findViewById(R.id.help);
		
		helpPager = (ViewPager) view.findViewById(R.id.helpPager);
		helpPager.setAdapter(new ThumbkissHelpPagerAdapter());
		
		helpPagerIndicator = (CirclePageIndicator) view.findViewById(R.id.helpPagerIndicator);
		helpPagerIndicator.setFillColor(Color.GRAY);
		helpPagerIndicator.setStrokeColor(Color.LTGRAY);
		helpPagerIndicator.setViewPager(helpPager);
		
		helpButton = (ImageView) view.findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleHelp();
			}
		});
		
		thumbArea = view.findViewById(R.id.thumbArea);
		thumbArea.setOnTouchListener(this);
		
		instruction = (TextView) view.findViewById(R.id.instruction);
		instruction.setText(R.string.thumbkiss_partner_wait);
		// Seeds the flag from the layout's initial visibility so the first hide or show call
		// matches what is on screen.
		_isInstructionShowing = instruction.getVisibility() == View.VISIBLE;
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first keeps items from the host activity out of this screen's menu.
		menu.clear();
		getSupportActivity().getSupportMenuInflater().inflate(R.menu.thumbkiss_menu, menu);
		MenuItem item = menu.findItem(R.id.avatar_item);
		item.setActionView(R.layout.menu_avatar);
		User _user = User.getInstance(getSupportActivity());
		View view = item.getActionView();
		
		if (view != null) {
			ImageView partnerView = (ImageView)view.findViewById(R.id.avatarView);
			// Full opacity when the partner is in thumbkiss, dimmed to 100 otherwise; the receiver
			// calls supportInvalidateOptionsMenu so this alpha is recomputed on status changes.
			partnerView.setAlpha( isPartnerInThumbkiss ? 255 : 100);
			
			// Loads the partner's profile picture, falling back to partner_default if loading
			// fails.
			Picasso.with(getSupportActivity())
			.load(MediaHelper.getFileUriForUserProfilePicture(getSupportActivity(), _user.other.userID))
			.noFade()
			.error(R.drawable.partner_default)
			.transform(MediaHelper.getProfilePictureTransformation(getSupportActivity(), _user.other, true))
			.into(partnerView);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Reflect the partner's current status
		User _user = User.getInstance(getSupportActivity()).other; 
	

		// Status 6 selects the explain text and marks the partner present; any other status shows
		// the wait text.
		if(_user != null){
			int status = _user.status;
			if(status == 6){
				instruction.setText(R.string.thumbkiss_explain);
				this.isPartnerInThumbkiss = true;
			}else{
				instruction.setText(R.string.thumbkiss_partner_wait);
				this.isPartnerInThumbkiss = false;
			}
			updateStatusNotificationBar(status);
		}
		
		// One receiver handles both partner status changes and thumbkiss position data.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mivefen.juliet.data_updates");
		filter.addAction("intent.action.HEADER_STATUS_UPDATED");
		this.localBraodcastManager.registerReceiver(this.localBroadcastReceiver, filter);
		
		// Announce that we're on this screen
		PollingService.sendMessage("hello", null, "thumbkiss");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.localBraodcastManager.unregisterReceiver(this.localBroadcastReceiver);
		// Cancelling here keeps a pending kiss from firing vibration and UI posts after the screen
		// is left.
		if (this.thumbkissTimer != null) {
			this.thumbkissTimer.cancel();
			this.thumbkissTimer = null;
		}
		// Clearing this lets the next close approach start a fresh timer after resume.
		thumbkissInProgress = false;
	}
	
	
	/**
	 * Last position sent to the partner, in 320x460 reference coordinates.
	 */
	private int lastSentX, lastSentY;
	
	@Override
	public boolean onTouch(View v, MotionEvent m) {
		int action = m.getAction();

		// Touch down
		if (action == MotionEvent.ACTION_DOWN) {
			// The instruction only fades out if the partner has not already hidden it.
			if (!isPartnerThumbDown) {
				hideInstructionWithAnimation(250);
			}

			try {
				JSONObject data = new JSONObject();
				int viewWidth = thumbArea.getWidth();
				int viewHeight = thumbArea.getHeight();
				// Scales to the 320x460 grid; on a 640x920 area a touch at (320,460) becomes
				// (160,230). The coordinate is cast to int before multiplying.
				data.put("x", ((int)m.getX() * 320) / viewWidth);
				data.put("y", ((int)m.getY() * 460) / viewHeight);
				data.put("type", 1);  // Touch down
				PollingService.sendMessage("data", data, "thumbkiss");
				// Remembering the sent point is the baseline for the move throttle below.
				lastSentX = data.getInt("x");
				lastSentY = data.getInt("y");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Touch move
		else if (action == MotionEvent.ACTION_MOVE) {
			// If this is the first interaction, make our thumb visible
			myThumb.setVisibility(View.VISIBLE);
			// The marker first appears on a move, not on down, so a plain tap shows nothing
			// locally.
			isMyThumbDown = true;
			
			int thumbWidth = myThumb.getDrawable().getBounds().width();
			int thumbHeight = myThumb.getDrawable().getBounds().height();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myThumb.getLayoutParams();
			// Offsets by half the drawable size so the marker is centred under the finger.
			params.leftMargin = (int) (m.getX() - (thumbWidth / 2));
			params.topMargin = (int) (m.getY() - (thumbHeight / 2));
			myThumb.setLayoutParams(params);
			
			try {
				JSONObject data = new JSONObject();
				int viewWidth = thumbArea.getWidth();
				int viewHeight = thumbArea.getHeight();
				data.put("x", ((int)m.getX() * 320) / viewWidth);
				data.put("y", ((int)m.getY() * 460) / viewHeight);
				data.put("type", 0);  // Move
				// Only send this data if movement > some num of pixels 
				if ((int) Math.sqrt(Math.pow(lastSentX - data.getInt("x"), 2) + Math.pow(lastSentY - data.getInt("y"), 2)) > 5) {
					PollingService.sendMessage("data", data, "thumbkiss");
					lastSentX = data.getInt("x");
					lastSentY = data.getInt("y");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Touch up
		else if (action == MotionEvent.ACTION_UP) {
			// Hiding the marker here makes updateDistance treat the thumbs as far apart,
			// cancelling any pending kiss.
			myThumb.setVisibility(View.GONE);
			isMyThumbDown = false;
			
			if (!this.isPartnerThumbDown) {
				showInstructionWithAnimation(250);
			}
			
			try {
				JSONObject data = new JSONObject();
				// An up message carries only the type; the receiver needs no position to hide the
				// marker.
				data.put("type", 2);  // Touch up
				PollingService.sendMessage("data", data, "thumbkiss");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Do this on the next loop if we are processing a down event, as the view won't be
		// laid out until it can begin a new cycle.
		if (action == MotionEvent.ACTION_DOWN) {
			myThumb.post(new Runnable() {
				public void run() {
					updateDistance();
				}
			});
		}
		else {
			// Move and up have already changed the layout params or visibility this cycle, so
			// updateDistance runs straight away.
			updateDistance();
		}
		
		// Consuming the event is what keeps MOVE and UP events arriving for this gesture.
		return true;
	}

	/**
	 * Compares the two marker centres in view pixels, sets the background tint, and starts or
	 * cancels the one-second kiss timer.
	 */
	public void updateDistance() {
		// The huge default makes hidden markers count as far apart, which cancels a pending kiss
		// and clears thumbkissHappened.
		double distance = 1000000;
		if (this.myThumb.getVisibility() == View.VISIBLE && this.partnerThumb.getVisibility() == View.VISIBLE) {
			// Calculate the distance between the two
			int myThumbX = this.myThumb.getLeft() + (this.myThumb.getWidth() / 2);
			int myThumbY = this.myThumb.getTop() + (this.myThumb.getHeight() / 2);
			
			int partnerX = this.partnerThumb.getLeft() + (this.partnerThumb.getWidth() / 2);
			int partnerY = this.partnerThumb.getTop() + (this.partnerThumb.getHeight() / 2);
			
			distance = Math.sqrt(Math.pow(myThumbX - partnerX, 2) + Math.pow(myThumbY - partnerY, 2));
		}
		
		// Optimal range for thumb handshake should be ~30x30dp.	
		// Range where thumbs are "vibrating" (which indicates a forthcoming handshake) 
		// should be ~4x that (~120x120dp)
		
		
		// Convert these values to their absolute pixel values
		float maxDist = 30 * getSupportActivity().getResources().getDisplayMetrics().density;
		// With density 2, maxDist is 60px and nearDist is 240px.
		float nearDist = maxDist * 4;
		
		// Provide user feedback depending on distance.
		// Within nearDist: translucent red, more opaque the closer the thumbs are,
		// unless a handshake just happened and the thumbs have not moved apart yet.
		// Otherwise: white
		int clr = getSupportActivity().getResources().getColor(android.R.color.white);
		if (distance < nearDist) {
			// Alpha falls linearly from 128 at distance 0 to 0 at nearDist; at 120px of 240 it is
			// 128-64=64.
			int diff = (128 - (int)(((double)128 * distance / (double)nearDist)));
			if (!thumbkissHappened) {
				clr = Color.argb(diff, 255, 0, 0);
			}
		} else {
			// Moving out of near range re-arms the next kiss.
			if (thumbkissHappened) {
				thumbkissHappened = false;
			}
		}
		
		// Close enough to generate a handshake?!
		if (distance < maxDist) {
			// The pending or completed flags stop each new move from restarting the timer.
			if (!thumbkissInProgress && !thumbkissHappened) {
				thumbkissInProgress = true;
	
				// Rather than being too eager to detect a handshake, warn just shortly
				// beforehand, then complete it unless something changes.
				if (this.thumbkissTimer != null) {
					this.thumbkissTimer.cancel();
					this.thumbkissTimer = null;
				}
				
				this.thumbkissTimer = new Timer();
				// The task runs on the Timer's own thread, so view changes are posted to myThumb's
				// UI queue.
				this.thumbkissTimer.schedule( new TimerTask() {
					@Override
					public void run() {
						Vibrator v = (Vibrator) getSupportActivity().getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(500);
	
						thumbkissHappened = true;
	
						myThumb.post(new Runnable() {
							public void run() {
								thumbkissAnimationInProgress = true;
								thumbArea.setBackgroundColor(Color.RED);
							}
						});
						
						// After the 500 ms flash, recomputing paints white because
						// thumbkissHappened is now set.
						myThumb.postDelayed(new Runnable() {
							public void run() {
								thumbkissAnimationInProgress = false;
								updateDistance();
							}
						}, 500);
						
					}
				}, 1000);
			}
		} else {
			// Leaving maxDist before the second elapses aborts the kiss.
			if (thumbkissInProgress) {
				thumbkissInProgress = false;
				thumbkissTimer.cancel();
				thumbkissTimer = null;
			}
		}
		
		if (!thumbkissAnimationInProgress) {
			thumbArea.setBackgroundColor(clr);
		}
	}
	
	/**
	 * Fades the help panel in and hides the instruction while help is open.
	 */
	public void showHelp()
	{
		help.setVisibility(View.VISIBLE);
		this.animationFadeIn.setDuration(600);
		this.animationFadeIn.setAnimationListener(null);
		help.startAnimation(this.animationFadeIn);
		hideInstructionWithAnimation(300);
		helpButton.setSelected(true);
		this.isHelpShowing = true;
	}
	
	public void hideHelp()
	{
		// The panel is set GONE only when the fade-out ends, so the animation stays visible.
		this.animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				help.setVisibility(View.GONE);
			}
		});
		this.animationFadeOut.setDuration(300);
		help.startAnimation(this.animationFadeOut);
		
		// The instruction only returns if neither thumb is down.
		if (!isMyThumbDown && !isPartnerThumbDown) {
			showInstructionWithAnimation(300);
		}
		helpButton.setSelected(false);
		this.isHelpShowing = false;
	}
	
	public void toggleHelp()
	{
		if (!isHelpShowing) {
			showHelp();
		} else {
			hideHelp();
		}
	}
	
	private void hideInstructionWithAnimation(long duration) {
		if (_isInstructionShowing) {
			this.animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// INVISIBLE rather than GONE keeps the text's layout space.
					instruction.setVisibility(View.INVISIBLE);
				}
			});
			this.animationFadeOut.setDuration(duration);
			instruction.startAnimation(this.animationFadeOut);
			_isInstructionShowing = false;
		}
	}
	
	private void showInstructionWithAnimation(long duration) {
		if (!_isInstructionShowing) {
			this.animationFadeIn.setDuration(duration);
			this.animationFadeIn.setAnimationListener(null);
			instruction.setVisibility(View.VISIBLE);
			instruction.startAnimation(this.animationFadeIn);
			_isInstructionShowing = true;
		}
	}


	// Received data is currently not handled here.
	public void receivedData(String channel, JSONObject ... data) {
		channel.equalsIgnoreCase("data");
	}
	
	public void updateStatusNotificationBar(int status){
		// Relies on getView, so this works only after onCreateView; a layout without the bar
		// returns early.
		RelativeLayout statusNotificationBar = (RelativeLayout)this.getView().findViewById(R.id.statusNotificationBar);
		if(statusNotificationBar == null){
			return;
		}
		// Status 7 shows the bar with the partner's name; tapping it sets pending action 2 and
		// finishes the activity.
		if(status == 7){
			statusNotificationBar.setVisibility(View.VISIBLE);
			((ImageView)statusNotificationBar.findViewById(R.id.statusImage)).setImageResource(R.drawable.additional_menu_live_sketching);
			TextView tw = (TextView)statusNotificationBar.findViewById(R.id.statusMessage);
			User _user = User.getInstance(getSupportActivity()).other;
			if(_user != null){
				tw.setText(getSupportActivity().getResources().getString(R.string.header_notification_live_sketch_join, _user.name));
			}
			statusNotificationBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JulietUtilities.setPendingAction(2);
					getSupportActivity().finish();
				}
			});
		}else{
			if(status == 6){
				// Status 6 also clears live notifications through Core's notification manager.
				Core.getNotificationManager().clearLiveNotifications(getSupportActivity());
			}
			statusNotificationBar.setVisibility(View.INVISIBLE);
			statusNotificationBar.setOnClickListener(null);
		}
	}
	
	// Receives partner status updates and thumbkiss data broadcasts
	class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("intent.action.HEADER_STATUS_UPDATED".equalsIgnoreCase(action)) {
				// The status comes from the User singleton, not from the intent's extras.
				final User _user = User.getInstance(getSupportActivity()).other;
				if(_user != null){
					final int status = _user.status;
					Trace.d("Thumbkiss", "Received a status broadcast " + status);
					// Text, menu and bar updates are dispatched to the UI thread.
					GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
						@Override
						public void run() {
							if(status == 6){
								instruction.setText(R.string.thumbkiss_explain);
								isPartnerInThumbkiss = true;
							}else{
								instruction.setText(R.string.thumbkiss_partner_wait);
								isPartnerInThumbkiss = false;
							}
							getSupportActivity().supportInvalidateOptionsMenu();
							updateStatusNotificationBar(status);
						}
					});
				}
			}else if("com.mivefen.juliet.data_updates".equalsIgnoreCase(action)) {
				Bundle bundle = intent.getExtras();
				String endpoint = (String)bundle.get("endpoint");
				// Only data for the "thumbkiss" endpoint is handled; other endpoints fall through.
				if (endpoint.equalsIgnoreCase("thumbkiss")) {
					try {
						// The "data" extra holds a JSON string with a type and, for down and move,
						// x and y.
						JSONObject data = new JSONObject((String) bundle.get("data"));
						
						
						final int type = data.getInt("type");
						
						// Types match those sent by onTouch: 0 move, 1 down, 2 up; any other type
						// is ignored.
						switch (type) {
							case 0:
							case 1:  // Touch down or move
								isPartnerThumbDown = true;

								int viewWidth = thumbArea.getWidth();
								int viewHeight = thumbArea.getHeight();
								// Reverses the grid scaling: x=160 on a 640px-wide area gives 320.
								final int x = (data.getInt("x") * viewWidth) / 320;
								final int y = (data.getInt("y") * viewHeight) / 460;
								
								GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
									public void run() {
										partnerThumb.setVisibility(View.VISIBLE);

										int thumbWidth = partnerThumb.getDrawable().getBounds().width();
										int thumbHeight = partnerThumb.getDrawable().getBounds().height();
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) partnerThumb.getLayoutParams();
										params.leftMargin = (int) (x - (thumbWidth / 2));
										params.topMargin = (int) (y - (thumbHeight / 2));
										partnerThumb.setLayoutParams(params);

										if (type == 1) {
											Log.v(null, "Partner finger down!!!!");
											if (_isInstructionShowing) {
												hideInstructionWithAnimation(250);
											}
											
											// Do this in the next loop to allow the view to be drawn.
											partnerThumb.post(new Runnable() {
												public void run() {
													updateDistance();												
												}
											});
										} else {
											updateDistance();
										}
									}
								});
								break;
							case 2:  // Touch up
								GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
									public void run() {
										isPartnerThumbDown = false;
										// The instruction reappears only when the local thumb is
										// also up.
										if (!isMyThumbDown && !_isInstructionShowing) {
											showInstructionWithAnimation(250);
										}
										partnerThumb.setVisibility(View.GONE);
										updateDistance();
									}
								});
								break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private class ThumbkissHelpPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Two help pages share one layout with different image and text.
			return 2;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View view = null;
			LayoutInflater inflater = (LayoutInflater)collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			switch (position)
			{
				case 0:
					view = inflater.inflate(R.layout.thumbkiss_help_page, null);
					
					ImageView image = (ImageView)view.findViewById(R.id.fullImage);
					image.setImageResource(R.drawable.thumbkiss_help_page1);
					
					TextView text = (TextView) view.findViewById(R.id.text);
					text.setText(R.string.thumbkiss_help_1);
					
					break;
					
				case 1:
					view = inflater.inflate(R.layout.thumbkiss_help_page, null);
					
					image = (ImageView)view.findViewById(R.id.fullImage);
					image.setImageResource(R.drawable.thumbkiss_help_page2);
					
					text = (TextView) view.findViewById(R.id.text);
					text.setText(R.string.thumbkiss_help_2);
					
					break;
			}

			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
	}
}
