/*
 * Loads bitmaps for image views by item ID. It checks a shared in-memory cache first, then a file
 * path recorded in the LocalFile table, then downloads from a URL into the app's files directory.
 * Decoding runs in AsyncTasks that downsample the file, optionally crop it to a circle, and put
 * the result in the memory cache. Downloads also record the new file path, so later requests read
 * the image from disk. The queue map ties each in-flight item ID to the views waiting for it, so
 * one task serves every view that asks for that item while it loads.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

public class LargeLoader {
	private static LargeLoader _largeLoader = null;
	private MemoryCache cache = MemoryCache.getInstance();
	private Context context;
	/**
	 * Maps an item ID to the ImageViews waiting on its pending load. An entry is added when a task
	 * starts and removed in that task's onPostExecute, and its presence is what stops a second
	 * task from starting.
	 */
	private Hashtable<String, ArrayList<Object>> queue;
	
	public LargeLoader(Context c) {
		this.context = c;
		queue = new Hashtable<String, ArrayList<Object>>();
	}
	
	/**
	 * Lazily creates the shared loader; the Context from the first call is kept, and contexts
	 * passed on later calls are ignored.
	 */
	public static LargeLoader getInstance(Context c) {
		if (_largeLoader == null) {
			_largeLoader = new LargeLoader(c);
		}
		return _largeLoader;
	}
	
	/**
	 * Seeds the memory cache so DisplayImageFromURL shows this bitmap on its first check without
	 * touching disk or network.
	 */
	public void Cache(String itemID, Bitmap data) {
		cache.put(itemID, data);
	}
	
	/**
	 * Drops both the memory entry and the stored file path, so the next display request for this
	 * key can only load it from a URL.
	 */
	public void clearCache(String key) {
		Trace.d("LL", "Clearing cache " + key);
		cache.delete(key);
		LocalFile.getDB(context).deleteItem(key);
	}
	
	/**
	 * Returns one notification-sized avatar kept under a fixed cache key that is shared by every
	 * itemID. Only when that entry is missing or recycled is this item's local file decoded to
	 * refill it.
	 */
	public Bitmap getBitmapForNotificationIfExists(String itemID) {
		Bitmap b = cache.get("notificationAvatar");
		String localPath = LocalFile.getDB(context).getItem(itemID);
		if (b == null || b.isRecycled()) {
			if (localPath != null) {
				int reqWidth = this.context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
				int reqHeight = this.context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
				File source = new File(localPath);
				Bitmap m;
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass reads only the image dimensions into o without allocating pixels,
				// so the sample size can be chosen before the real decode.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(source.getAbsolutePath(), o);
				int sampleSize = 1;
				// BitmapFactory sets outWidth to -1 when the file cannot be decoded; the sample
				// size then stays at 1.
				if (o.outWidth == -1) {
					Trace.d("LL", "Options error");
				} else if (o.outWidth != 0) {
					sampleSize = JulietUtilities.calculateInSampleSizeFloor(o, reqWidth, reqHeight);
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				m = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
				Bitmap modifiedBitmap;
				if (m != null) {
					// Crops and scales the image to exactly the notification large-icon size.
					modifiedBitmap = ThumbnailUtils.extractThumbnail(m, reqWidth, reqHeight);
					int sourceHash = m.hashCode();
					int thumbnailHash = modifiedBitmap.hashCode();
					// only recycle the decoded bitmap if the thumbnail is a separate object
					if (sourceHash != thumbnailHash) {
						if (!m.isRecycled()) {
							m.recycle();
						}
					}
				} else {
					// The decode failed, so b is kept, which here is null or a recycled bitmap.
					modifiedBitmap = b;
				}
				b = modifiedBitmap;
				cache.put("notificationAvatar", b);
			}
		}
		return b;
	}
	
	/**
	 * Shows the bitmap for itemID in target: a cached bitmap is set at once, otherwise a
	 * background load runs from the recorded file or from dataURL. With no cache hit, no file and
	 * no URL, the view is left as it is. Tagging the view with itemID lets a finished task tell
	 * whether the view still wants this item.
	 */
	public void DisplayImageFromURL(final String itemID, final String dataURL, final ImageView target, final boolean makeCircular, final int reqSize) {
		Bitmap b = cache.get(itemID);
		if (b != null && b instanceof Bitmap) {
			if (b.isRecycled()) {
				Trace.d("LL", "map is already recycled.");
			} else {
				target.setTag(itemID);
				target.setImageBitmap(b);
			}
		} else {
			final String localPath = LocalFile.getDB(context).getItem(itemID);
			if (localPath != null) {
				target.setTag(itemID);
				ArrayList<Object> views;
				// A load for this item is already running, so the view is only registered and that
				// task's onPostExecute updates it too. The contains check keeps a view from being
				// listed twice.
				if (queue.containsKey(itemID)) {
					views = (ArrayList<Object>) queue.get(itemID);
					
					if (!views.contains(target))
						queue.get(itemID).add(target);
				} else {
					views = new ArrayList<Object>();
					views.add(target);
					queue.put(itemID, views);
					new AsyncTask<Void, Void, Void>() {
						Bitmap modifiedBitmap = null;

						@Override
						protected void onPostExecute(Void result) {
							if (queue.containsKey(itemID)) {
								if (modifiedBitmap != null) {
									ArrayList<Object> imageViews = queue.get(itemID);
									for (int ix = 0; ix < imageViews.size(); ix++) {
										ImageView iView = (ImageView) imageViews.get(ix);
										Object itag = iView.getTag();
										// A view can be retagged for another item while the task
										// runs, so only views whose tag still matches, ignoring
										// case, get the bitmap.
										if (itag instanceof String && ((String) itag).equalsIgnoreCase(itemID)) {
											iView.setImageBitmap(modifiedBitmap);
										}
									}
								}
								queue.remove(itemID);
							}
						}
						
						@Override
						protected Void doInBackground(Void... params) {
							// Runs off the UI thread. The memory cache is filled here, so a
							// request that arrives before onPostExecute already hits the cache.
							Bitmap m = _getBitmapFromFile(localPath, reqSize);
							if (m != null) {
								if (makeCircular) {
									modifiedBitmap = JulietUtilities.getLargestCircleBitmap(m, reqSize);
								} else {
									modifiedBitmap = m;
								}
								cache.put(itemID, modifiedBitmap);
							}
							return null;
						}
					}.execute();
				}
			} else if (dataURL != null) {
				target.setTag(itemID);
				ArrayList<Object> views;
				if (queue.containsKey(itemID)) {
					views = (ArrayList<Object>) queue.get(itemID);
					
					if (!views.contains(target))
						queue.get(itemID).add(target);
				} else {
					views = new ArrayList<Object>();
					views.add(target);
					queue.put(itemID, views);
					new AsyncTask<Void, Void, Void>() {
						Bitmap modifiedBitmap = null;

						@Override
						protected void onPostExecute(Void result) {
							if (modifiedBitmap != null) {
								ArrayList<Object> imageViews = queue.get(itemID);
								for (int ix = 0; ix < imageViews.size(); ix++) {
									ImageView iView = (ImageView) imageViews.get(ix);
									Object itag = iView.getTag();
									if (itag instanceof String && ((String) itag).equalsIgnoreCase(itemID)) {
										iView.setImageBitmap(modifiedBitmap);
									}
								}
							}

							queue.remove(itemID);
							super.onPostExecute(result);
						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								File cacheLocation = context.getFilesDir();
								// A random UUID name keeps concurrent downloads from writing to
								// the same file.
								String filename = UUID.randomUUID().toString();
								final File newFile = new File(cacheLocation.getAbsolutePath() + File.separator + filename);

								InputStream is = (InputStream) new URL(dataURL).getContent();
								FileOutputStream fos = null;
								int size = 0;
								byte[] buffer = new byte[1024];
								int read = 0;
								try {
									fos = new FileOutputStream(newFile);
									while ((read = is.read(buffer)) > 0) {
										size += read;
										fos.write(buffer, 0, read);
										// Once more than 20 KiB have been written, every later
										// chunk is flushed. With 1024-byte reads, the 20th chunk
										// brings size to exactly 20480, which is not over; the
										// 21st brings it to 21504, and from then on each write is
										// followed by a flush.
										if (size > 20*1024) {
											fos.flush();
										}
									}
								} finally {
									// The nested finally closes the input stream even if closing
									// the output stream throws.
									try {
										if (fos != null) {
											fos.close();
										}
									} finally {
										is.close();
									}
								}
								buffer = null;

								Bitmap m = _getBitmapFromFile(newFile.getAbsolutePath(), reqSize);

								if (m != null) {
									if (makeCircular) {
										modifiedBitmap = JulietUtilities.getLargestCircleBitmap(m, reqSize);
									} else {
										modifiedBitmap = m;
									}
									cache.put(itemID, modifiedBitmap);
									// getDB(null) works because the getItem call earlier in this
									// method already built the LocalFile singleton. The path is
									// recorded only after a successful decode.
									LocalFile.getDB(null).insertItem(itemID, newFile.getAbsolutePath());
								} else {
									// A download that cannot be decoded is deleted and never
									// recorded, so the table only points at files that decoded at
									// least once.
									newFile.delete();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							return null;
						}
					}.execute();
				}
			}
		}
	}
	
	/**
	 * Uses the same two-pass decode as the notification path, but fits a reqSize square and uses
	 * the ceiling sample-size helper. It returns null if the file cannot be decoded.
	 */
	private Bitmap _getBitmapFromFile(final String localPath, final int reqSize) {
		File source = new File(localPath);
		Bitmap m;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(source.getAbsolutePath(), o);
		int sampleSize = 1;
		if (o.outWidth == -1) {
			Trace.d("LL", "Options error");
		} else if (o.outWidth != 0) {
			sampleSize = JulietUtilities.calculateInSampleSizeCeil(o, reqSize, reqSize);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		m = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
		return m;
	}
}
