package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietSettingsDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.ProfileSettingsFragment;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;

/**
 * ProfileSettingsActivity is responsible for hosting a ProfileSettingsFragment.
 */
public class ProfileSettingsActivity extends BaseActivity implements JulietSettingsDelegate{
	
	/** The fragment that shows the profile settings. */
	private ProfileSettingsFragment profileSettingsFragment;

	/**
	 * customFinish runs first, then the exit transition replaces the default animation; this pair
	 * reverses the entry animation set in onCreate.
	 */
	@Override 
	public void finish() {
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
	
	/***
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data, etc.
	 * 
	 * @param savedInstanceState Bundle containing data most recently supplied
	 * in {@link #onSaveInstanceState}.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call up to the superclass's implementation as per documentation
		super.onCreate(savedInstanceState);
		
		this.overridePendingTransition(R.anim.right_in, R.anim.fade_down);

		// Set the fragment
		if (savedInstanceState == null) {
			// Created only on a fresh start. After a restore the fragment manager re-adds the
			// fragment itself, so adding here too would put a second copy in android.R.id.content.
			profileSettingsFragment = new ProfileSettingsFragment();
			getSupportFragmentManager().beginTransaction().add(
				android.R.id.content, profileSettingsFragment).commit();
		}
		// Get the fragment from the savedInstanceState
		else {
			// After recreation the field starts out null, so the restored fragment must be looked
			// up before setDelegate below.
			profileSettingsFragment = (ProfileSettingsFragment) getSupportFragmentManager().findFragmentById(
				android.R.id.content);
		}
		// Set on both paths so a restored fragment also reports to this activity.
		profileSettingsFragment.setDelegate(this);
		
		// Set the background color of the content view.
		int backgroundColor = getResources().getColor(R.color.background_gray);
		findViewById(android.R.id.content).setBackgroundColor(backgroundColor);
		
		// Set the correct title for the Action Bar.
		getSupportActionBar().setTitle(R.string.profile_settings);
	}
	
	/**
	 * Both branches show the dialog at once through ProgressDialog.show and return it. A "message"
	 * entry in the bundle replaces the default loading text.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		// Check if the bundle exists and contains a key for 
		// a message to display. If so display this message.
		// Otherwise display the default progress dialog message.
		ProgressDialog d = null;
		if (bundle != null && bundle.containsKey("message")) {
			d = ProgressDialog.show(ProfileSettingsActivity.this, "", bundle.getString("message"));
		}
		else {
			d = ProgressDialog.show(ProfileSettingsActivity.this, "",
				getResources().getString(R.string.dialog_default_loading));
		}
		return d;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		
		switch(item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button.
				finish();
				returnValue = true;
				break;
				
			default:
				// Call up to the superclass's implementation as per documentation
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		
		return returnValue;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the fragment first because it starts these requests through the delegate
		// methods below.
		profileSettingsFragment.onActivityResult(requestCode, resultCode, data);
		
		// Call up to the superclass's implementation as per documentation
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void settingsDidSelectFacebook() {
	}
	
	@Override
	public void settingsDidSelectTwitter() {
	}
	
	/**
	 * Secure intents go through customStartActivityForResult; plain ones use the platform call
	 * directly.
	 */
	@Override
	public void settingsDidSelectSecureIntent(Intent intent, int requestCode) {
		customStartActivityForResult(intent, requestCode);
	}
	
	@Override
	public void settingsDidSelectIntent(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void settingsDidSelectLogout() {
		// Do nothing at the moment
	}
}
