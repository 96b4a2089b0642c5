// Stand-in for Google Maps v2 MarkerOptions (not available here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title, snippet;
	BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		// Null gives back the default pin that Marker.getIcon draws.
		this.icon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
		return this;
	}
}
