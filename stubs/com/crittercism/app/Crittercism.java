// Stand-in for the Crittercism crash reporter (not available here): no-op, nothing is sent.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {
	public static void init(Context context, String appId) {
	}
}
