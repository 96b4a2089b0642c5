package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.StickerPackFragment;

/**
 * Hosts a StickerPackFragment. The pack to show arrives in the PACK_ID extra and is passed on as
 * fragment arguments.
 */
public class StickerPackActivity extends BaseActivity {
	
	public static final int STICKER_PACK_SHARE_UNLOCK = 1201;
	/** This extra signals which sticker pack should be drawn. */
	public static final String PACK_ID = "packId";
	
	private StickerPackFragment stickerPackFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the superclass event handler as per documentation
		super.onCreate(savedInstanceState);
		
		this.overridePendingTransition(R.anim.right_in, R.anim.fade_down); 
		
		// Create the StickerPackFragment which will hold the content of the sticker pack
		if(savedInstanceState == null) {
			// No previous state information available
			// Create the StickerPackFragment and display it
			stickerPackFragment = new StickerPackFragment();
			// Passing the extras as arguments keeps PACK_ID available to the fragment after
			// recreation.
			stickerPackFragment.setArguments(this.getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().
				add(android.R.id.content, stickerPackFragment).commit();
		}
		else {
			// Previous state information available
			// Retrieve the previous fragment and use it
			stickerPackFragment = 
				(StickerPackFragment)getSupportFragmentManager().findFragmentById(
					android.R.id.content);
		}
	}
	
	@Override 
	public void finish() {
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		
		// Home/Up finishes with the custom exit transition; every other item goes to the
		// superclass.
		switch(item.getItemId())
		{
		    case android.R.id.home:
		    	// Called when the up arrow is pushed

		    	finish();
		        returnValue = true;
		        break;
		        
		    default:
	    		// Call up to the default implementation as per the documentation
		        returnValue = super.onOptionsItemSelected(item);
		}
		
		return returnValue;
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// findFragmentById returns null when no fragment is in the container, so results are
		// forwarded only when one was found.
		if (stickerPackFragment != null)
			stickerPackFragment.onActivityResult(requestCode, resultCode, data);
		
        // Call up to the superclass's implementation as per documentation
        super.onActivityResult(requestCode, resultCode, data);
	}
}
