/*
 * Shows help content in a HelpFragment that fills the screen. The launching intent's extras supply
 * the action bar title and also serve as the fragment's arguments. setLoading turns an action bar
 * progress spinner on or off by rebuilding the options menu. Both finish and the home button run
 * customFinish and then play the reverse of the opening animation.
 */
package com.mivefen.juliet.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.HelpFragment;

/*
 * Shows help content in a HelpFragment, with an optional title and a loading indicator
 */
public class HelpActivity extends BaseActivity {
	
	private boolean isLoading = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// animate
		overridePendingTransition(R.anim.right_in, R.anim.fade_down);
		
		// get the args
		Bundle args = getIntent().getExtras();
		if (args != null) {
			String title = args.getString("title");
			getSupportActionBar().setTitle(title);
		}
		
		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores the existing one and a second copy would stack on it.
		if (savedInstanceState == null) {
			HelpFragment helpFrag = new HelpFragment();
			helpFrag.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, helpFrag).commit();
		}
	}
	
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
		this.supportInvalidateOptionsMenu();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		 // When not loading, nothing is inflated, so the menu stays empty.
		 if (this.isLoading) {
			 getSupportMenuInflater().inflate(R.menu.help_menu, menu);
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
