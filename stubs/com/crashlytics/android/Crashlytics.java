// Stand-in for the Crashlytics crash reporter (not available here): no-op, nothing is sent.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {
	public static void start(Context context) {
	}

	public static void logException(Throwable throwable) {
	}
}
