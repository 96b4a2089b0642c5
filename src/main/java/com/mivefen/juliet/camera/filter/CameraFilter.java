package com.mivefen.juliet.camera.filter;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * A photo filter: applyFilter writes the filtered original into a buffer of the same size.
 * getShortName is the tag stored with the photo, or null for none.
 */
public abstract class CameraFilter {

    public abstract String getName();

    public abstract String getShortName();

    public abstract void applyFilter(Bitmap originalBitmap, Bitmap bufferBitmap);

    public abstract void setSize(int width, int height);

    public boolean hasHelp() {
        return false;
    }

    public void showHelp(Activity activity) {
    }
}
