/*
 * Hosts a LocationFragment as the whole content view, with a back-navigable action bar whose top
 * corners are rounded. Keyboard open and close events and back presses are forwarded to that
 * fragment. On first creation the fragment is built from the launching intent's extras. After
 * recreation, the existing fragment is looked up again from the content container so the field
 * points at the restored instance.
 */
package com.mivefen.juliet.activity;

import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietLocationDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.LocationFragment;

public class LocationActivity extends BaseActivity implements JulietLocationDelegate {

	private LocationFragment locationFragment = null;
	private ActionBar actionBar = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slide in from the right while the previous screen fades; finish() applies the reverse
		// pair.
		overridePendingTransition(R.anim.right_in, R.anim.fade_down);

		// setup the actionbar
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.location_venue_details);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			PaintDrawable drawable = new PaintDrawable();
			drawable.getPaint().setColor(0xfff0f0eb);
			float r1 = 15.0f;
			// setCornerRadii takes four x/y pairs starting at the top-left corner and going
			// clockwise, so only the two top corners get the 15-pixel radius and the bottom
			// corners stay square.
			drawable.setCornerRadii(new float[] { r1, r1, r1, r1, 0, 0, 0, 0 });
			actionBar.setBackgroundDrawable(drawable);

			actionBar.setIcon(R.drawable.actionbar_logo);
		}

		// A fragment is added only on first creation; after recreation the fragment manager has
		// already restored one, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			// add LocationFragment dynamically to this layout
			Bundle extras = getIntent().getExtras();
			locationFragment = new LocationFragment();
			locationFragment.setArguments(extras);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, locationFragment).commit();
		} else {
			// Re-acquire the restored fragment so that the keyboard and back forwarding below
			// reach it.
			locationFragment = (LocationFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
    }

	@Override
	public void finish() {
		customFinish();
        // The exit transition is set right after finishing so that it applies to this close.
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
	public void onKeyboardOpen() {
		super.onKeyboardOpen();
		if (locationFragment != null) locationFragment.onKeyboardOpen();
	}
	
	@Override
	public void onKeyboardClose() {
		super.onKeyboardClose();
		if (locationFragment != null) locationFragment.onKeyboardClose();
	}

	@Override
	public void onBackPressed() {
		// When a fragment exists, it handles back entirely; the default back behaviour runs only
		// when there is none.
		if (locationFragment != null) {
			locationFragment.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

}
