// Stand-in for Picasso's Callback (modified API: the ImageView is passed back).
package com.squareup.picasso;

import android.widget.ImageView;

public interface Callback {
	void onSuccess(ImageView imageView);

	void onError(ImageView imageView);
}
