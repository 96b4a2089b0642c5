/*
 * Hosts a SketchFragment as the whole content view and passes it the launching intent's extras.
 * Back presses go to the fragment, and finishing plays a slide and fade transition.
 */
package com.mivefen.juliet;

import android.os.Bundle;

import com.mivefen.juliet.fragment.SketchFragment;

public class SketchActivity extends BaseActivity {

	private SketchFragment sketchFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.right_in, R.anim.fade_down);
		
		// On a fresh start the fragment is created and added. After recreation the fragment
		// manager has already restored it, so it is only looked up, which avoids stacking a second
		// copy.
		if (savedInstanceState == null) {
			sketchFragment = new SketchFragment();        
			sketchFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, 
					sketchFragment).commit();
			
		} else {
			sketchFragment = (SketchFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		
		getSupportActionBar().setTitle(R.string.sketch_title);
	}
	
	@Override
	public void finish() {
		customFinish();
		
		overridePendingTransition(R.anim.fade_up, R.anim.right_out);
	}
	
	@Override
	public void onBackPressed() {
		
		// The default back handling is not called, so leaving the screen by back depends on what
		// cancelSketch does.
		sketchFragment.cancelSketch();
	}
}
