/*
 * Shows the editor for one date. It hosts a DateFragment that gets the launching intent's extras,
 * hands the back key to that fragment, and closes with a slide-out animation when the fragment
 * reports done or cancel.
 */
package com.mivefen.juliet;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.mivefen.juliet.fragment.DateFragment;

public class DateActivity extends BaseActivity implements JulietDateDelegate {
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    
	    overridePendingTransition(R.anim.right_in, R.anim.fade_down);
	    
	    Bundle extras = getIntent().getExtras();
	    
		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState == null) {
			dateFragment = new DateFragment();
			dateFragment.setDelegate(this);
			dateFragment.setArguments(extras);
		    getSupportFragmentManager().beginTransaction().add(android.R.id.content, dateFragment).commit();
		} else {
			// After recreation, the fragment the system restored is reused instead of adding a
			// second one.
			dateFragment = (DateFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		
	}
	
	public void onBackPressed() {
		dateFragment.onBackPressed();
	}
	
	private DateFragment dateFragment;
	
	public void finish() {
		// customFinish marks the pause as app navigation, so closing this screen keeps passcode
		// access.
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}

	public void dateDidSelectDone() {
		finish();
	}

	public void dateDidSelectCancel() {
		finish();
	}

}
