/*
 * Turns a bitmap into a tinted edge drawing. Each pixel is reduced to a luminance value, and a
 * Sobel 3x3 gradient is taken over those values. The inverted, clamped gradient strength then
 * indexes a 256-colour palette that the constructor builds once.
 */
package com.mivefen.juliet.camera.filter;

import android.graphics.Bitmap;

public class SketchFilter extends CameraFilter {
    
    private int[] grayMatrix;
    
    public SketchFilter() {
    	// The palette runs from (38,30,63) at index 0 to (228,210,153) at index 255, and every
    	// entry is opaque; index 255 gives 190+38, 180+30 and 90+63.
    	grayMatrix = new int[256];
        int r, g, b;
        
        for(int i = 0; i <= 255; i++) {
            r = (int)(((float)i/255.0f) * 190.0f) + 38;
            g = (int)(((float)i/255.0f) * 180.0f) + 30;
            b = (int)(((float)i/255.0f) * 90.0f) + 63;
        	grayMatrix[i] = 0xff000000 | (r & 0x000000ff) << 16 | (g & 0x000000ff) << 8 | (b & 0x000000ff);
        }
    }

    @Override
    public String getName() {
        return "Sketch";
    }

    @Override
    public String getShortName() {
        return "SK";
    }
    
	@Override
	public void applyFilter(Bitmap originalBitmap, Bitmap bufferBitmap) {
		final int width = originalBitmap.getWidth();
		final int height = originalBitmap.getHeight();
		final int size = width * height;
		final int[] pixels = new int[size];
		final int[] npixels = new int[size];
		originalBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		
		for(int i = 0; i < size; i++) {
		    // Luminance overwrites each pixel in place, so the gradient pass below reads plain
		    // 0–255 values rather than packed ARGB.
		    pixels[i] = luminance((pixels[i] >> 16) & 0xff, (pixels[i]>>8) & 0xff, pixels[i] & 0xff);
		}
		
		int gx, gy;
		for(int i = 0; i < size; i += width) {
		    for(int j = 0; j < width; j++) {
		        // The first and last rows and columns lack a full 3x3 neighbourhood, so they get
		        // 0, a colour with no alpha bits set.
		        if(i == 0 || i == (size - width) || j == 0 || j == (width - 1)) {
		            npixels[i + j] = 0;
		        } else {
                    gx = -pixels[(i - width) + (j - 1)] + pixels[(i - width) + (j + 1)] - 2 * pixels[i + (j - 1)] + 2 * pixels[i + (j + 1)] - pixels[(i + width) + (j - 1)] + pixels[(i + width) + (j + 1)];
                    gy = pixels[(i - width) + (j - 1)] + 2 * pixels[(i - width) + j] + pixels[(i - width) + (j + 1)] - pixels[(i + width) + (j - 1)] - 2 * pixels[(i + width) + j] - pixels[(i + width) + (j + 1)];
                    // A flat area gives a sum of 0, which truncate turns into index 255, the
                    // lightest colour. A sum of 300 clamps to 255 and maps to index 0, the darkest
                    // colour.
                    npixels[i + j] = grayMatrix[truncate(Math.abs(gx) + Math.abs(gy))];
		        }
		    }
		}

		bufferBitmap.setPixels(npixels, 0, width, 0, 0, width, height);
	}
	
	private int truncate(int a) {
	    if(a < 0) {
	        a = 0;
	    } else if(a > 255) {
	        a = 255;
	    }
	    
	    return 255 - a;
	}

	@Override
	public void setSize(int width, int height) {
	}
	
	private int luminance(int r, int g, int b) {
		return (int)(0.299 * r + 0.58 * g + 0.11 * b);
	}

}
