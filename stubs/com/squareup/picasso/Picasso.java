// Stand-in for the Picasso image loader (the app calls a modified API no release has): a small working loader.
package com.squareup.picasso;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

/**
 * Hands out a shared loader bound to the application context, running loads on a three-thread pool
 * with one static bitmap cache; with() builds a new loader whenever that context differs, whereas
 * Picasso keeps its first singleton.
 */
public class Picasso {
	public enum LoadedFrom { MEMORY, DISK, NETWORK }

	static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 << 20)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static Picasso singleton;
	final Context context;
	final ExecutorService executor;
	/** The newest request per ImageView or Target; an older one finishing later is dropped. */
	final Map<Object, Object> targets = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

	Picasso(Context context, ExecutorService executor) {
		this.context = context;
		this.executor = executor;
	}

	public static synchronized Picasso with(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (singleton == null || singleton.context != app) {
			singleton = new Picasso(app, Executors.newFixedThreadPool(3));
		}
		return singleton;
	}

	public static void clearCache() {
		CACHE.evictAll();
	}

	/** A pending load for this view or target no longer sets it. */
	public void cancelRequest(Object target) {
		targets.remove(target);
	}

	public RequestCreator load(String path) {
		return new RequestCreator(this, path == null ? null : Uri.parse(path), 0);
	}

	public RequestCreator load(Uri uri) {
		return new RequestCreator(this, uri, 0);
	}

	public RequestCreator load(File file) {
		return new RequestCreator(this, file == null ? null : Uri.fromFile(file), 0);
	}

	public RequestCreator load(int resId) {
		return new RequestCreator(this, null, resId);
	}

	public static class Builder {
		private final Context context;
		private ExecutorService executor;

		public Builder(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Builder executor(ExecutorService executor) {
			this.executor = executor;
			return this;
		}

		public Picasso build() {
			return new Picasso(context, executor != null ? executor : Executors.newFixedThreadPool(3));
		}
	}
}
