/*
 * Shows a MomentsFragment inside the list container of the moments layout. Its image and video
 * selections become launches of ImageActivity or VideoActivity, with the item's id passed under
 * the "itemId" extra. The activity registers itself as the fragment's delegate on every creation,
 * whether the fragment is new or restored, so callbacks reach the live activity. Activity results
 * and back presses are forwarded to the fragment, which decides whether it consumed the back
 * press.
 */
package com.mivefen.juliet.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.JulietMomentsDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.MomentsFragment;

import org.holoeverywhere.widget.FrameLayout;

public class MomentsActivity extends BaseActivity implements JulietMomentsDelegate {

	private MomentsFragment momentsFragment;

	private FrameLayout momentsListLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));

		overridePendingTransition(R.anim.right_in, R.anim.fade_down);
		setContentView(R.layout.moments);

		momentsListLayout = (FrameLayout) findViewById(R.id.moments_list_layout);
		// Add the fragment only on first creation; a recreated activity finds the restored one by
		// the container id.
		if (savedInstanceState == null) {
            momentsFragment = new MomentsFragment();
            getSupportFragmentManager().beginTransaction().add(momentsListLayout.getId(), momentsFragment).commit();
        } else {
            momentsFragment = (MomentsFragment) getSupportFragmentManager().findFragmentById(momentsListLayout.getId());
        }
        // Runs on both paths because a restored fragment must have its delegate pointed at this
        // new activity instance.
        momentsFragment.setDelegate(this);

        // setup the actionbar
        getSupportActionBar().setTitle(R.string.moments);
	}

	@Override
	public void finish() {
		customFinish();
        overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (momentsFragment != null) {
			// Results go straight to the fragment, and super is not called here.
			momentsFragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

    @Override
    public void onBackPressed() {
    	// The fragment returns true when it handled back itself; otherwise the activity closes
    	// with its custom exit transition.
    	if (!momentsFragment.onBackPressed()) finish();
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
	public void momentsDidSelectImage(String itemID) {
        Bundle b = new Bundle();
        b.putString("itemID", itemID);
        Intent imageActivity = new Intent(this, ImageActivity.class);
        // The id travels under the "itemId" extra, the same key used for videos below.
        imageActivity.putExtra("itemId", itemID);
        customStartActivity(imageActivity);
	}

	@Override
	public void momentsDidSelectVideo(String itemID) {
        customStartActivity(new Intent(this, VideoActivity.class).putExtra("itemId", itemID));
	}

}
