/*
 * Gives a bitmap a warm monochrome tint. Each pixel's luminance is raised by a fixed depth of 32
 * in red and green, capped at 255, while blue is set to 0 and the source alpha is kept.
 */
package com.mivefen.juliet.camera.filter;

import android.graphics.Bitmap;

public class ToningFilter extends CameraFilter {
    
    private int depth;
    
    public ToningFilter() {
        depth = 32;
    }

    @Override
    public String getName() {
        return "Toning";
    }

    @Override
    public String getShortName() {
        return "TN";
    }

    @Override
    public void applyFilter(Bitmap originalBitmap, Bitmap bufferBitmap) {
        final int width = originalBitmap.getWidth();
        final int height = originalBitmap.getHeight();
        final int size = width * height;
        final int[] pixels = new int[size];
        originalBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        
        int r, g, b;
        for(int i = 0; i < size; i++) {
            // For example, luminance 100 becomes (132,132,0), and luminance 240 becomes
            // (255,255,0) after capping.
            int t = luminance((pixels[i] >> 16) & 0xff, (pixels[i] >> 8) & 0xff, pixels[i] & 0xff);
            r = t;
            g = t;
            b = t;
            r += 1 * depth;
            if(r > 255) {
                 r = 255;
            }
            g += 1 * depth;
            if(g > 255) {
                 g = 255;
            }
            b = 0;
            if(b > 255) {
                 b = 255;
            }
            // The alpha bits come from the original pixel, and the same array is reused as the
            // output that setPixels writes.
            pixels[i] = (pixels[i] & 0xff000000) | (r & 0x000000ff) << 16 | (g & 0x000000ff) << 8 | (b & 0x000000ff);
        }

        bufferBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Override
    public void setSize(int width, int height) {
    }
    
    private int luminance(int r, int g, int b) {
		return (int)(0.299 * r + 0.58 * g + 0.11 * b);
	}

}
