/*
 * Hosts the store fragment full screen, registers itself as its delegate and turns the fragment's
 * selections into screen launches. The fragment reports loading through setLoading, which
 * invalidates the options menu so onCreateOptionsMenu rebuilds it with or without the progress
 * spinner. onCreate and finish use mirrored slide and fade transitions.
 */
package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.StoreFragment;

public class StoreActivity extends BaseActivity implements StoreFragment.StoreDelegate {
	
	private StoreFragment storeFragment = null;
	
	private boolean isLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Call up to the superclass's implementation as per documentation
		super.onCreate(savedInstanceState);
		
		// The reverse pair is applied in finish, so entering and leaving look symmetrical.
		this.overridePendingTransition(R.anim.right_in, R.anim.fade_down);
		
		// Create the StoreFragment
		if(savedInstanceState == null) {
			storeFragment = new StoreFragment();
			getSupportFragmentManager().beginTransaction().
			add(android.R.id.content, storeFragment).commit();
		}
		// Get the existing StoreFragment
		else {
			// After recreation the fragment manager has already re-added the fragment, so it is
			// looked up instead of adding a second copy.
			storeFragment = (StoreFragment)getSupportFragmentManager().findFragmentById(
					android.R.id.content);
		}
		// Done on both paths so the fragment's callbacks reach this activity instance, including
		// after recreation.
		storeFragment.setDelegate(this);
		
		// Set the correct title for the Action Bar.
		getSupportActionBar().setTitle(R.string.store);
	}
	
	/**
	 * Invalidating the menu makes the framework call onCreateOptionsMenu again, which reads the
	 * new flag.
	 */
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Add the progress item to the option menu of the Action Bar.
		if (this.isLoading) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.store_menu, menu);
			// The spinner replaces the item's normal view; when not loading the menu is left
			// empty.
			menu.findItem(R.id.progress_item).setActionView(R.layout.progress_spinner);
		}

		return true; // must return true to create options menu
	}

	@Override 
	public void finish() {
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void storeDidSelectStickerPack(int packID) {
		// StickerPackActivity forwards its extras as its fragment's arguments, so the pack id
		// reaches the fragment under PACK_ID.
		Intent intent = new Intent(this, StickerPackActivity.class).putExtra(
				StickerPackActivity.PACK_ID, packID);
		customStartActivity(intent);
	}

	@Override
	public void storeDidSelectInviteFriends(int shareCount) {
		Intent intent = new Intent(this, InviteFriendsActivity.class).putExtra(
				StickerPackActivity.PACK_ID, shareCount);
		customStartActivity(intent);
	}
}
