// Stand-in for the GCM client library (not available here): with no GCM service, registering ends in SERVICE_NOT_AVAILABLE; an id arrives only in a REGISTRATION intent (e.g. from a test).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
	private static final String PREFS = "gcm_stand_in";

	/** The stand-in needs nothing from the device. */
	public static void checkDevice(Context context) {
	}

	/** The stand-in needs no manifest entries but the app's GCMIntentService. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", registrationId).commit();
	}

	public static void register(Context context, String... senderIds) {
		context.startService(new Intent(GCMBaseIntentService.REGISTRATION).setClassName(context, context.getPackageName() + ".GCMIntentService")
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
	}
}
