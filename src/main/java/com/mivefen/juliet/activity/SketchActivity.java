package com.mivefen.juliet.activity;

import android.os.Bundle;

import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.SketchFragment;

/**
 * The SketchActivity hosts the SketchFragment in which a user draws. 
 */
public class SketchActivity extends BaseActivity { 
	
	// MEMBERS
		/** Fragment representing the view of this activity. */
		private SketchFragment sketchFragment = null;
		
		/**
		 * The exit transition reverses the entry animation set in onCreate.
		 */
		@Override
		public void finish() {
			customFinish();
			overridePendingTransition(R.anim.fade_up, R.anim.right_out);
		}

		// CONSTRUCTION
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Call up to the superclass's implementation as per the documentation
			super.onCreate(savedInstanceState);
			
			this.overridePendingTransition(R.anim.right_in, R.anim.fade_down); 
			
			// Add the fragment to this Activity    
			if(savedInstanceState == null) {
				// No previous state information available
				// Create a new fragment and display it

				sketchFragment = new SketchFragment();

				// Pass the extras of this activity on to the fragment.
				sketchFragment.setArguments(this.getIntent().getExtras());

				// The extras become the fragment's arguments, so they are kept when the fragment
				// is recreated.
				getSupportFragmentManager().beginTransaction().
					add(android.R.id.content, sketchFragment).commit();
			}
			else {
				// Previous state information available
				// Retrieve the previous fragment and use it

				sketchFragment = (SketchFragment)this.getSupportFragmentManager().findFragmentById(
						android.R.id.content);
			}

			getSupportActionBar().setTitle(R.string.sketch_title);
		}
		
		/**
		 * Back goes entirely to the fragment and super is not called, so any closing is left to
		 * cancelSketch.
		 */
		@Override
		public void onBackPressed() {
			sketchFragment.cancelSketch();
		}
}
