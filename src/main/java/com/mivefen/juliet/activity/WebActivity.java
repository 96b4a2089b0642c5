package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.WebFragment;

/**
 * Hosts a WebFragment. EXTRA_TITLE sets the action bar title, and all extras are forwarded to the
 * fragment.
 */
public class WebActivity extends BaseActivity {
	
	public static final String EXTRA_TITLE = "intent.extra.TITLE";
	public static final String EXTRA_URL = "intent.extra.URL";
	private boolean isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		
		// Call up to the superclass's implementation as per documentation
		super.onCreate(savedInstanceState);
		
		this.overridePendingTransition(R.anim.right_in, R.anim.fade_down);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Set the title of the ActionBar if it's available
		if(extras != null && extras.containsKey(EXTRA_TITLE)) {
			String title = extras.getString(EXTRA_TITLE);
			getSupportActionBar().setTitle(title);
		}
		
		// Add the WebFragment to this activity
			if(savedInstanceState == null){
			WebFragment webFragment = new WebFragment();
			webFragment.setArguments(extras); // Forward the extras to the webFragment
			getSupportFragmentManager().beginTransaction().
				add(android.R.id.content, webFragment).commit();
		}
	}
	
	/**
	 * Invalidating the menu makes onCreateOptionsMenu run again, which shows the spinner only
	 * while loading.
	 */
	public void setIsLoading(boolean _isLoading) {
		isLoading = _isLoading;
		supportInvalidateOptionsMenu();
	}
	
	public boolean isLoading() {
		return isLoading;
	}
	
	/**
	 * The menu is inflated only while loading; otherwise it stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Add the progress item to the option menu of the Action Bar.
		if (this.isLoading) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.progress_spinner_menu, menu);
			menu.findItem(R.id.progress_item).setActionView(R.layout.progress_spinner);
		}

		return true; // must return true to create options menu
	}

	/**
	 * The exit transition reverses the entry animation set in onCreate.
	 */
	@Override 
	public void finish() {
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                returnValue = true;
        		break;
                
            default:
            	// Call the default implementation
            	
            	returnValue = super.onOptionsItemSelected(item);
                break;
        }
        
        return returnValue;
    }
}
