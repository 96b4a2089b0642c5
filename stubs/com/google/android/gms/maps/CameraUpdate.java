// Stand-in for Google Maps v2 CameraUpdate (not available here): a camera move, worked out against the map when applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	CameraUpdate() {
	}

	abstract CameraPosition apply(GoogleMap map);
}
