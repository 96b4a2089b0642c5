// Stand-in for Google Maps v2 Projection (not available here): Web Mercator with 256 dp tiles, centred on the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final double worldSize, centerX, centerY;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.worldSize = 256 * density * Math.pow(2, camera.zoom);
		this.width = width;
		this.height = height;
		this.centerX = x(camera.target.longitude);
		this.centerY = y(camera.target.latitude);
	}

	double x(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	double y(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	LatLng at(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))), x / worldSize * 360 - 180);
	}

	/**
	 * Tilt and bearing play no part here, as this CameraPosition has none; the real projection
	 * accounts for both.
	 */
	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(x(location.longitude) - centerX + width / 2.0), (int) Math.round(y(location.latitude) - centerY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		return at(centerX + point.x - width / 2.0, centerY + point.y - height / 2.0);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
	}
}
