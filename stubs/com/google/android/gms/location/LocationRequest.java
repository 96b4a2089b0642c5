// Stand-in for Google Play services' LocationRequest (not available here): LocationClient here passes on each location as it is set, so the rate settings have no effect.
package com.google.android.gms.location;

public final class LocationRequest {
	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
