// Stand-in for Picasso's RequestCreator (modified API): collects the options of one load and runs it.
package com.squareup.picasso;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Gathers one load's options, answers from the shared memory cache or decodes on the pool, then
 * sets the target on the main thread unless a newer request for it has taken over.
 */
public class RequestCreator {
	private final Picasso picasso;
	private final Uri uri;
	private final int resId;
	private int width, height, placeholderId, errorId;
	/** resize's third flag: the size is a bound, the picture keeps its aspect and is never enlarged. */
	private boolean onlyScaleDown, centerCrop, centerInside, fit, skipMemoryCache;
	private Drawable errorDrawable;
	private final List<Transformation> transformations = new ArrayList<Transformation>();

	RequestCreator(Picasso picasso, Uri uri, int resId) {
		this.picasso = picasso;
		this.uri = uri;
		this.resId = resId;
	}

	public RequestCreator resize(int width, int height, boolean onlyScaleDown) {
		this.width = width;
		this.height = height;
		this.onlyScaleDown = onlyScaleDown;
		return this;
	}

	/**
	 * Without resize this changes nothing here, whereas Picasso throws IllegalStateException for
	 * centerCrop with no target size.
	 */
	public RequestCreator centerCrop() {
		centerCrop = true;
		return this;
	}

	public RequestCreator centerInside() {
		centerInside = true;
		return this;
	}

	public RequestCreator fit() {
		fit = true;
		return this;
	}

	/** Pictures are shown without a fade here, so there is nothing to turn off. */
	public RequestCreator noFade() {
		return this;
	}

	public RequestCreator skipMemoryCache() {
		skipMemoryCache = true;
		return this;
	}

	public RequestCreator placeholder(int resId) {
		placeholderId = resId;
		return this;
	}

	public RequestCreator error(int resId) {
		errorId = resId;
		return this;
	}

	public RequestCreator error(Drawable drawable) {
		errorDrawable = drawable;
		return this;
	}

	public RequestCreator transform(Transformation transformation) {
		transformations.add(transformation);
		return this;
	}

	/** Like Picasso's get(), the result is not put in the memory cache: callers may recycle it. */
	public Bitmap get() throws IOException {
		// Picasso's get() throws IllegalStateException on the main thread; here it loads on
		// whatever thread calls it.
		return load(key(), false);
	}

	public void fetch() {
		start(null, null);
	}

	public void into(ImageView target) {
		start(target, null);
	}

	public void into(ImageView target, Callback callback) {
		start(target, callback);
	}

	public void into(Target target) {
		start(target, null);
	}

