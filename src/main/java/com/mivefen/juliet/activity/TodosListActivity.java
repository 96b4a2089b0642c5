package com.mivefen.juliet.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.mivefen.juliet.R;
import com.mivefen.juliet.fragment.TodosListFragment;

public class TodosListActivity extends BaseActivity implements TodosListFragment.Delegate {
	
	// CONSTANTS
		/** Represents the ID of a todo list. */
		public static final String TODO_LIST_ID = "todoListId";
		
		// MEMBERS
		/** Fragment representing the view of this activity. */
		private TodosListFragment todosListFragment = null;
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

				todosListFragment = new TodosListFragment();

				// Pass the extras of this activity on to the fragment.
				todosListFragment.setArguments(
					this.getIntent().getExtras());

				getSupportFragmentManager().beginTransaction().
					add(android.R.id.content, todosListFragment).commit();
			}
			else {
				// Previous state information available
				// Retrieve the previous fragment and use it

				todosListFragment = (TodosListFragment)this.getSupportFragmentManager().findFragmentById(
						android.R.id.content);
			}
			
			// Set on both paths so a restored fragment also reports to this activity.
			todosListFragment.setDelegate(this);
		}

		
		@Override 
		public void finish() {
			customFinish();
			overridePendingTransition(R.anim.fade_up, R.anim.right_out);
		}
		
		
		/**
		 * Only Home/Up is handled. Every other item returns false without reaching the superclass.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean returnValue = false;

			switch(item.getItemId())
			{
			    case android.R.id.home:
			    	// Called when the up arrow is pushed
			    	
			    	finish();
			        returnValue = true;
			        break;
			}
			
			return returnValue;
		}
		
		/**
		 * The fragment gets the first chance to consume Back; the activity finishes only when it
		 * returns false.
		 */
		@Override
		public void onBackPressed() {
			if (!todosListFragment.onBackPressed() ) {
				finish();
			}
		}
		
		/**
		 * Closes through customFinish directly, so the exit transition set in finish is not
		 * applied.
		 */
		@Override
		public void todosListDidInvalidList() {
			customFinish();
		}
}
