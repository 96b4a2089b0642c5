package com.mivefen.juliet.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.external.GoogleManager;

import org.json.JSONObject;

/**
 * Since this is an {@link IntentService}, no need to create background threads. Any work being done within the
 * {@link #onHandleIntent(Intent)} method will be done on a separate background thread already. For more information
 * see the <a href="http://developer.android.com/reference/android/app/IntentService.html">IntentService</a>
 * documentation.
 */
public class CitySharingService extends IntentService {
	private static final String TAG = CitySharingService.class.getSimpleName();

	public static final String ACTION_LOCATION_UPDATED = "intent.action.LOCATION_UPDATED";
	public static final String EXTRA_LOCATION_LATITUDE = "intent.extra.LOCATION_LATITUDE";
	public static final String EXTRA_LOCATION_LONGITUDE = "intent.extra.LOCATION_LONGITUDE";
	/**
	 * The LOCATION_UPDATED action and extras strings are the same as in LiveBeaconService, so a
	 * receiver for either action gets both services' broadcasts.
	 */
	public static final String CITY_SHARING_NOT_SUPPORTED = "intent.action.CITY_SHARING_NOT_SUPPORTED";

	private static final String CITY_SHARING_FIRST_TIME = "CitySharingFirstTime";
	private static final String CITY_SHARING_ENABLED = "CitySharingEnabled";
	private static final String LAST_LOCATION_BEING_USED = "LastLocationBeingUsed";

	/**
	 * 5 * 60 * 1000 = 300,000 ms between low-power updates.
	 */
	private static final int CITY_SHARING_FASTEST_INTERVAL = 5 * 60 * 1000;  // 5 minutes
	/**
	 * Minimum movement, in meters, between low-power updates: 4,000 m.
	 */
	private static final int CITY_SHARING_DISPLACEMENT = 1000 * 4;  // 4km

