// Stand-in for the Google Maps v1 add-on's Projection (not available here): Web Mercator with 256 px tiles, centred on the map centre.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts E6 points to pixels by Web Mercator, 256·2^zoom pixels wide, around the view centre;
 * fromPixels is package-private here, unlike the add-on's public one.
 */
public class Projection {
	private final double worldSize, centerX, centerY;
	private final int width, height;

	Projection(GeoPoint center, int zoom, int width, int height) {
		this.worldSize = 256 * Math.pow(2, zoom);
		this.width = width;
		this.height = height;
		this.centerX = x(center.getLongitudeE6());
		this.centerY = y(center.getLatitudeE6());
	}

	private double x(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180) / 360 * worldSize;
	}

	private double y(int latitudeE6) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitudeE6 / 1E6))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	GeoPoint fromPixels(int px, int py) {
		double x = centerX + px - width / 2.0, y = centerY + py - height / 2.0;
		return new GeoPoint((int) (Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))) * 1E6), (int) ((x / worldSize * 360 - 180) * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.set((int) Math.round(x(in.getLongitudeE6()) - centerX + width / 2.0), (int) Math.round(y(in.getLatitudeE6()) - centerY + height / 2.0));
		return out;
	}
}
