/*
 * Animates a vertical scroll with the Scroller's calculations and hands each frame's Y position to
 * subclasses through setOffset. startScroll clamps the target to the range from minimum to
 * maximum. If no frame loop is running, it posts the runnable, which reposts itself every
 * RUNNABLE_INTERVAL ms until the scroll finishes, then clears scheduled and calls finishScrolling.
 * scrollTo and scrollY derive each duration from the distance through computeTimeNeeded, scaled by
 * fullDuration.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Interpolator;

import org.holoeverywhere.widget.Scroller;

public abstract class CustomScroller extends Scroller {
	
	/**
	 * Milliseconds for a 1000-unit scroll, because distances are divided by 1000 and a fraction of
	 * 1.0 maps to 1.0.
	 */
	private int fullDuration = 800;
	int RUNNABLE_INTERVAL = 16;
	int lastY = 0;
	int minimum = 0;
	int maximum = Integer.MAX_VALUE;
	/**
	 * Keeps a second frame loop from being posted while one is already running.
	 */
	boolean scheduled = false;
	
	Handler handler = new Handler();
    
	Runnable runnable = new Runnable() {
    	
        @Override
        public void run() {
            computeScrollOffset();
            if (!isFinished()) {
                handler.postDelayed(this, RUNNABLE_INTERVAL);
            }
            
            // Once the scroll is finished the exact final Y is used, so the last frame lands on
            // the target.
            int currentY = isFinished() ? getFinalY() : getCurrY();
            
            setOffset(currentY);
            lastY = currentY;
            
        	if (isFinished()) {
        		scheduled = false;
		    	finishScrolling();
        	}
        }
    };
    
	public CustomScroller(Context context) {
		this(context, new SmoothInterpolator());
	}
	
	public CustomScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}
	
	
	public void setFullDuration(int duration) {
		fullDuration = duration;
	}
	
	/**
	 * Fraction of the full duration needed to scroll the given fraction of distance.
	 * 
	 * 1-(-1*((-1*((1-patdist)-1))^.2)+1) => patdist^.2
	 * 
	 * maximum patdist: 1.0 -> 1.0
	 */
	private float computeTimeNeeded(float patdist) {
		float neg_dist = -1.0f*patdist;
	  	float neg_dist_plus_one = neg_dist + 1.0f;
	  	// Worked number: a 31.25-unit scroll gives patdist 0.03125, and 0.03125^0.2 is 0.5, so it
	  	// takes half of fullDuration. A 2000-unit scroll gives about 1.149 times fullDuration.
	  	double neg_dist_plus_one_to_second_power = Math.pow(-1.0f * (neg_dist_plus_one - 1.0f), 0.2);
	  	double neg_dist_plus_one_to_second_power_times_neg_one = -1.0f * neg_dist_plus_one_to_second_power;
	  	double neg_dist_plus_one_to_second_power_times_neg_one_plus_one = neg_dist_plus_one_to_second_power_times_neg_one + 1.0f;
	  	double time_that_would_cover_pat_dist = 1 - neg_dist_plus_one_to_second_power_times_neg_one_plus_one;
	  	return (float) time_that_would_cover_pat_dist;
	}
	
	/**
	 * Moves the resting position without animating and without calling setOffset.
	 */
	public void setStart(int y) {
		lastY = y;
		setFinalY(y);
	}
	
	public void setMinimum(int min) {
		minimum = min;
	}
	
	public void setMaximum(int max) {
		int oldMax = this.maximum;
		this.maximum = max;
		// A scroll resting at the old maximum follows the new one. For example, resting at 500
		// when the maximum changes from 500 to 800 moves the offset to 800.
		if (getFinalY() == oldMax) {
			setOffset(max);
			setFinalY(max);
		}
	}
	
	public abstract void startScrolling();
	
	public abstract void finishScrolling();
	
	public abstract void setOffset(int y);
	
	public void scrollY(int y) {
		// y is a relative distance here; unlike scrollTo, this path does not call startScrolling.
		float distanceLeft = Math.abs(y) / 1000.0f;
		int duration = Math.round(computeTimeNeeded(distanceLeft) * fullDuration);
		startScroll(getFinalX(), getFinalY(), getFinalX(), y, duration);
	}
	
	public void scrollTo(int y, boolean immediate) {
		if (!immediate) {
			// The distance is measured from the final Y, which is the target of any running
			// scroll, not the current on-screen position.
			float distanceLeft = Math.abs(y - getFinalY()) / 1000.0f;
			int duration = Math.round(computeTimeNeeded(distanceLeft) * fullDuration);
			startScrolling();
			startScroll(getFinalX(), getFinalY(), getFinalX(), y - getFinalY(), duration);
		} else {
			// Sets the position instantly, with no startScrolling or finishScrolling callbacks.
			setFinalY(y);
			setOffset(y);
		}
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Example: startY 100, dy 500 and maximum 400 give dy 300. The minimum check runs second,
		// so it wins if minimum exceeds maximum.
		if (startY + dy > maximum)
			dy = maximum - startY;
		if (startY + dy < minimum)
			dy = minimum - startY;
		super.startScroll(startX, startY, dx, dy, duration);
		if (!scheduled) {
			scheduled = true;
			// A 1 ms delay starts the first frame almost at once.
			handler.postDelayed(runnable, 1);
		}
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Scrolls without an explicit duration default to 250 ms.
		startScroll(startX, startY, dx, dy, 250);
	}
}
