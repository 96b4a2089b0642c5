/*
 * Hosts a LiveSketchFragment in the content area with slide and fade transitions, and hands Back
 * presses to the fragment's cancelSketch instead of closing the screen.
 */
package com.mivefen.juliet;

import android.os.Bundle;

import com.mivefen.juliet.fragment.LiveSketchFragment;

public class LiveSketchActivity extends BaseActivity {
	private LiveSketchFragment liveSketchFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.right_in, R.anim.fade_down);
		if (savedInstanceState == null) {
			liveSketchFragment = new LiveSketchFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, liveSketchFragment).commit();
		} else {
			// After recreation the fragment manager has already restored the fragment, so it is
			// looked up rather than added again, which would stack a duplicate.
			liveSketchFragment = (LiveSketchFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		getSupportActionBar().setTitle(R.string.live_sketch_title);
	}
	
	@Override
	public void finish() {
		customFinish();
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back does not finish the activity here; closing is left to the
		// fragment.
		liveSketchFragment.cancelSketch();
	}
}