	private void start(final Object target, final Callback callback) {
		// Picasso's into() throws IllegalStateException off the main thread instead of re-posting
		// the call.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// called off the main thread (the side menu does so after an upload): the view is set on the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					start(target, callback);
				}
			});
			return;
		}
		// Picasso defers a fit() load until the view is laid out; here a view that has no size yet
		// gets the picture at full size.
		if (fit && target instanceof ImageView && ((ImageView) target).getWidth() > 0 && ((ImageView) target).getHeight() > 0) {
			width = ((ImageView) target).getWidth();
			height = ((ImageView) target).getHeight();
			centerInside = !centerCrop;
		}
		final String key = key();
		Bitmap cached = skipMemoryCache ? null : Picasso.CACHE.get(key);
		if (cached != null && !cached.isRecycled()) {
			picasso.targets.remove(target);
			deliver(target, callback, cached, Picasso.LoadedFrom.MEMORY);
			return;
		}
		final Object token = new Object();
		if (target != null) {
			picasso.targets.put(target, token);
		}
		// Without a placeholder the view keeps its old picture until delivery, whereas Picasso
		// clears it first.
		if (target instanceof ImageView && placeholderId != 0) {
			((ImageView) target).setImageResource(placeholderId);
		} else if (target instanceof Target) {
			((Target) target).onPrepareLoad(placeholderId != 0 ? picasso.context.getResources().getDrawable(placeholderId) : null);
		}
		final WeakReference<Object> ref = new WeakReference<Object>(target);
		picasso.executor.execute(new Runnable() {
			public void run() {
				Bitmap loaded = null;
				try {
					loaded = load(key, true);
				} catch (Throwable e) {
					android.util.Log.w("Picasso", "Load failed: " + (uri != null ? uri : resId), e);
				}
				final Bitmap bitmap = loaded;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Object t = ref.get();
						if (t != null && picasso.targets.get(t) == token) {
							picasso.targets.remove(t);
							deliver(t, callback, bitmap, uri != null && uri.toString().startsWith("http") ? Picasso.LoadedFrom.NETWORK : Picasso.LoadedFrom.DISK);
						}
					}
				});
			}
		});
	}

	private void deliver(Object target, Callback callback, Bitmap bitmap, Picasso.LoadedFrom from) {
		Drawable error = errorDrawable != null ? errorDrawable : errorId != 0 ? picasso.context.getResources().getDrawable(errorId) : null;
		if (target instanceof ImageView) {
			ImageView view = (ImageView) target;
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			} else if (error != null) {
				view.setImageDrawable(error);
			}
			if (callback != null) {
				if (bitmap != null) {
					callback.onSuccess(view);
				} else {
					callback.onError(view);
				}
			}
		} else if (target instanceof Target) {
			if (bitmap != null) {
				((Target) target).onBitmapLoaded(bitmap, from);
			} else {
				((Target) target).onBitmapFailed(error);
			}
		}
	}

	private String key() {
		StringBuilder key = new StringBuilder(uri != null ? uri.toString() : "res:" + resId);
		key.append('|').append(width).append('x').append(height).append(centerCrop ? 'c' : centerInside ? 'i' : '-').append(onlyScaleDown);
		for (Transformation t : transformations) {
			key.append('|').append(t.key());
		}
		return key.toString();
	}

	private Bitmap load(String key, boolean cache) throws IOException {
		Bitmap bitmap = skipMemoryCache ? null : Picasso.CACHE.get(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		bitmap = decode();
		if (width > 0 && height > 0) {
			bitmap = scale(bitmap);
		}
		for (Transformation t : transformations) {
			bitmap = t.transform(bitmap);
		}
		if (cache && !skipMemoryCache) {
			Picasso.CACHE.put(key, bitmap);
		}
		return bitmap;
	}

	private Bitmap decode() throws IOException {
		byte[] data = resId != 0 ? null : read();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			decode(data, options);
			while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
		}
		Bitmap bitmap = decode(data, options);
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + (uri != null ? uri : resId));
		}
		return bitmap;
	}

	private Bitmap decode(byte[] data, BitmapFactory.Options options) {
		return data == null ? BitmapFactory.decodeResource(picasso.context.getResources(), resId, options) : BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private byte[] read() throws IOException {
		if (uri == null) {
			throw new IOException("No image path");
		}
		String scheme = uri.getScheme();
		InputStream in;
		if (scheme == null || "file".equals(scheme)) {
			in = new FileInputStream(uri.getPath());
		} else if (scheme.startsWith("http")) {
			// There is no disk cache: every miss downloads again and is reported as NETWORK, where
			// Picasso can serve a cached response and report it as DISK.
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			if (connection.getResponseCode() / 100 != 2) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
			}
			in = connection.getInputStream();
		} else {
			in = picasso.context.getContentResolver().openInputStream(uri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** centerCrop fills width x height and cuts the overflow; centerInside (or the bound flag) keeps the aspect inside it. */
	private Bitmap scale(Bitmap source) {
		int w = source.getWidth(), h = source.getHeight(), x = 0, y = 0;
		float sx = width / (float) w, sy = height / (float) h;
		if (centerCrop) {
			sx = sy = Math.max(sx, sy);
			int cw = Math.max(1, Math.min(w, Math.round(width / sx))), ch = Math.max(1, Math.min(h, Math.round(height / sy)));
			x = (w - cw) / 2;
			y = (h - ch) / 2;
			w = cw;
			h = ch;
		} else if (centerInside || onlyScaleDown) {
			sx = sy = Math.min(sx, sy);
		}
		if (onlyScaleDown) {
			sx = Math.min(sx, 1f);
			sy = Math.min(sy, 1f);
		}
		if (sx == 1f && sy == 1f && w == source.getWidth() && h == source.getHeight()) {
			return source;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(sx, sy);
		Bitmap result = Bitmap.createBitmap(source, x, y, w, h, matrix, true);
		if (result != source) {
			source.recycle();
		}
		return result;
	}
}
