/*
 * Shows images full screen. It hides the status bar, uses a black window with a translucent action
 * bar, and hosts an ImageFragment that receives the intent extras. The fragment reports back
 * through the delegate methods: a tap shows or hides the action bar, a page change updates the
 * title, and deleting the last image closes the screen.
 */
package com.mivefen.juliet.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.ImageFragment;

public class ImageActivity extends BaseActivity implements ImageFragment.ImageFragmentDelegate {
	
	/**
	 * Intent extra key for the item; the whole extras bundle is handed to the fragment as its
	 * arguments.
	 */
	public static final String EXTRA_ITEM_ID = "itemId";
	
	private ImageFragment imageFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.right_in, R.anim.fade_down);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
		actionBar = getSupportActionBar();
		if(actionBar!=null)
			actionBar.setBackgroundDrawable(new ColorDrawable(0x88000000));
		
		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			
			// Create a new Fragment to be placed in the activity layout
			imageFragment = new ImageFragment();
			imageFragment.setArguments(extras);
			
		    getSupportFragmentManager().beginTransaction().add(android.R.id.content, imageFragment).commit();
		} else {
			imageFragment = (ImageFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		
		// Set after both branches, so a restored fragment also reports to this activity.
		imageFragment.setDelegate(this);
	}
	
	public void finish() {
		// The fullscreen flag set in onCreate is removed before the window closes.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private ActionBar actionBar;

	public void imageDidTapImage() {
		if(actionBar!=null) {
			if(actionBar.isShowing())
				actionBar.hide();
			else
				actionBar.show();
		}
	}

	public void imageDidChange(int newImageIndex, int count) {
        if(actionBar!=null)
            actionBar.setTitle(getString(R.string.moments_images, newImageIndex+1, count));
    }

	public void deletedLastImage() {
		// The fragment refreshes in the background; the window is changed on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

}
