/*
 * Shows the dates screen. A DatesListFragment fills the list container, and when the layout also
 * has a date container a DateFragment is shown beside it. Choosing a new or an existing date opens
 * DateActivity, which gets the chosen index in the "dateIndex" extra for an existing date. The
 * home button and finish close the screen through customFinish with a slide-out animation.
 */
package com.mivefen.juliet;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.fragment.DateFragment;
import com.mivefen.juliet.fragment.DatesListFragment;

public class DatesListActivity extends BaseActivity implements JulietDatesListDelegate {
	
	private DateFragment dateFragment;
	private DatesListFragment datesListFragment;
	private RelativeLayout dateLayout;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    overridePendingTransition(R.anim.right_in, R.anim.fade_down);
	    setContentView(R.layout.dates);
	    dateLayout = (RelativeLayout)findViewById(R.id.date_layout);
	    
	    
		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState == null) {
			// Create a new Fragment to be placed in the activity layout
			datesListFragment = new DatesListFragment();
			datesListFragment.setDelegate(this);
			dateFragment = new DateFragment();
			
		    getSupportFragmentManager().beginTransaction().add(R.id.dates_list_layout, datesListFragment).commit();
		    // Only layouts that include the date container get the detail fragment; without it
		    // dateLayout is null and only the list is shown.
		    if(dateLayout!=null)
		    	getSupportFragmentManager().beginTransaction().add(R.id.date_layout, dateFragment).commit();
		} else {
			// On recreation both fragments are looked up by container; dateFragment is null when
			// the layout has no date container.
			datesListFragment = (DatesListFragment)getSupportFragmentManager().findFragmentById(R.id.dates_list_layout);
			dateFragment = (DateFragment)getSupportFragmentManager().findFragmentById(R.id.date_layout);
		}
		
		if(dateLayout!=null) {
			dateLayout.setBackgroundColor(0xFFFF0000);
		}
		
		getSupportActionBar().setTitle(R.string.dates);
		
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
			return false;
		}
	}
	
	public void datesListDidSelectNewDate() {
		// customStartActivity marks the pause as app navigation, so passcode access is kept while
		// the date screen opens.
		customStartActivity(new Intent(this, DateActivity.class));
	}

	public void datesListDidSelectDateIndex(int index) {
		customStartActivity(new Intent(this, DateActivity.class).putExtra("dateIndex", index));
	}

}
