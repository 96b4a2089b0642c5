/*
 * Shows a title-less dialog that previews a timeline item's image and lets the user type a
 * caption, then shares the image and text through FacebookManager. Arguments cached by
 * setArguments are read in onCreateView to load the item by its "itemID" key, and the input area
 * is sized from a keyboard height stored for the current orientation. Tapping post swaps the input
 * for a progress view, hides the keyboard and starts the share. The share callback dismisses the
 * dialog and then tells the delegate whether it succeeded or failed. The keyboard is shown 200 ms
 * after the view is built and hidden on pause.
 */
package com.mivefen.juliet.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.external.FacebookFriend;
import com.mivefen.juliet.external.FacebookManager;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.TextView;

public class FacebookPostDialog extends DialogFragment {

	private Bundle arguments = null;
	private EditText editText = null;
	private TextView post = null;
	private String itemID = null;
	private RelativeLayout input = null;
	private FrameLayout progress = null;
	private ImageView banner = null;
	private FacebookPostDelegate delegate = null;
	TimelineItem item = null;

	@Override
	public void setArguments(Bundle args) {
		// Kept so onCreateView can read "itemID"; if no arguments were set, itemID and item stay
		// null.
		this.arguments = args;
		super.setArguments(args);
	}
	
	public void setDelegate(FacebookPostDelegate del) {
		delegate  = del;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Window features must be requested before content is added, so this runs first in
		// onCreateView.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves only the inflated layout visible.
		this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.getDialog().setCanceledOnTouchOutside(true);

		if (arguments != null) {
			itemID = arguments.getString("itemID");
			item = Database.getInstance(this.getSupportActivity()).getTimelineItem(this.itemID);
		}
		View view = inflater.inflate(R.layout.facebook_post, container);
		banner = (ImageView) view.findViewById(R.id.banner);
		editText = (EditText) view.findViewById(R.id.editText);
		post = (TextView) view.findViewById(R.id.post);
		input = (RelativeLayout)view.findViewById(R.id.input);
		progress = (FrameLayout)view.findViewById(R.id.progress);
	
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this.getSupportActivity());
		// on first format screen layout
		int totalHeight = this.getSupportActivity().getWindow().getDecorView().getHeight();
		int keyboardHeight;
		if (getSupportActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Keyboard heights are stored under a separate key for each orientation, and the
			// default of 0 means no height has been recorded.
			keyboardHeight = myPrefs.getInt("landscapeKeyboardHeight", 0);
		}
		else {
			keyboardHeight = myPrefs.getInt("potraitKeyboardHeight", 0);
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) input.getLayoutParams();
		RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();
		final int minHeight = (int) (220 * this.getSupportActivity().getResources().getDisplayMetrics().density);
		// Example at density 2 with a total height of 1800 and a keyboard of 700: padding is 200,
		// so the height is 1800-700-200=900, which is above the 440 minimum. With a keyboard of
		// 1500 the result is 100, so the height is raised to 440.
		if (keyboardHeight == 0 || totalHeight == 0) {
			layoutParams.height = (int) (220 * this.getSupportActivity().getResources().getDisplayMetrics().density);
		}
		else {
			int padding = (int) (100 * this.getSupportActivity().getResources().getDisplayMetrics().density);
			layoutParams.height = Math.max(totalHeight - keyboardHeight - padding, minHeight);
		}
		// The progress view gets the same height so that swapping visibility does not resize the
		// dialog.
		progressParams.height = layoutParams.height;
		input.setLayoutParams(layoutParams);
		progress.setLayoutParams(progressParams);
		editText.setText("");
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The input stays hidden and the progress view stays visible until one of the
				// share callbacks dismisses the dialog.
				progress.setVisibility(View.VISIBLE);
				input.setVisibility(View.GONE);
				hideKeyboard();
				FacebookManager facebookManager = new FacebookManager(getSupportActivity(), new FacebookManager.FacebookCallback() {
					@Override
					public void facebookLikeCompleted(String gid, boolean did) {
						Trace.d("Facebook", "Facebook like completed "+gid+", "+did);
					}
					
					@Override
					public void facebookShareComplete() {
						// An exception from dismiss is caught so that the delegate is still
						// notified.
						try {
							dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (delegate != null) {
							delegate.facebookPostSucceded();
						}
					}
					
					@Override
					public void facebookShareFailed() {
						Trace.d(null, "Facebook share failed");
						// The toast is shown before dismiss, using the activity as its context.
						Toast.makeText(getSupportActivity(), R.string.sticker_pack_facebook_share_failed, Toast.LENGTH_SHORT).show();
						try {
							dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (delegate != null) {
							delegate.facebookPostFailed();
						}
					}
					
					@Override
					public void facebookFriendsListError() {}
					
					@Override
					public void facebookFriendsList(ArrayList<FacebookFriend> friend) {}
					
				});
				// The share takes the item's image file path, while the preview below loads the
				// file URI for the same item id.
				facebookManager.shareOnFacebook(MediaHelper.getFilePathForItemId(getSupportActivity(), itemID, MediaHelper.IMAGE), editText.getText().toString());
			}
		});
		String filePath = MediaHelper.getFileUriForItemId(this.getSupportActivity(), this.itemID, MediaHelper.IMAGE);
		Trace.d("Facebook", "The file path is "+filePath);
		Picasso.with(this.getSupportActivity()).load(filePath).into(banner);
		// The 200 ms delay gives the dialog window time to attach before the text field takes
		// focus and the keyboard is forced open.
		GrandCentralDispatch.runOnUiThreadDelayed(new GrandCentralDispatch.Dispatchable() {
			@Override
			public void run() {
				editText.requestFocus();
				InputMethodManager imgr = (InputMethodManager) getSupportActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The caption field takes focus again whenever the dialog returns to the foreground.
		this.editText.requestFocus();
	}
	@Override
	public void onPause() {
		// The keyboard is hidden before super.onPause, so it does not stay open over the paused
		// screen.
		this.hideKeyboard();
		super.onPause();
	}
	
	public void hideKeyboard() {
		// Posted to the text field's queue so that it runs on the UI thread and uses that field's
		// window token.
		this.editText.post(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
			}
		});
	}
	/**
	 * Called once the dialog has been dismissed, with the outcome of the Facebook share.
	 */
	public interface FacebookPostDelegate
	{
		public void facebookPostSucceded();
		public void facebookPostFailed();
	}
}
