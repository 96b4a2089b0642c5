/*
 * Draws the drawable through a matrix made of two parts. The base matrix fits the image's
 * intrinsic size into the view, centred, and is rebuilt when the drawable or the frame changes.
 * The zoom matrix collects pinch, double-tap and drag changes on top of it. Every change ends in
 * updateMatrix, which multiplies base then zoom into drawMatrix, maps the image bounds into
 * displayRect and adds a correcting shift to the zoom matrix before installing drawMatrix.
 * canScrollHorizontally reads the same displayRect to tell a parent pager whether the image can
 * still move sideways.
 */
package com.mivefen.juliet.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that fits its image, zooms by pinch (1x to 4x) or double tap, and pans while
 * zoomed. A single tap goes to the OnViewTapListener. While the image can still pan sideways it
 * reports that it can scroll, so an enclosing ViewPager leaves the drag to it.
 */
public class ZoomImageView extends ImageView {
	/**
	 * Upper bound for the zoom matrix's x scale, relative to the fitted size, so 4 means four
	 * times the fit.
	 */
	private static final float MAX_SCALE = 4f;
	/**
	 * Scale that a double tap applies when the image is not zoomed.
	 */
	private static final float DOUBLE_TAP_SCALE = 2.5f;

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	/** Fits the image to the view. */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and pan on top of the fit. */
	private final Matrix zoomMatrix = new Matrix();
	/**
	 * Scratch matrix holding base followed by zoom, rebuilt by each getDisplayRect call.
	 */
	private final Matrix drawMatrix = new Matrix();
	/**
	 * The image bounds in view coordinates as last mapped through drawMatrix; callers refresh it
	 * before they read it.
	 */
	private final RectF displayRect = new RectF();
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private OnViewTapListener onViewTapListener;

	public ZoomImageView(Context context) {
		super(context);
		// ImageView applies setImageMatrix only in MATRIX mode, so without this the matrices below
		// would have no effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps the step so the resulting scale stays between 1 and MAX_SCALE: at scale
				// 3.5 a detector factor of 1.5 becomes min(4/3.5, 1.5) ≈ 1.143, giving 4; at scale
				// 1 a factor of 0.8 becomes max(1, 0.8) = 1.
				float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
				// Scaling about the focus point keeps the spot under the fingers in place;
				// updateMatrix then pulls any exposed edge back.
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				updateMatrix();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onViewTapListener != null) {
					onViewTapListener.onViewTap(ZoomImageView.this, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The 1.01 margin lets tiny float drift above 1 still count as unzoomed; any real
				// zoom returns to the plain fit, otherwise it zooms in around the tap.
				if (getScale() > 1.01f) {
					zoomMatrix.reset();
				} else {
					zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				updateMatrix();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances are previous minus current position, so negating them moves the
				// image with the finger; an overshoot past an edge is undone in updateMatrix.
				zoomMatrix.postTranslate(-distanceX, -distanceY);
				updateMatrix();
				return true;
			}
		});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		onViewTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Null while the superclass constructor runs.
		if (zoomMatrix != null) {
			// A new image drops the earlier zoom and pan before it is fitted.
			zoomMatrix.reset();
			updateBaseMatrix();
		}
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// Refits on every frame set, even when the size is unchanged.
		updateBaseMatrix();
		return changed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// Refreshes displayRect; with no drawable the rect is empty, so both tests below are false
		// and the pager gets the drag.
		getDisplayRect();
		// The one-pixel margin keeps rounding at a fitted edge from counting as scrollable.
		return direction > 0 ? displayRect.right > getWidth() + 1 : displayRect.left < -1;
	}

	private float getScale() {
		zoomMatrix.getValues(values);
		// The zoom matrix is only ever reset, scaled uniformly or translated, so its x scale is
		// the zoom factor.
		return values[Matrix.MSCALE_X];
	}

	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		// No drawable, no width yet, or no intrinsic size (a colour drawable reports -1) leaves
		// the base as identity.
		if (d == null || getWidth() <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			baseMatrix.reset();
		} else {
			// CENTER scales uniformly so the whole image fits, then centres it: a 2000×1000 image
			// in a 1000×1000 view scales by 0.5 to 1000×500, with 250 px above and below.
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		updateMatrix();
	}

	/**
	 * Returns false when there is no drawable, so updateMatrix skips the edge correction.
	 */
	private boolean getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			displayRect.setEmpty();
			return false;
		}
		// Base comes first and zoom is post-concatenated, so zoom operations work in view
		// coordinates, which the gesture focus points and tap points use.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.mapRect(displayRect);
		return true;
	}

	/**
	 * Centres an image smaller than the view and keeps a larger one from leaving a gap at an edge.
	 */
	private void updateMatrix() {
		if (getDisplayRect()) {
			float dx = 0, dy = 0;
			int w = getWidth(), h = getHeight();
			// An image narrower than the view is centred: with width 1000 and a 600-wide rect at
			// left 100, dx = 400/2 − 100 = 100, moving it to left 200.
			if (displayRect.width() <= w) {
				dx = (w - displayRect.width()) / 2 - displayRect.left;
			} else if (displayRect.left > 0) {
				dx = -displayRect.left;
			} else if (displayRect.right < w) {
				dx = w - displayRect.right;
			}
			if (displayRect.height() <= h) {
				dy = (h - displayRect.height()) / 2 - displayRect.top;
			} else if (displayRect.top > 0) {
				dy = -displayRect.top;
			} else if (displayRect.bottom < h) {
				dy = h - displayRect.bottom;
			}
			// The correction goes into the zoom matrix so the next gesture starts from the
			// corrected position; the rect and drawMatrix are then remapped to match it.
			zoomMatrix.postTranslate(dx, dy);
			getDisplayRect();
		}
		setImageMatrix(drawMatrix);
	}
}
