/*
 * Shares the device location live for a limited time while the beacon is enabled in the default
 * shared preferences. The location manager delivers each fix back to this service through a
 * PendingIntent, so each fix arrives as a start command. Each fix is sent through PollingService
 * and broadcast locally, and a watchdog resends the last fix when no new one comes within 28
 * seconds. setEnabled commits the flag and start time before starting the service, because
 * onCreate reads that flag. Expiry, either requested through expire() or detected on an update
 * after 30 minutes, clears the preferences, notifies the user and stops the service.
 */
package com.mivefen.juliet.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.R;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Trace;

public class LiveBeaconService extends Service {
	private static final String TAG = LiveBeaconService.class.getSimpleName();

	public static final String ACTION_LOCATION_UPDATED = "intent.action.LOCATION_UPDATED";
	public static final String EXTRA_LOCATION_LATITUDE = "intent.extra.LOCATION_LATITUDE";
	public static final String EXTRA_LOCATION_LONGITUDE = "intent.extra.LOCATION_LONGITUDE";
	public static final String LIVE_BEACON_NOT_SUPPORTED = "intent.action.LIVE_BEACON_NOT_SUPPORTED";
	/**
	 * Broadcast locally on both expiry paths in onStartCommand.
	 */
	public static final String ACTION_HAS_EXPIRED = "intent.action.ACTION_HAS_EXPIRED";

	private static final String LIVE_BEACON_ENABLED = "LiveBeaconEnabled";
	/**
	 * Wall-clock start time in milliseconds; set to 0 when disabled or expired.
	 */
	private static final String LIVE_BEACON_START_TIMESTAMP = "LiveBeaconStartTimestamp";

	private static final int LIVE_BEACON_FASTEST_INTERVAL_MILLIS = 15_000;
	/**
	 * Watchdog delay: each update or resend cancels and reschedules the watchdog, so it fires only
	 * after 28 seconds pass without a fresh send.
	 */
	private static final int LIVE_BEACON_MAX_INTERVAL_MILLIS = 28_000;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	public static final long LIVE_BEACON_LIFETIME_MILLIS = 30 * 60 * 1000;

	private LocationManager locationManager;
	private PendingIntent liveBeaconPendingIntent;
	private SharedPreferences preferences;
	/**
	 * Last fix received; the watchdog resends it, and it stays null until the first non-null
	 * update.
	 */
	private Location location;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Starts the service with an "expire" extra, which onStartCommand handles by running the
	 * expiry steps.
	 */
	public static void expire(Context context) {
		Intent intent = new Intent(context, LiveBeaconService.class).putExtra("expire", true);
		context.startService(intent);
	}

