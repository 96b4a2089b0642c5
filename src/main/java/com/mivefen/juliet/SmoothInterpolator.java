package com.mivefen.juliet;

import android.view.animation.Interpolator;

/**
 * An interpolator where the rate of change is smooth (quintic ease-out).
 */
public class SmoothInterpolator implements Interpolator {

    /**
     * Maps 0 to 0 and 1 to 1, and 0.5 to 0.96875, so most of the motion happens early.
     */
    public float getInterpolation(float t) {
        return (float) (Math.pow(t - 1, 5) + 1);
    }
}
