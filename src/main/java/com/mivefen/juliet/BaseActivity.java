/*
 * Base class for the app's screens. It styles the action bar and watches layout changes to report
 * when the on-screen keyboard opens or closes. On resume it asks for the passcode, then runs
 * startResume or pauseResume depending on the answer. It also tracks whether a pause came from the
 * app's own navigation: only when it did not, and no screen is in the foreground, does onPause
 * send live status 1 and clear access. Subclasses should open screens with customStartActivity or
 * customStartActivityForResult and close them with customFinish, so that moving between screens
 * does not count as leaving the app.
 */
package com.mivefen.juliet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.actionbarsherlock.app.ActionBar;

import org.holoeverywhere.app.Activity;

public class BaseActivity extends Activity {
	
	/**
	 * Request code handed to the access check; a result for it other than RESULT_OK finishes this
	 * screen in onActivityResult.
	 */
	private final static int CHECK_PASSCODE = 1000;

	/**
	 * Static, so the keyboard state is shared by every screen built on this class, not kept per
	 * screen.
	 */
	private static boolean isOnScreenKeyboardOpen = false;
	
	/**
	 * Height gap between window and content with no keyboard shown, taken from the first measured
	 * gap under 300 and subtracted from later gaps; it stays 0 until such a gap is seen.
	 */
	private int baseExtraHeight = 0;
	
	/**
	 * Set just before the app starts or finishes a screen itself; onPause reads it and then resets
	 * it, so it covers one pause only.
	 */
	private boolean userInvokedPause = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.navigationbar_bg));
		}
		
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		if(activityRootView!=null){
			ViewTreeObserver obs = activityRootView.getViewTreeObserver();
			// Detects the on-screen keyboard from the height difference between the window and the content view
			obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			    	try{
			        int heightDiff = getWindow().getDecorView().getHeight() - activityRootView.getHeight();
			        // Example: a window of 1920 and content of 1850 give 70, stored as the base;
			        // when the content shrinks to 1000 the gap is 920 - 70 = 850, which reports
			        // the keyboard open. A gap of exactly 300 changes nothing.
			        if(heightDiff<300 && baseExtraHeight==0)
			        	baseExtraHeight = heightDiff;
			        heightDiff -= baseExtraHeight;
			        
			        if (isOnScreenKeyboardOpen && heightDiff<300){
			        	isOnScreenKeyboardOpen = false;
			        	onKeyboardClose();
			        } else if (!isOnScreenKeyboardOpen && heightDiff>300){
			        	isOnScreenKeyboardOpen = true;
			        	onKeyboardOpen();
			        }
			    	}catch(Exception e) {}
			    }
			});

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JulietUtilities.onActivityStart();
		if(!(this instanceof PasscodeLockActivity)) {
			if(JulietUtilities.IsAccessGranted(this, CHECK_PASSCODE)) {
				startResume();
			} else {
				//while the user is locked the resume is not run...
				pauseResume();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JulietUtilities.onActivityStop();
		// Access is cleared only when the app as a whole has left the foreground, so the next
		// resume of any screen asks for the passcode again.
		if(!userInvokedPause && !JulietUtilities.isAppInForeground()) {
			PollingService.sendLiveStatus(1);
			JulietUtilities.ClearAccess();
		}
		userInvokedPause = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean firstUse = preferences.getBoolean("firstUse", true);
		if(firstUse) {
			preferences.edit().putBoolean("firstUse", false).commit();
			Analytics.logEvent("COUPLE_FIRST_USE");
		}
		User user = User.GetInstance(this);
		String gender = user.getGender();
		// F and M in any case become Female and Male, and anything else becomes Unknown; a null
		// gender is not reported.
		if(gender!=null){
			if(gender.equalsIgnoreCase("F"))
				gender = "Female";
			else if(gender.equalsIgnoreCase("M"))
				gender = "Male";
			else
				gender = "Unknown";
			Analytics.setGender(gender);
		}
		if(user.getUserUUID()!=null)
			Analytics.setUserId(user.getUserUUID());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
	
	protected void startResume() {}
	
	protected void pauseResume() {}
	
	public void customStartActivity(Intent intent) {
		// A negative request code makes startActivityForResult act like startActivity, so no
		// result comes back.
		customStartActivityForResult(intent, -1);
	}
	
	public void customStartActivityForResult(Intent intent, int requestCode) {
		userInvokedPause = true;
		startActivityForResult(intent, requestCode);
	}
	
	public void customFinish() {
		userInvokedPause = true;
		super.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==CHECK_PASSCODE && resultCode!=Activity.RESULT_OK) {
			finish();
		}
	}
	
	public boolean isOnScreenKeyboardOpen() {
		return isOnScreenKeyboardOpen;
	}
	
	public void onKeyboardOpen() {
	}
	
	public void onKeyboardClose() {}
}
