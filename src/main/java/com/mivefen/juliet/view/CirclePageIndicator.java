/*
 * Draws a row of outlined circles, one per adapter page, and a filled circle at currentPage plus
 * the fractional scroll offset, so it slides between rings while the user drags. setViewPager
 * makes this view the pager's listener and subscribes to adapter changes. Each page event updates
 * currentPage and pageOffset and redraws, then goes on to the optional listener. Other code must
 * listen through setOnPageChangeListener here, since the pager's single listener slot holds this
 * view.
 */
package com.mivefen.juliet.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One ring per page of a ViewPager, with a filled dot that follows the scroll to the current
 * page. It is the pager's page listener and forwards every event to its own listener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float pageOffset;

	/**
	 * A change in page count changes the measured width, so a new layout is requested as well as a
	 * redraw.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}
	};

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// 3dp; the dot size, the gaps and the step between centres all derive from this value.
		radius = 3 * density;
		fillPaint.setColor(0xFFFFFFFF);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(0x99FFFFFF);
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * The pager's adapter must be set first; later changes to its page count redraw the dots.
	 */
	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// Replaces any listener already set on the pager.
		pager.setOnPageChangeListener(this);
		PagerAdapter adapter = pager.getAdapter();
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		currentPage = pager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	/**
	 * Zero until a pager with an adapter is attached, which makes onDraw draw nothing.
	 */
	private int getCount() {
		return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For 3 pages at density 2 (r = 6 px) and no padding: 3 * 12 + 2 * 12 + 2 = 62 px wide.
		int count = getCount();
		// Dots are 2r wide with a gap of 2r between them.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * 2 * radius + 2);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float step = 4 * radius;
		// Centres the row. With width 62, 3 pages and step 24, left = (62 - 48) / 2 = 7, so the
		// ring centres sit at 7, 31 and 55.
		float left = (getWidth() - (count - 1) * step) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, y, radius, strokePaint);
		}
		// Drawn after the rings so it covers them; page 1 with offset 0.5 puts it at 1.5 steps,
		// midway between rings 1 and 2.
		canvas.drawCircle(left + (currentPage + pageOffset) * step, y, radius, fillPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag, position is the leftmost visible page and positionOffset is the fraction
		// scrolled toward the next one.
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		// Resets the offset so the dot snaps onto the selected ring even if no further scroll
		// event arrives.
		pageOffset = 0;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
