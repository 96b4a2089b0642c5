/*
 * startListening registers one app-level receiver for the stock music player's track-change and
 * play-state broadcasts. When "share_music_status" is on, each broadcast becomes artist, title and
 * state JSON passed to PollingService.sendLiveStatusWithMusic. Both methods lock the class. The
 * receiver field makes a repeated start do nothing until stopListening unregisters it.
 */
package com.mivefen.juliet.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While the live socket is up, hands the music player's current track to the partner as the
 * "music" part of the live status, if "share_music_status" is on.
 */
public class JulietMusicHelper {
	private static final String TAG = JulietMusicHelper.class.getSimpleName();

	private static Context appContext;
	private static BroadcastReceiver receiver;

	public static synchronized void startListening(Context context) {
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The setting is read on every broadcast, so turning it off takes effect at once
				// without unregistering.
				if (!Preferences.getInstance(context).getBoolean("share_music_status", false)) {
					return;
				}
				try {
					JSONObject music = new JSONObject();
					music.put("artist", intent.getStringExtra("artist"));
					music.put("title", intent.getStringExtra("track"));
					// A broadcast without the "playing" extra counts as paused.
					music.put("state", intent.getBooleanExtra("playing", false) ? "playing" : "paused");
					Trace.d(TAG, "Music status " + music);
					PollingService.sendLiveStatusWithMusic(music);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.music.metachanged");
		filter.addAction("com.android.music.playstatechanged");
		filter.addAction("com.android.music.playbackcomplete");
		// The application context is kept, so the registration does not depend on the caller's
		// activity, and stopListening unregisters from the same context.
		appContext = context.getApplicationContext();
		// From API 33 the export flag is passed explicitly, so broadcasts from the player app can
		// reach the receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			appContext.registerReceiver(receiver, filter);
		}
	}

	public static synchronized void stopListening(Context context) {
		if (receiver != null) {
			// Uses the stored context rather than the argument, since that is where the receiver
			// was registered.
			appContext.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
