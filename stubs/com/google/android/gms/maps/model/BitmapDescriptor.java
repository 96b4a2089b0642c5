// Stand-in for Google Maps v2 BitmapDescriptor (not available here): a marker picture, made when first drawn.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resId;
	private final float hue;

	BitmapDescriptor(Bitmap bitmap, int resId, float hue) {
		this.bitmap = bitmap;
		this.resId = resId;
		this.hue = hue;
	}

	/** The picture; a default marker is drawn as a round pin of its hue. */
	public Bitmap getBitmap(Resources res) {
		if (bitmap == null && resId != 0) {
			bitmap = BitmapFactory.decodeResource(res, resId);
		}
		if (bitmap == null) {
			int size = (int) (24 * res.getDisplayMetrics().density);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
			new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		}
		return bitmap;
	}
}
