// Stand-in for Google Play services' LocationClient (not available here): the location is what a test gives setLastLocation, or null.
package com.google.android.gms.location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class LocationClient {
	private static Location lastLocation;
	private static final List<LocationListener> LISTENERS = new CopyOnWriteArrayList<LocationListener>();
	private final ConnectionCallbacks callbacks;
	private final List<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
	private boolean connected;

	/**
	 * The failure listener is dropped, so onConnectionFailed is never called, unlike the real
	 * client.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
	}

	/** For tests: sets the device location and passes it to every listener asking for updates. */
	public static void setLastLocation(Location location) {
		lastLocation = location;
		if (location != null) {
			for (LocationListener listener : LISTENERS) {
				post(listener, location);
			}
		}
	}

	private static void post(final LocationListener listener, final Location location) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (LISTENERS.contains(listener)) {
					listener.onLocationChanged(location);
				}
			}
		});
	}

	public void connect() {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (connected) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		LISTENERS.removeAll(listeners);
		listeners.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Always false here, while the real client reports true until onConnected arrives.
	 */
	public boolean isConnecting() {
		return false;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		listeners.add(listener);
		LISTENERS.add(listener);
		if (lastLocation != null) {
			post(listener, lastLocation);
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		listeners.remove(listener);
		LISTENERS.remove(listener);
	}
}
