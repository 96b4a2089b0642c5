/*
 * A static front for crash and event reporting. init starts Crashlytics, and handled exceptions
 * are passed to Crashlytics. Plain and timed event calls only write a debug line through Trace,
 * while conversion events are sent to Tapstream.
 */
package com.mivefen.juliet.core;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Event;
import com.tapstream.sdk.Tapstream;

import java.util.Map;

public class Analytics {
	
	public static final String GENDER_MALE = "Male";
	public static final String GENDER_FEMALE = "Female";
	public static final String GENDER_UNKNOWN = "Unknown";

	private static final String TAG = "Analytics";
	private static String TAPSTREAM_ACCOUNT_NAME = "YOUR_TAPSTREAM_ACCOUNT_NAME";
	private static String TAPSTREAM_ACCOUNT_SECRET = "YOUR_TAPSTREAM_ACCOUNT_SECRET";
	
	public static void init(Context context) {
		Crashlytics.start(context);
	}
	
	public static void startSession(Context context) {

	}

	public static void endSession(Context context) {

	}

	public static void setUserId(String userId) {

	}

	public static void setGender(String gender) {

	}

	public static void setAge(int age) {

	}

	/**
	 * Nothing is sent to a service here: the id only reaches the debug log, and the overload below
	 * also logs the map's toString.
	 */
	public static void logEvent(String eventId) {
		Trace.d(TAG, "Log Event " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Trace.d(TAG, "Log Event " + eventId + ", " + parameters);
	}
	
	public static void startTimedEvent(String eventId) {
		Trace.d(TAG, "Start Timed Event " + eventId);

	}

	public static void startTimedEvent(String eventId, Map<String, String> parameters) {
		Trace.d(TAG, "Start Timed Event " + eventId + ", " + parameters);

	}

	public static void endTimedEvent(String eventId) {
		Trace.d(TAG, "End Timed Event " + eventId);
		
	}

	public static void logHandledException(Throwable exception) {
		Crashlytics.logException(exception);
	}
	
	/**
	 * Builds a fresh Tapstream configuration on every call, with Wi-Fi MAC, device id and Android
	 * id collection turned off and with named install and open events. It creates the Tapstream
	 * instance from that configuration, then fires one event carrying a single key/value pair.
	 * Tapstream.getInstance relies on the create call just before it.
	 */
	public static void logConversionEvent(Context context, String eventId, String key, String value) {
		Config config = new Config();
		config.setCollectWifiMac(false); // no getting wifi mac
		config.setCollectDeviceId(false); // no getting device id
		config.setCollectAndroidId(false); // no android id
		config.setInstallEventName("COUPLE_ANDROID_INSTALL");
		config.setOpenEventName("COUPLE_ANDROID_OPEN");
		Tapstream.create(context, TAPSTREAM_ACCOUNT_NAME, TAPSTREAM_ACCOUNT_SECRET, config);
		Event event = new Event(eventId, false);
		event.addPair(key, value);
		Tapstream.getInstance().fireEvent(event);
	}
	
}
