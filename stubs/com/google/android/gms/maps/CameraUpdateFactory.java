// Stand-in for Google Maps v2 CameraUpdateFactory (not available here).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private static final float MAX_ZOOM = 21;

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(latLng, map.getCameraPosition().zoom);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(latLng, zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(map.getCameraPosition().target, zoom);
			}
		};
	}

	public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				Projection projection = map.getProjection();
				Point center = projection.toScreenLocation(map.getCameraPosition().target);
				return new CameraPosition(projection.fromScreenLocation(new Point(Math.round(center.x + xPixel), Math.round(center.y + yPixel))), map.getCameraPosition().zoom);
			}
		};
	}

	/** Centres the bounds at the highest zoom that shows them inside the padding. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				Projection world = new Projection(new CameraPosition(new LatLng(0, 0), 0), 0, 0, map.density());
				double west = world.x(bounds.southwest.longitude), east = world.x(bounds.northeast.longitude);
				double north = world.y(bounds.northeast.latitude), south = world.y(bounds.southwest.latitude);
				// A map not yet laid out counts as 1 pixel wide and high here, so the zoom comes
				// out 0; the Maps library instead throws IllegalStateException when the map size
				// is 0.
				double scale = Math.min(Math.max(1, map.width() - 2 * padding) / Math.max(1e-9, east - west), Math.max(1, map.height() - 2 * padding) / Math.max(1e-9, south - north));
				float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
				return new CameraPosition(world.at((west + east) / 2, (north + south) / 2), zoom);
			}
		};
	}
}
