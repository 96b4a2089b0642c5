/*
 * Hosts FoursquareTipsFragment full screen, handing it the launching intent's extras, and shows a
 * progress spinner in the action bar while loading. Calling setLoading stores the flag and
 * invalidates the options menu, which makes onCreateOptionsMenu inflate the spinner item only
 * while the flag is true. The home button and finish close the screen through customFinish with
 * slide transitions.
 */
package com.mivefen.juliet.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.FoursquareTipsFragment;

public class FoursquareTipsActivity extends BaseActivity {
    /**
     * Not saved with instance state, so after recreation the spinner stays hidden until
     * setLoading(true) is called again.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        if (savedInstanceState == null) {
            FoursquareTipsFragment foursquareTipsFragment = new FoursquareTipsFragment();

            Bundle bundle = getIntent().getExtras();
            foursquareTipsFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, foursquareTipsFragment).commit();

        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.location_foursquare_tips_title);
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        this.supportInvalidateOptionsMenu(); // redraw menu
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // When not loading nothing is inflated, so invalidating the menu removes any spinner shown
        // earlier.
        if (isLoading) {
            com.actionbarsherlock.view.MenuInflater inflater = this.getSupportMenuInflater();
            inflater.inflate(R.menu.progress_spinner_menu, menu);

            MenuItem menuItem = menu.findItem(R.id.progress_item);
            menuItem.setActionView(R.layout.progress_spinner);
        }

        return true;
    }

    @Override
    public void finish() {
        super.customFinish();
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())  {
            case android.R.id.home:
                finish();
                return true;
        }

        // Items other than home go to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

}
