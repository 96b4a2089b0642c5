// Stand-in for the Google Maps v1 add-on's MyLocationOverlay (not available here): follows the platform LocationManager and draws the latest fix.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Listens to every enabled LocationManager provider on the main looper and draws the latest
 * location as a plain blue dot, without the accuracy circle the add-on draws around it.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	public synchronized boolean enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
		return !providers.isEmpty();
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** Runs the task on a new thread once a fix is known (at once if it already is). */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			new Thread(runnable).start();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public synchronized GeoPoint getMyLocation() {
		return lastFix == null ? null : new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	protected boolean dispatchTap() {
		return false;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable runnable : firstFixRunnables) {
			new Thread(runnable).start();
		}
		firstFixRunnables.clear();
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix;
		synchronized (this) {
			fix = lastFix;
		}
		if (fix != null) {
			drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}
