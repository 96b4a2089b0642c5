/*
 * Hosts a StickerPackFragment as the whole content view and hands it the launching intent's
 * extras. The activity closes on the action bar home item with a slide and fade transition, and it
 * forwards activity results to the fragment.
 */
package com.mivefen.juliet;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.fragment.StickerPackFragment;

/*
 * This activity inherits from BaseActivity.
 * We include our fragment in it, in the onCreate method.
 * 
 */

public class StickerPackActivity extends BaseActivity {
	
	/**
	 * Key for a pack id extra. The activity does not read it itself; every extra is passed to the
	 * fragment as its arguments.
	 */
	public final static String PACK_ID = "packId";
	
	private StickerPackFragment stickerPackFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.right_in, R.anim.fade_down);
		
        // A fresh start creates and adds the fragment. After recreation the fragment manager has
        // restored it, so it is only looked up, which avoids a duplicate.
        if (savedInstanceState == null) {
        	stickerPackFragment = new StickerPackFragment();        
        	stickerPackFragment.setArguments(getIntent().getExtras());
        	getSupportFragmentManager().beginTransaction().add(android.R.id.content, stickerPackFragment).commit();
        	
        } else {
        	stickerPackFragment = (StickerPackFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
	}
	
	@Override
	public void finish() {
		customFinish();
		
		// Set after customFinish so the closing animation mirrors the opening one.
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    
	    case android.R.id.home:
	        finish();
	        return true;
	        
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The fragment gets the result first, so results of activities it started reach it. The
		// field is null only if the lookup after recreation found no fragment.
		if (stickerPackFragment != null) {
			stickerPackFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
