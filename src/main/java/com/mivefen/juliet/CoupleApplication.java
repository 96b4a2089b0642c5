/*
 * Initialises Core with minimum components and a JulietNotificationManager when the application
 * process starts.
 */
package com.mivefen.juliet;

import android.app.Application;

import com.mivefen.juliet.core.Core;

public class CoupleApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	
		// init with minimum required components
		Core.initLight(this, new JulietNotificationManager());
	}
}
