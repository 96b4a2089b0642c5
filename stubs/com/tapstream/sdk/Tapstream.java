// Stand-in for the Tapstream SDK (not available here): no-op analytics, nothing is sent.
package com.tapstream.sdk;

import android.content.Context;

public class Tapstream {
	private static final Tapstream INSTANCE = new Tapstream();

	public static void create(Context context, String accountName, String developerSecret, Config config) {
	}

	public static Tapstream getInstance() {
		return INSTANCE;
	}

	public void fireEvent(Event event) {
	}
}