	/**
	 * Sets the enabled/disabled state of the city sharing service.
	 */
	public static void setEnabled(Context context, boolean enable) {
		// Setup location update listener
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Request code 0 and the same target Intent give the same PendingIntent that
		// onHandleIntent builds, so this removes any earlier registration and keeps updates from
		// being requested twice.
		PendingIntent cityLocationServicePendingIntent = PendingIntent.getService(context, 0, new Intent(context, CitySharingService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		locationManager.removeUpdates(cityLocationServicePendingIntent);
		if (enable) {
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			// Requesting updates with a high power requirement can fail if no provider offers it,
			// so fall back to a low power requirement before reporting that city sharing is not supported.
			try {
				// A zero time and zero distance ask for a first fix as soon as possible. The first
				// update that arrives swaps this for the slower low-power request in
				// onHandleIntent.
				locationManager.requestLocationUpdates(0, 0, criteria, cityLocationServicePendingIntent);
			} catch(IllegalArgumentException iae) {
				// Only reached when no provider meets the high-power criteria; a second failure is
				// reported as not supported.
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				try {
					locationManager.requestLocationUpdates(0, 0, criteria, cityLocationServicePendingIntent);
				} catch(IllegalArgumentException iae2) {
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CITY_SHARING_NOT_SUPPORTED));
				}
			}
		} else {
			GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
				@Override public void run() {
					// Turning sharing off clears the shared location on a background thread.
					User.getInstance(context).updateLocation(null);
				}
			});
		}

		// Record currently enabled state
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean(CITY_SHARING_ENABLED, enable)
				.putBoolean(CITY_SHARING_FIRST_TIME, enable)
				.remove(LAST_LOCATION_BEING_USED)
		.commit();

		Trace.v(TAG, "Set CityLocationService enabled: " + enable);
	}

	/**
	 * @return TRUE if City Sharing is enabled.
	 */
	public static boolean isEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CITY_SHARING_ENABLED, false);
	}

	/**
	 * @return TRUE if the best low power location provider is enabled.  If it is not, we cannot function.
	 */
	public static boolean isLocationServicesProviderEnabled(Context context) {
		final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String gpsProvider = locationManager.getBestProvider(criteria, false);
		// getBestProvider is called with enabledOnly false, so a provider is returned even when it
		// is switched off. That lets this call report whether it is on.
		return locationManager.isProviderEnabled(gpsProvider);
	}

	/**
	 * Creates the service with its tag as the worker thread name.
	 */
	public CitySharingService() {
		this(TAG);
	}

	/**
	 * Creates the service.
	 *
	 * @param name Ignored; the worker thread is always named after the tag.
	 */
	public CitySharingService(String name) {
		// The name argument is ignored and TAG is always passed up.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Trace.d(TAG, "onHandleIntent");

		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The wake lock keeps the CPU awake through the geocoding call and is always released in
		// the finally block.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
		try {
			wakeLock.acquire();

			LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CitySharingService.this);
			PendingIntent cityLocationServicePendingIntent = PendingIntent.getService(this, 0, new Intent(this, CitySharingService.class), PendingIntent.FLAG_UPDATE_CURRENT);

			// Check to see if this is a location update call
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey(LocationManager.KEY_LOCATION_CHANGED)) {
				Trace.d(TAG, "### Location Update: " + (bundle != null ? bundle.toString() : null));

				// Set by setEnabled when sharing is turned on. It is cleared right after the
				// switch, so the downgrade runs only once per enable.
				if (preferences.getBoolean(CITY_SHARING_FIRST_TIME, false)) {
					Trace.d(TAG, "City sharing goes from high to low accuracy");
					locationManager.removeUpdates(cityLocationServicePendingIntent);
					Criteria criteria = new Criteria();
					criteria.setPowerRequirement(Criteria.POWER_LOW);
					locationManager.requestLocationUpdates(CITY_SHARING_FASTEST_INTERVAL, CITY_SHARING_DISPLACEMENT, criteria, cityLocationServicePendingIntent);
					preferences.edit().putBoolean(CITY_SHARING_FIRST_TIME, false).commit();
				}

				// Check to see if the location has gone outside the last location we sent geocoding data for
				Location lastLocationBeingUsed = jsonStringToLocation(preferences.getString(LAST_LOCATION_BEING_USED, null));
				Location newLocation = (Location)bundle.get(LocationManager.KEY_LOCATION_CHANGED);
				// distanceTo is in meters. Without a stored location, as after setEnabled, the
				// first fix always passes and triggers geocoding.
				if (newLocation != null && (lastLocationBeingUsed == null || newLocation.distanceTo(lastLocationBeingUsed) > 500)) {
					// The location is stored before geocoding. If the lookup throws, nothing is
					// retried until the device moves another 500 m.
					preferences.edit().putString(LAST_LOCATION_BEING_USED, locationToJsonString(newLocation)).commit();

					// Grab location information for city-sharing
					Address address = GoogleManager.getAddressFromCoordinates(newLocation.getLatitude(), newLocation.getLongitude());
					User.getInstance(this).updateLocation(address);
					Trace.d(TAG, "City sharing update location with address: " + address);

					LocalBroadcastManager.getInstance(CitySharingService.this).sendBroadcast(new Intent(ACTION_LOCATION_UPDATED)
											.putExtra(EXTRA_LOCATION_LATITUDE, newLocation.getLatitude())
											.putExtra(EXTRA_LOCATION_LONGITUDE, newLocation.getLongitude())
					);
				}
			} else if (!isLocationServicesProviderEnabled(this)) {
				// If we don't have any location services available we should just set our location to "not sharing"
				User.getInstance(this).updateLocation(null);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		} finally {
			wakeLock.release();
			Trace.d(TAG, "/onHandleIntent");
		}
	}

	//================================================================================
	// Internal Helper Functions
	//================================================================================

	private String locationToJsonString(Location location) {
		// Stays null if building the JSON fails.
		String jsonString = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("latitude", location.getLatitude());
			jsonObject.put("longitude", location.getLongitude());
			jsonObject.put("time", location.getTime());
			jsonObject.put("accuracy", location.getAccuracy());
			jsonObject.put("provider", location.getProvider());
			jsonString = jsonObject.toString();
		} catch(Exception e) {
			// do nothing
		}

		return jsonString;
	}

	private Location jsonStringToLocation(String jsonString) {
		Location location = null;
		try {
			// A missing value or malformed JSON throws here or below, and the method returns null.
			// The caller then treats it as "no previous location".
			JSONObject jsonObject = new JSONObject(jsonString);
			location = new Location(jsonObject.getString("provider"));
			location.setLatitude(jsonObject.getDouble("latitude"));
			location.setLongitude(jsonObject.getDouble("longitude"));
			location.setTime(jsonObject.getLong("time"));
			// JSON holds accuracy as a double, so it is cast back to Location's float.
			location.setAccuracy((float)jsonObject.getDouble("accuracy"));
		} catch(Exception e) {
			location = null;
		}

		return location;
	}

}
