// Stand-in for the Flurry analytics SDK (not available here): no-op, nothing is sent.
package com.flurry.android;

import java.util.Map;

import android.content.Context;

public final class FlurryAgent {
	public static void setLogEnabled(boolean enabled) {
	}

	public static void setReportLocation(boolean report) {
	}

	public static void setUseHttps(boolean useHttps) {
	}

	/**
	 * Both arguments are ignored here; Flurry itself opens a session under the API key.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setUserId(String userId) {
	}

	public static void setGender(byte gender) {
	}

	public static void setAge(int age) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, boolean timed) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
	}

	public static void endTimedEvent(String eventId) {
	}
}
