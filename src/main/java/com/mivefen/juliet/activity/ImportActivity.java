/*
 * Forwards the extras it was launched with to TimelineActivity and then finishes itself, both on
 * first launch and when reused with a new intent. Missing extras become an empty Bundle.
 */
package com.mivefen.juliet.activity;

import android.content.Intent;
import android.os.Bundle;

import org.holoeverywhere.app.Activity;

public class ImportActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		Bundle args = this.getIntent().getExtras();
		
		if (args == null) { 
			args = new Bundle();
		}
		
		// start the TimelineActivity and finish the current one
		Intent intent = new Intent(this, TimelineActivity.class);
		intent.putExtras(args);
		// With CLEAR_TOP, any activities above an existing TimelineActivity in its task are
		// closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		finish();
	}
	
	/**
	 * Runs the same forwarding when this instance receives a later intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		
		Bundle args = intent.getExtras();
		
		if (args == null) { 
			args = new Bundle();
		}
		
		Intent tlActivityIntent = new Intent(this, TimelineActivity.class);
		tlActivityIntent.putExtras(args);
		tlActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(tlActivityIntent);
		finish();
	}
}
