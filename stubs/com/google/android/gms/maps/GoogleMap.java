// Stand-in for Google Maps v2 GoogleMap (not available here): an in-memory map that keeps the camera and markers and draws the markers and info window on a plain ground, without tiles.
package com.google.android.gms.maps;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	private final MapView view;
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private final Rect infoWindow = new Rect();

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	GoogleMap(MapView view) {
		this.view = view;
	}

	/**
	 * Options without a position are accepted here, whereas the Maps library rejects a marker that
	 * has no position.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		view.postInvalidate();
		return marker;
	}

	public void clear() {
		for (Marker m : markers) {
			m.remove();
		}
		view.postInvalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), density());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(this);
		view.postInvalidate();
		if (onCameraChangeListener != null) {
			final CameraPosition position = camera;
			post(new Runnable() {
				public void run() {
					onCameraChangeListener.onCameraChange(position);
				}
			});
		}
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/** The camera moves at once; the callback hears onFinish afterwards. */
	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			post(new Runnable() {
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	/** This map has no indoor plans. */
	public void setIndoorEnabled(boolean enabled) {
	}

	/** This map has no own-location layer: LocationClient is how the app learns the place. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		post(new Runnable() {
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
				draw(new Canvas(bitmap));
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	int width() {
		return view.getWidth();
	}

	int height() {
		return view.getHeight();
	}

	void draw(Canvas canvas) {
		canvas.drawColor(0xFFE9E5DC);
		Projection projection = getProjection();
		Resources res = view.getResources();
		infoWindow.setEmpty();
		for (Marker m : markers) {
			if (m.isVisible()) {
				Bitmap icon = m.getIcon(res);
				Point p = projection.toScreenLocation(m.getPosition());
				// A marker is drawn only if its whole icon lies inside the view; the real map
				// draws markers cut off at the edge.
				if (new Rect(0, 0, canvas.getWidth(), canvas.getHeight()).contains(p.x - icon.getWidth() / 2, p.y - icon.getHeight(), p.x + icon.getWidth() / 2, p.y)) {
					canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
				}
			}
		}
		for (Marker m : markers) {
			if (m.isInfoWindowShown()) {
				drawInfoWindow(canvas, m, projection.toScreenLocation(m.getPosition()), m.getIcon(res).getHeight());
			}
		}
	}

	private void drawInfoWindow(Canvas canvas, Marker marker, Point p, int iconHeight) {
		View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (window == null && infoWindowAdapter != null) {
			// These contents are drawn as they are, with no frame around them; the real map places
			// getInfoContents inside its default window frame.
			window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			if (marker.getTitle() == null) {
				return;
			}
			TextView text = new TextView(view.getContext());
			text.setText(TextUtils.isEmpty(marker.getSnippet()) ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			text.setTextColor(Color.BLACK);
			text.setBackgroundColor(Color.WHITE);
			text.setPadding(12, 8, 12, 8);
			window = text;
		}
		// The view is measured and drawn again on every frame, so later changes to it show; the
		// real map renders it once as an image and needs showInfoWindow again to refresh.
		window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int w = window.getMeasuredWidth(), h = window.getMeasuredHeight();
		window.layout(0, 0, w, h);
		infoWindow.set(p.x - w / 2, p.y - iconHeight - h, p.x - w / 2 + w, p.y - iconHeight);
		canvas.save();
		canvas.translate(infoWindow.left, infoWindow.top);
		window.draw(canvas);
		canvas.restore();
	}

	/** A tap on the shown info window, else on the top marker under it (which shows its window unless the listener consumes it), else on the ground. */
	void tap(int x, int y) {
		for (Marker m : markers) {
			if (m.isInfoWindowShown() && infoWindow.contains(x, y)) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(m);
				}
				return;
			}
		}
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker m = markers.get(i);
			Bitmap icon = m.getIcon(view.getResources());
			Point p = projection.toScreenLocation(m.getPosition());
			if (m.isVisible() && new Rect(p.x - icon.getWidth() / 2, p.y - icon.getHeight(), p.x + icon.getWidth() / 2, p.y).contains(x, y)) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(m)) {
					m.showInfoWindow();
					animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
				}
				view.invalidate();
				return;
			}
		}
		for (Marker m : markers) {
			m.hideInfoWindow();
		}
		view.invalidate();
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