	/**
	 * Sets the enabled/disabled state of the live-beacon service.
	 */
	public static void setEnabled(Context context, boolean enable) {
		// Record currently enabled state
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean(LIVE_BEACON_ENABLED, enable)
				.putLong(LIVE_BEACON_START_TIMESTAMP, enable ? System.currentTimeMillis() : 0)
		.commit();

		// The start or stop message runs on a high-priority background thread, so the caller is
		// not blocked by it.
		GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
			@Override public void run() {
				if (enable) {
					PollingService.sendLiveBeaconStart();
				} else {
					PollingService.sendLiveBeaconStop();
				}
			}
		});

		// Setup location update listener
		if (enable) {
			// This triggers onCreate on first start, which reads the flag committed just above to
			// decide whether to register for updates.
			context.startService(new Intent(context, LiveBeaconService.class));
		} else {
			context.stopService(new Intent(context, LiveBeaconService.class));
		}

		Trace.v(TAG, "Set LiveBeaconService enabled: " + enable);
	}

	/**
	 * @return TRUE if Live Beacon is enabled.
	 */
	public static boolean isEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LIVE_BEACON_ENABLED, false);
	}

	/**
	 * @return the remaining number of milliseconds before Live Beacon expires
	 */
	public static long getRemainingMillis(Context context) {
		long lifetimeMillis = LIVE_BEACON_LIFETIME_MILLIS;
		long startTimeMillis = PreferenceManager.getDefaultSharedPreferences(context).getLong(LIVE_BEACON_START_TIMESTAMP, 0);
		// Example: started 10 minutes ago gives 1,800,000 - 600,000 = 1,200,000 ms. The result
		// goes negative once the lifetime has passed, and it is far below zero when no start
		// timestamp was stored.
		return lifetimeMillis - (System.currentTimeMillis() - startTimeMillis);
	}

	/**
	 * @return TRUE if the best high power location provider exists and is enabled.  If not, we cannot function.
	 */
	public static boolean isLocationServicesProviderEnabled(Context context) {
		boolean isLocationServicesProviderEnabled = false;
		final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		String gpsProvider = locationManager.getBestProvider(criteria, false);
		// getBestProvider returns null when no provider matches, and then this reports false.
		if (gpsProvider != null) {
			isLocationServicesProviderEnabled = locationManager.isProviderEnabled(gpsProvider);
		}
		return isLocationServicesProviderEnabled;
	}

	//================================================================================
	// Service Lifecycle
	//================================================================================

	@Override
	public void onCreate() {
		super.onCreate();

		// Local Cached Members
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		liveBeaconPendingIntent = PendingIntent.getService(this, 0, new Intent(this, LiveBeaconService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		localBroadcastManager = LocalBroadcastManager.getInstance(LiveBeaconService.this);

		// Only an enabled beacon registers for updates; otherwise the service stops at once, for
		// example when the system recreates it after the beacon was turned off.
		if (preferences.getBoolean(LIVE_BEACON_ENABLED, false)) {
			// Clears any earlier registration for the same PendingIntent before asking again for
			// fixes at least 15 seconds and 1 metre apart.
			locationManager.removeUpdates(liveBeaconPendingIntent);
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			try {
				locationManager.requestLocationUpdates(LIVE_BEACON_FASTEST_INTERVAL_MILLIS, 1, criteria, liveBeaconPendingIntent);
			} catch(IllegalArgumentException iae) {
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				try {
					locationManager.requestLocationUpdates(LIVE_BEACON_FASTEST_INTERVAL_MILLIS, 1, criteria, liveBeaconPendingIntent);
				} catch(IllegalArgumentException iae2) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LIVE_BEACON_NOT_SUPPORTED));
				}
			}
		} else {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the watchdog stops resends after destruction, and removing updates stops
		// fixes from restarting the service.
		GrandCentralDispatch.cancelAllBackground(watchdogRunnable);
		locationManager.removeUpdates(liveBeaconPendingIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The intent is null when the system restarts this sticky service.
		Bundle bundle = intent != null ? intent.getExtras() : null;

		// Check whether this start is a request to expire the beacon
		boolean expire = false;
		if (bundle != null) {
			expire = intent.getBooleanExtra("expire", false);
		}
		// This branch does not return early; the update check below is then skipped because the
		// enabled flag is now false.
		if (expire) {
			locationManager.removeUpdates(liveBeaconPendingIntent);
			preferences.edit().putBoolean(LIVE_BEACON_ENABLED, false).putLong(LIVE_BEACON_START_TIMESTAMP, 0).commit();
			LocalBroadcastManager.getInstance(LiveBeaconService.this).sendBroadcast(new Intent(ACTION_HAS_EXPIRED));
			PollingService.sendLiveBeaconStop();
			Core.getNotificationManager().showUnknownNotification(LiveBeaconService.this,
					getString(R.string.location_beacon_expired_title),
					getString(R.string.location_beacon_expired_text), false
			);
			stopSelf();
		}

		// Check to see if this is a location update call
		if (bundle != null && bundle.containsKey(LocationManager.KEY_LOCATION_CHANGED)
				&& preferences.getBoolean(LIVE_BEACON_ENABLED, false)) {
			Trace.d(TAG, "### Location Update: " + (bundle != null ? bundle.toString() : null));
			location = (Location)bundle.get(LocationManager.KEY_LOCATION_CHANGED);
			if (location != null) {
				PollingService.sendLiveBeaconUpdate(location.getLatitude(), location.getLongitude());
				localBroadcastManager.sendBroadcast(new Intent(ACTION_LOCATION_UPDATED)
						.putExtra(EXTRA_LOCATION_LATITUDE, location.getLatitude())
						.putExtra(EXTRA_LOCATION_LONGITUDE, location.getLongitude())
				);

				// Cancel then reschedule restarts the 28-second watchdog countdown from this fix.
				GrandCentralDispatch.cancelAllBackground(watchdogRunnable);
				GrandCentralDispatch.runInBackgroundHighDelayed(watchdogRunnable, LIVE_BEACON_MAX_INTERVAL_MILLIS);

				// If the beacon has expired then shut down
				if (System.currentTimeMillis() > (preferences.getLong(LIVE_BEACON_START_TIMESTAMP, 0) + LIVE_BEACON_LIFETIME_MILLIS)) {
					locationManager.removeUpdates(liveBeaconPendingIntent);
					preferences.edit().putBoolean(LIVE_BEACON_ENABLED, false).putLong(LIVE_BEACON_START_TIMESTAMP, 0).commit();
					LocalBroadcastManager.getInstance(LiveBeaconService.this).sendBroadcast(new Intent(ACTION_HAS_EXPIRED));
					PollingService.sendLiveBeaconStop();
					Core.getNotificationManager().showUnknownNotification(LiveBeaconService.this,
							getString(R.string.location_beacon_expired_title),
							getString(R.string.location_beacon_expired_text), false
					);
					stopSelf();
				}
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, which is why a
		// null intent is handled above.
		return START_STICKY;
	}


	//================================================================================
	// Live Beacon Watchdog
	//================================================================================

	private GrandCentralDispatch.Dispatchable watchdogRunnable = new GrandCentralDispatch.Dispatchable() {
		// Runs on a background thread and resends the last fix, then reschedules itself. It
		// repeats every 28 seconds until a new fix resets it or onDestroy cancels it.
		@Override public void run() {
			Trace.v(null, "#### RESENDING LOCATION");
			if (location != null) {
				PollingService.sendLiveBeaconUpdate(location.getLatitude(), location.getLongitude());
				localBroadcastManager.sendBroadcast(new Intent(ACTION_LOCATION_UPDATED)
								.putExtra(EXTRA_LOCATION_LATITUDE, location.getLatitude())
								.putExtra(EXTRA_LOCATION_LONGITUDE, location.getLongitude())
				);
				GrandCentralDispatch.cancelAllBackground(watchdogRunnable);
				GrandCentralDispatch.runInBackgroundHighDelayed(watchdogRunnable, LIVE_BEACON_MAX_INTERVAL_MILLIS);
			}
		}
	};

}
