package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.TodosListFragment;
import com.mivefen.juliet.fragment.TodosMasterListFragment;

import org.holoeverywhere.widget.FrameLayout;

public class TodosMasterListActivity extends BaseActivity implements TodosMasterListFragment.Delegate {
	
	
	// MEMBERS
		/** Makes the todosMasterListFragment accessible as an object. */
		private TodosMasterListFragment todosMasterListFragment = null;
		/** Access to the todosListLayout as an object. */
		private FrameLayout todosListLayout = null;
		/** Makes the todosListFragment accessible as an object. */
		private TodosListFragment todosListFragment = null;	
		/** This is the semi-transparent layer that gets a black tinge. */
		private FrameLayout shadowLayout = null;
		
		/** Indicates wheter or not the second view is shown. */
		private boolean _isSecondaryViewShowing = false;
		
		// CONSTRUCTION
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Call up to the superclass's implementation as per the documentation
			super.onCreate(savedInstanceState);
			
			this.overridePendingTransition(R.anim.right_in, R.anim.fade_down);
			
			setContentView(R.layout.todos);
			
			// Get the layouts
			todosListLayout = (FrameLayout)findViewById(R.id.todos_list_layout);
			// Moves together with the list layout. It is made visible on slide-in and hidden once
			// the slide-out ends.
			shadowLayout = (FrameLayout)findViewById(R.id.shadow_layout);
			
			// Add the fragment to this Activity
			if(savedInstanceState == null) {
				// No previous state information available
				// Create a new fragment and display it
				todosMasterListFragment = new TodosMasterListFragment();

				getSupportFragmentManager().beginTransaction().
					add(R.id.todos_master_list_layout, todosMasterListFragment).commit();
			}
			else {
				// Previous state information available
				// Retrieve the previous fragment and use it
				todosMasterListFragment = (TodosMasterListFragment)this.getSupportFragmentManager().findFragmentById(
						R.id.todos_master_list_layout);
				if (todosListLayout != null)
					todosListFragment = (TodosListFragment)this.getSupportFragmentManager().findFragmentById(
							R.id.todos_list_layout);
			}
			
			// After recreation the secondary view counts as showing exactly when a list fragment
			// was restored.
			_isSecondaryViewShowing = (todosListFragment != null);
			if (_isSecondaryViewShowing)
				shadowLayout.setVisibility(FrameLayout.VISIBLE);
			todosMasterListFragment.setDelegate(this);
			
			// Set the correct title for the Action Bar.
			getSupportActionBar().setTitle(R.string.lists);
		}
		
		@Override 
		public void finish() {
			customFinish();
			overridePendingTransition(R.anim.fade_up, R.anim.right_out);
		}
		
		
		/**
		 * Home/Up first closes a slid-in list and finishes only when none is showing. Other items
		 * return false.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean returnValue = false;

			switch(item.getItemId())
			{
			    case android.R.id.home:
			    	// Called when the up arrow is pushed
			    	
			    	if (_isSecondaryViewShowing)
			    		hideSecondaryView();
					else
			    		finish();
			        returnValue = true;
			        break;
			}
			
			return returnValue;
		}
		
		/**
		 * Back is handled in this order: close the slid-in list, then let the master fragment
		 * consume it, then finish.
		 */
		@Override
		public void onBackPressed() {
			if (_isSecondaryViewShowing)
	    		hideSecondaryView();
			else if (!todosMasterListFragment.onBackPressed() ) {
				finish();
			}
		}
		
		@Override 
		public void todosMasterDidSelectList( String listID ) {
			// Create the listfragment
			Bundle bundle = new Bundle();
			bundle.putString(TodosListActivity.TODO_LIST_ID, listID);
			
			if (todosListLayout != null) {
				// Remove an old one, if it exists 
				if(todosListFragment != null) {
					// The container holds only one list fragment, so the previous one is removed
					// before the new one is added.
					getSupportFragmentManager().beginTransaction().remove(todosListFragment).commit();
					todosListFragment = null;
				}

				todosListFragment = new TodosListFragment();
				todosListFragment.setArguments(bundle);			

				// Add the listfragment to the todosListLayout
				getSupportFragmentManager().beginTransaction().add(
					todosListLayout.getId(), todosListFragment).commit();

				this.showSecondaryView();
			} else {
				Intent intent = new Intent(this, TodosListActivity.class).putExtras(bundle);
				customStartActivity(intent);
			}
		}
		
		/**
		 * Slides from x = screen width to 0. On a 1080 px wide screen that is 1080 → 0 px over 250
		 * ms.
		 */
		public void showSecondaryView() {
			// The width
			final DisplayMetrics dm = this.getResources().getDisplayMetrics();
			int translationDistance = dm.widthPixels;

			// Slide the listfragment in on top of the masterlistfragment
			TranslateAnimation translate = new TranslateAnimation(
					Animation.ABSOLUTE, translationDistance, 
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0);

			translate.setDuration(250);

			// Persist the translation in the surface. Otherwise it will be reset when the animation ends.
			translate.setFillAfter(true);

			// Start the animation
			todosListLayout.startAnimation(translate);
			
			// Apply the transition to the background layer
			shadowLayout.startAnimation(translate);
			// Make the background layer visible
			shadowLayout.setVisibility(FrameLayout.VISIBLE);
			
			// Set as soon as the slide starts, so Back during the animation already hides the
			// view.
			_isSecondaryViewShowing = true;
		}
		
		/**
		 * The reverse slide, from 0 to the screen width. Fill-after keeps the layout off-screen
		 * once the slide ends.
		 */
		public void hideSecondaryView() {
			
			// The width
			final DisplayMetrics dm = this.getResources().getDisplayMetrics();
			int translationDistance = dm.widthPixels;
			
			// Slide the listfragment out of view on the right, from top of the masterlistfragment
			TranslateAnimation translate = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, translationDistance, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0);

			translate.setDuration(250);

			// Persist the translation in the surface. Otherwise it will be reset when the animation ends.
			translate.setFillAfter(true);
			
			// The fragment stays until the slide finishes, so it remains visible while moving out;
			// only then are the shadow hidden and the fragment removed.
			translate.setAnimationListener(new Animation.AnimationListener() {
	            
	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	shadowLayout.setVisibility(FrameLayout.INVISIBLE);
	            	
	            	// Remove the todoslistfragment
					getSupportFragmentManager().beginTransaction().remove(todosListFragment).commit();
					todosListFragment = null;
	            }
	            @Override
	            public void onAnimationRepeat(Animation animation) {}
	            @Override
	            public void onAnimationStart(Animation animation) { }
	        });

			// Start the animation
			todosListLayout.startAnimation(translate);
			
			// Apply the transition to the background layer
			shadowLayout.startAnimation(translate);
			
			// Cleared immediately, although the fragment is removed only when the animation ends.
			_isSecondaryViewShowing = false;
		}
}
