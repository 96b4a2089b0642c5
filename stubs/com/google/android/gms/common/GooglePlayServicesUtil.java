// Stand-in for Google Play services' availability check (not available here): the stand-ins in stubs/ are present unless the system property juliet.gms.missing is true.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return Boolean.getBoolean("juliet.gms.missing") ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
	}

	/** The stand-in has no way to resolve an error, so there is no dialog to offer. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
