/*
 * Centres a fixed-size progress drawable and sets its level from the clock on every draw, then
 * invalidates itself so drawing repeats. Alpha, colour filter and opacity pass straight through to
 * the inner drawable.
 */
package com.mivefen.juliet;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Draws a fixed-size progress drawable centred on its bounds. Its level is driven by the clock, so
 * it animates without a separate animator.
 */
public class ProgressDrawable extends Drawable {
    private static final int MAX_LEVEL = 10000;
    /**
     * A period of 4500 ms, matching the modulus used in draw.
     */
    private static final int ANIM_PERIOD = 1500*3;

    private int size;

    private Drawable progressDrawable;

    public ProgressDrawable(Resources resources, int size) {
        this.progressDrawable = resources.getDrawable(R.drawable.progress_medium_holo);
        // Size is given in dp; 32 at density 2.0 gives a 64 px square.
        this.size = (int) (size * resources.getDisplayMetrics().density);
        this.progressDrawable.setBounds(0, 0, this.size, this.size);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        // Centres the square in the bounds: bounds 100 px wide with a size of 64 give an offset of
        // 18 px.
        canvas.translate(getBounds().left + (getBounds().width() - size) / 2,
                getBounds().top + (getBounds().height() - size) / 2);

        // t runs from 1/4500 up to 1 over each 4.5 s cycle; at 2250 ms into a cycle, t is
        // 2251/4500 and the level is 5002.
        float t = ((float) (System.currentTimeMillis() % 4500 + 1)) / ANIM_PERIOD;
        int level = (int) (MAX_LEVEL * t);

        progressDrawable.setLevel(level);

        progressDrawable.draw(canvas);

        canvas.restore();

        // Requests another draw, so the animation keeps running as long as the drawable is drawn.
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
         return this.progressDrawable.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        this.progressDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.progressDrawable.setColorFilter(cf);
    }

}
