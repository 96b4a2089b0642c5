// Stand-in for Picasso's Transformation: changes a loaded bitmap; key() names it in the cache key.
package com.squareup.picasso;

import android.graphics.Bitmap;

public interface Transformation {
	Bitmap transform(Bitmap source);

	String key();
}
