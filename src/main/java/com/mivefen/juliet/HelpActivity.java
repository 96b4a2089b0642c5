/*
 * Shows a help screen. The intent's "title" extra becomes the action bar title, and all extras are
 * passed as arguments to a HelpFragment in the content area. setLoading stores a flag and rebuilds
 * the options menu, which shows a progress item only while loading.
 */
package com.mivefen.juliet;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.fragment.HelpFragment;

public class HelpActivity extends BaseActivity {
	
	private boolean isLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    overridePendingTransition(R.anim.right_in, R.anim.fade_down);
	    Bundle extras = getIntent().getExtras();
	    
	    if(extras!=null) {
		    String title = extras.getString("title");
		    getSupportActionBar().setTitle(title);
	    }
	    
		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState == null) {
			// Create a new Fragment to be placed in the activity layout
			HelpFragment about = new HelpFragment();

			about.setArguments(extras);
			
		    // Added only on first creation; after recreation the system restores the fragment
		    // itself.
		    getSupportFragmentManager().beginTransaction().add(android.R.id.content, about).commit();
		}
	}
	
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
		// Invalidating makes onCreateOptionsMenu run again with the new flag.
		supportInvalidateOptionsMenu();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
    	if(isLoading) {
			MenuInflater menuInflater = getSupportMenuInflater();
			menuInflater.inflate(R.menu.help_menu, menu);
			// The progress item gets the prog layout as its action view. When not loading the menu
			// stays empty, but true is still returned.
			menu.findItem(R.id.progress_item).setActionView(R.layout.prog);
	    }
	    return true;
	}
	
	public void finish() {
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

}
