/*
 * Forwards app analytics to two services, Amplitude and Flurry, through static methods, so each
 * caller makes one call per event or user trait. startSession is the only place Amplitude is
 * initialized with its key and Flurry's session begins, so it comes before the other calls;
 * endSession closes both sessions. User traits go to Amplitude as global JSON properties and to
 * Flurry through its own setters. Timed events are timed only by Flurry, while Amplitude receives
 * a plain event at both start and end. Tapstream is set up on its own, with device identifier
 * collection turned off.
 */
package com.mivefen.juliet;

import android.content.Context;

import com.amplitude.api.Amplitude;
import com.flurry.android.FlurryAgent;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
	public final static String TAG = "Analytics";

	private static final String AMPLITUDE_APP_KEY = "YOUR_AMPLITUDE_APP_KEY";
	private static final String AMPLITUDE_APP_KEY_DEV = "YOUR_AMPLITUDE_APP_KEY_DEV";

	private static final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";
	private static final String FLURRY_APP_KEY_DEV = "YOUR_FLURRY_APP_KEY_DEV";
	
	public static final String GENDER_UNKNOWN = "Unknown";
	public static final String GENDER_MALE = "Male";
	public static final String GENDER_FEMALE = "Female";
	
	/**
	 * Flurry's logging, location and HTTPS settings are applied before onStartSession so that they
	 * are in effect for the session it opens.
	 */
	public static void startSession(Context context) {
		Amplitude.initialize(context, AMPLITUDE_APP_KEY);
		Amplitude.startSession();
		
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setUseHttps(true);
		FlurryAgent.onStartSession(context, FLURRY_APP_KEY);
	}
	
	public static void endSession(Context context) {
		Amplitude.endSession();
		
		FlurryAgent.onEndSession(context);
	}
	
	public static void setUserId(String userId) {
		Amplitude.setUserId(userId);
		
		FlurryAgent.setUserId(userId);
	}
	
	/**
	 * Amplitude always receives the raw string, while Flurry is updated only for "Male" or
	 * "Female" in any letter case, so GENDER_UNKNOWN or any other value leaves Flurry's gender
	 * unchanged.
	 */
	public static void setGender(String gender) {
		JSONObject properties = new JSONObject();
		// A JSONException is swallowed, and Amplitude then receives an empty property object.
		try {
			properties.put("Gender", gender);
		} catch (JSONException e) {
		}
		
		Amplitude.setGlobalUserProperties(properties);
				
		// Flurry gender codes: 1 = male, 0 = female
		if (GENDER_MALE.equalsIgnoreCase(gender))
			FlurryAgent.setGender((byte) 1);
		else if (GENDER_FEMALE.equalsIgnoreCase(gender))
			FlurryAgent.setGender((byte) 0);
	}
	
	public static void setAge(int age) {
		JSONObject properties = new JSONObject();
		try {
			// The age is stored as text for Amplitude (27 becomes "27") but passed to Flurry as an
			// int.
			properties.put("Age", String.valueOf(age));
		} catch (JSONException e) {
		}
		
		Amplitude.setGlobalUserProperties(properties);
				
		FlurryAgent.setAge(age);
	}
	
	public static void logEvent(String eventId) {
		Trace.d(TAG, "Log Event " + eventId);
		
		Amplitude.logEvent(eventId);
		
		FlurryAgent.logEvent(eventId);
	}
	
	public static void logEvent(String eventId, Map<String, String> parameters) {
		Trace.d(TAG, "Log Event " + eventId + ", " + parameters);
		
		final StringBuffer message = new StringBuffer();		
		final JSONObject properties = new JSONObject();
		// Each map entry is copied into the JSON object for Amplitude, while Flurry takes the map
		// as is, so an entry that fails to convert is dropped only from Amplitude; a null map
		// throws at keySet().
		for (String key : parameters.keySet()) {
			try {
				properties.put(key, parameters.get(key));
				message.append("\"" + key + "\"=\"" + parameters.get(key) + "\" ");
			} catch (JSONException e) {
			}
		}
		
		Amplitude.logEvent(eventId, properties);
		
		FlurryAgent.logEvent(eventId, parameters);
	}
	
	/**
	 * Passing true makes Flurry start timing, which endTimedEvent stops for the same eventId;
	 * Amplitude logs a plain event here and another at the end, so it records two events with this
	 * name.
	 */
	public static void startTimedEvent(String eventId) {
		Trace.d(TAG, "Start Timed Event " + eventId);
		
		Amplitude.logEvent(eventId);
		
		FlurryAgent.logEvent(eventId, true);
	}
	
	public static void startTimedEvent(String eventId, Map<String, String> parameters) {
		Trace.d(TAG, "Start Timed Event " + eventId + ", " + parameters);
		
		final JSONObject properties = new JSONObject();
		for (String key : parameters.keySet()) {
			try {
				properties.put(key, parameters.get(key));
			} catch (JSONException e) {
			}
		}
		
		Amplitude.logEvent(eventId, properties);		
		
		FlurryAgent.logEvent(eventId, parameters, true);
	}
	
	/**
	 * eventId must match the one given to startTimedEvent for Flurry to close that timer.
	 */
	public static void endTimedEvent(String eventId) {
		Trace.d(TAG, "End Timed Event " + eventId);
		
		Amplitude.logEvent(eventId);		
		
		FlurryAgent.endTimedEvent(eventId);
	}
	
	/**
	 * A fresh Config is built and Tapstream.create is called on every call, with no check for
	 * earlier setup here; install and open events are reported under the names set below, and
	 * Wi-Fi MAC, device ID and Android ID are not collected.
	 */
	public static void initTapStreamIfNeeded(Context context) {
		Config config = new Config();
		config.setCollectWifiMac(false);
		config.setCollectDeviceId(false);
		config.setCollectAndroidId(false);
		config.setInstallEventName("COUPLE_ANDROID_INSTALL");
		config.setOpenEventName("COUPLE_ANDROID_OPEN");
		
		Tapstream.create(context, JulietConfig.TAPSTREAM_ACCOUNT_NAME, JulietConfig.TAPSTREAM_ACCOUNT_SECRET, config);
	}
}
