// Stand-in for the Amplitude 1.x analytics SDK (not available here): no-op, nothing is sent.
package com.amplitude.api;

import org.json.JSONObject;

import android.content.Context;

public final class Amplitude {
	public static void initialize(Context context, String apiKey) {
	}

	public static void startSession() {
	}

	public static void endSession() {
	}

	public static void setUserId(String userId) {
	}

	public static void setGlobalUserProperties(JSONObject properties) {
	}

	public static void logEvent(String eventType) {
	}

	public static void logEvent(String eventType, JSONObject eventProperties) {
	}
}
