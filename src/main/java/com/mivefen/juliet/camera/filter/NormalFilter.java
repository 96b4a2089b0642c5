/*
 * Camera filter that leaves the image unchanged: it copies the original bitmap's pixels straight
 * into the buffer bitmap and keeps no size-dependent state.
 */
package com.mivefen.juliet.camera.filter;

import android.graphics.Bitmap;

public class NormalFilter extends CameraFilter {
    @Override
    public String getName() {
        return "Normal";
    }

    @Override
    public String getShortName() {
        // No short name is given for this filter, so callers receive null.
        return null;
    }

    @Override
    public void applyFilter(Bitmap originalBitmap, Bitmap bufferBitmap) {
        // The whole image is read into one row-major array with stride equal to the width, then
        // written to the buffer in one call.
        int[] pixels = new int[originalBitmap.getHeight() * originalBitmap.getWidth()];
        originalBitmap.getPixels(pixels, 0, originalBitmap.getWidth(), 0, 0,
                originalBitmap.getWidth(), originalBitmap.getHeight());
        bufferBitmap.setPixels(pixels, 0, bufferBitmap.getWidth(), 0, 0,
                bufferBitmap.getWidth(), bufferBitmap.getHeight());
    }

    @Override
    public void setSize(int width, int height) {
    }
}
