// Stand-in for the Google Maps v1 add-on's Overlay (not available here): a layer the MapView draws over its ground.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
