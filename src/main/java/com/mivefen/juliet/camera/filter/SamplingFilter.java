/*
 * Base for filters that recolor pixels channel by channel through lookup tables supplied by
 * subclasses via getMap; applyFilter remaps one row at a time, reusing a single width-sized array.
 */
package com.mivefen.juliet.camera.filter;

import android.graphics.Bitmap;

public abstract class SamplingFilter extends CameraFilter {

    /**
     * Tables are indexed [0] blue, [1] green, [2] red, each read at indices 0 to 255.
     */
    public abstract int[][] getMap();

    @Override
    public void applyFilter(Bitmap originalBitmap, Bitmap bufferBitmap) {
        int[][] map = getMap();
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        int[] lines = new int[width];

        // Remap each row's color channels through the lookup tables, keeping alpha
        for (int i = 0; i < height; i++) {
            originalBitmap.getPixels(lines, 0, width, 0, i, width, 1);

            for (int c = 0, z = lines.length; c < z; c++) {
                int pixel = lines[c];
                // For pixel 0x80102030, alpha 0x80 is kept and red 0x10 becomes map[2][16].
                lines[c] = ((~0xFFFFFF & pixel)
                        | (map[2][(pixel >> 16) & 0xFF] << 16)
                        | (map[1][(pixel >> 8) & 0xFF] << 8)
                        | (map[0][(pixel) & 0xFF]));
            }

            bufferBitmap.setPixels(lines, 0, width, 0, i, width, 1);
        }
    }

    @Override
    public void setSize(int width, int height) {

    }
}
