// Stand-in for Google Maps v2 Marker (not available here): one marker of the stand-in map's list.
package com.google.android.gms.maps.model;

import java.util.List;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class Marker {
	private final List<Marker> markers;
	private final MarkerOptions options;
	private LatLng position;
	private boolean visible = true, infoWindowShown;

	/** Made by the stand-in map, which passes its marker list. */
	public Marker(MarkerOptions options, List<Marker> markers) {
		this.options = options;
		this.markers = markers;
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public Bitmap getIcon(Resources res) {
		return options.icon.getBitmap(res);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		infoWindowShown &= visible;
	}

	public void remove() {
		markers.remove(this);
		infoWindowShown = false;
	}

	/** A map shows one info window at a time. */
	public void showInfoWindow() {
		for (Marker m : markers) {
			m.infoWindowShown = false;
		}
		infoWindowShown = visible && markers.contains(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
