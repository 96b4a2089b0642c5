/*
 * Loads bitmaps for ImageViews, first from a process-wide memory cache keyed by item id and
 * otherwise on an AsyncTask that decodes a local file, or requests a download when the file is
 * absent. Each view gets an AsyncDrawable placeholder holding a weak reference to its current
 * task. That link lets a newer request cancel an older one and lets a finished task check that the
 * view still wants its result. Produced bitmaps are copied and put into the cache, so later calls
 * for the same id are served synchronously.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.TimelineItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageWorker {

  private static final String TAG = "ImageWorker";

  /**
   * Shared by all instances and the static helpers; stays null until the first ImageWorker is
   * constructed, which is why most static methods check it.
   */
  private static MemoryCache cache = null;

  private Context context;

  /**
   * Keeps the context used for the database, file paths and animations, and fetches the shared
   * cache instance.
   */
  public ImageWorker(Context context) {
    this.context = context;
    cache = MemoryCache.getInstance();
  }

  public static MemoryCache getCache() {
    return cache;
  }

  /**
   * Moves a cached bitmap from sourceId to targetId; does nothing when no cache exists yet or
   * sourceId has no entry.
   */
  public static void updateCache(String sourceId, String targetId) {
    if (cache != null) {
      Bitmap bitmap = cache.get(sourceId);
      if (bitmap != null) {
        cache.delete(sourceId);
        cache.put(targetId, bitmap);
      }
    }
  }

  /**
   * A null bitmap removes item_id's entry instead of storing it.
   */
  public static void insertIntoCache(String item_id, Bitmap bitmap) {
    if (cache != null) {
      if (bitmap != null) {
        cache.put(item_id, bitmap);
      } else {
        cache.delete(item_id);
      }
    }
  }

  /**
   * Uses desiredSize for both bounds, type 0, cache-first lookup and no fade, with a default color
   * of 0, which makes the placeholder transparent.
   */
  public void loadImage(String itemID, String fileName, ImageView imageView, int desiredSize) {
    loadImage(itemID, fileName, imageView, desiredSize, desiredSize, 0, false, 0, false);
  }

  public void loadImage(String data, ImageView imageView, int width, int height, int type, boolean fade) {
    loadImage(data, null, imageView, width, height, type, false, Color.GRAY, fade);
  }

  /**
   * Takes the bounds from the view's current size, which is 0 before the view has been laid out.
   */
  public void loadImage(String data, ImageView imageView, int type, boolean fileAndNetworkLookup, boolean fade) {
    loadImage(data, null, imageView, imageView.getWidth(), imageView.getHeight(), type, fileAndNetworkLookup, Color.GRAY, fade);
  }

  public void loadImage(String data, ImageView imageView, int type, boolean fileAndNetworkLookup, int defaultColor, boolean fade) {
    loadImage(data, null, imageView, imageView.getWidth(), imageView.getHeight(), type, fileAndNetworkLookup, defaultColor, fade);
  }

  /**
   * Never starts a task: on a miss it only clears the view's tag and leaves the current drawable
   * in place.
   */
  public void loadImageCacheOnly(String data, ImageView imageView) {
    Bitmap bitmap = null;

    if (cache != null) {
      bitmap = cache.get(data);
    }

    if (bitmap != null) {
      if (bitmap.isRecycled()) {
        Trace.d(TAG, "Bitmap recycled1.");
      }
      imageView.setImageBitmap(bitmap);
    } else {
      imageView.setTag(null);
    }
  }

  public void loadImage(String data, ImageView imageView, int width, int height, int type, boolean fileAndNetworkLookup, int defaultColor, boolean fade) {
    loadImage(data, null, imageView, width, height, type, fileAndNetworkLookup, defaultColor, fade);
  }

  /**
   * Serves a cache hit at once; otherwise starts a task unless the view is already loading the
   * same id. With fileAndNetworkLookup true the cache is skipped here and inside the task, so the
   * file is decoded again and the cached entry is replaced.
   */
  public void loadImage(String data, String fileName, ImageView imageView, int width, int height, int type, boolean fileAndNetworkLookup, int defaultColor, boolean fade) {
    Bitmap bitmap = null;

    if (cache != null && !fileAndNetworkLookup) {
      bitmap = cache.get(data);
    }

    if (bitmap != null) {
      if (bitmap.isRecycled()) {
        Trace.d(TAG, "Bitmap recycled2.");
      }
      imageView.setImageBitmap(bitmap);
    } else if (cancelPotentialWork(data, imageView)) {
      final BitmapWorkerTask task = new BitmapWorkerTask(imageView, width, height, type, fileAndNetworkLookup, fade);
      final AsyncDrawable asyncDrawable = new AsyncDrawable(task, defaultColor);

      // The placeholder must be in place before execute, because the task finds out whether it is
      // still wanted by reading itself back from the view's drawable.
      imageView.setImageDrawable(asyncDrawable);
      task.execute(data, fileName);
    }
  }

  /**
   * Returns false when the view's current task already loads data (compared ignoring case), so no
   * duplicate starts; any other running task is cancelled with interruption and true is returned.
   * A view with no task also gives true.
   */
  private boolean cancelPotentialWork(String data, ImageView imageView) {
    boolean result = true;
    BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

    if (bitmapWorkerTask != null) {
      String item_id = bitmapWorkerTask.item_id;
      if (item_id != null && item_id.equalsIgnoreCase(data)) {
        result = false;
      } else {
        bitmapWorkerTask.cancel(true);
      }
    }
    return result;
  }

  /**
   * Reads the task back out of the view's AsyncDrawable; gives null for a null view, for any other
   * drawable, or once the task has been collected.
   */
  private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    BitmapWorkerTask result = null;

    if (imageView != null) {
      final Drawable drawable = imageView.getDrawable();
      if (drawable instanceof AsyncDrawable) {
        final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
        result = asyncDrawable.getBitmapWorkerTask();
      }
    }
    return result;
  }

  /**
   * Decodes in two passes: bounds only, then the pixels at a sample size derived from reqWidth and
   * reqHeight. Being static synchronized, all decodes share one lock and run one at a time.
   * Returns null when the file cannot be decoded.
   */
  public synchronized static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
    float rotate = 0;
    try {
      ExifInterface exif = new ExifInterface(filePath);
      String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
      // A missing orientation tag reaches parseInt as null and throws NumberFormatException, which
      // is caught and leaves rotate at 0; an unreadable file ends the same way through
      // IOException.
      int rotationAngle = Integer.parseInt(orientation);
      switch (rotationAngle) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotate = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotate = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotate = 270;
        break;
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    Matrix matrix = new Matrix();
    matrix.postRotate(rotate);

    // Read only the dimensions first to pick a sample size
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);

    int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    // Fallback for a negative sample size: for example, a 2400-pixel-wide image gives 2400 / 600 =
    // 4.
    if (inSampleSize < 0) {
      inSampleSize = options.outWidth / 600;
    }
    options.inSampleSize = inSampleSize;
    options.inPurgeable = true;
    // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha channel.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    options.inJustDecodeBounds = false;
    if (reqWidth == 0 || reqHeight == 0) {
      Trace.d("JulietUtilities", "DAMN YOU!!!");
    }

    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

    if (bitmap == null) {
      return null;
    } else {
      Bitmap sizeAdjustedBitmap = bitmap;

      return sizeAdjustedBitmap;
    }
  }

  /**
   * Picks a divisor from the shorter side, then raises it until the pixel count is at most four
   * times the requested area. Example: 4000x3000 requested at 400x300 gives floor(3000 / 300) =
   * 10; 12,000,000 / 100 = 120,000 is under the cap of 480,000, so 10 is returned. Images no
   * larger than the request return 1.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    int inSampleSize = 1;
    int height = options.outHeight;
    int width = options.outWidth;
    if (height > reqHeight || width > reqWidth) {
      // Calculate ratios of height and width to requested height and width
      if (width == 0 && height == 0) {
        inSampleSize = 1;
      } else {
        if (width > height) {
          inSampleSize = (int) Math.floor((float) height / (float) reqHeight);
        } else {
          inSampleSize = (int) Math.floor((float) width / (float) reqWidth);
        }
      }

      // This offers some additional logic in case the image has a strange
      // aspect ratio. For example, a panorama may have a much larger
      // width than height. In these cases the total pixels might still
      // end up being too large to fit into memory, so this is the maximum
      // sample size we want.
      float totalPixels = width * height;

      // Anything more than 4x the requested pixels we'll sample down further
      float totalReqPixelsCap = reqWidth * reqHeight * 4;

      // Panorama example: 8000x1000 at 400x400 starts at floor(1000 / 400) = 2 with a cap of
      // 640,000. Dividing 8,000,000 by 4 and by 9 stays above the cap, and dividing by 16 gives
      // 500,000, which stops the loop at 4.
      while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
        inSampleSize++;
      }
    }
    return inSampleSize;
  }

  /**
   * Unlike the other static helpers this does not check for null, so it must run after an
   * ImageWorker has been constructed.
   */
  public static void clearCache() {
    Trace.d(TAG, "Clearing cache");
    cache.clear();
  }

  /**
   * Placeholder drawn in the default color while loading. The weak reference lets a finished or
   * cancelled task be collected even while the view still shows this drawable.
   */
  private static class AsyncDrawable extends ColorDrawable {

    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

    public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask, int defaultColor) {
      super(defaultColor);
      bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
    }

    public BitmapWorkerTask getBitmapWorkerTask() {
      return bitmapWorkerTaskReference.get();
    }
  }

  /**
   * One load for one view. The view is held weakly so a discarded view is not kept alive, and the
   * task takes effect only while the view's drawable still points to it.
   */
  private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private String item_id;
    private String fileName;
    private int suggestedHeight;
    private int suggestedWidth;

    private int type;
    private boolean lookup;
    private boolean animate;

    public BitmapWorkerTask(ImageView imageView, int width, int height, int type, boolean lookup, boolean fade) {
      imageViewReference = new WeakReference<ImageView>(imageView);

      this.suggestedWidth = width;
      this.suggestedHeight = height;
      this.type = type;
      this.lookup = lookup;
      this.animate = fade;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      // params[0] is the item id and cache key; params[1] is the optional explicit file path,
      // which may be null.
      this.item_id = params[0];
      if (params.length > 1) {
        this.fileName = params[1];
      }

      Bitmap bitmap = null;

      // Checks the cache again off the UI thread, since another task may have filled it after
      // loadImage looked. This is skipped once the view has moved on to another task.
      if (cache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly && !lookup) {
        bitmap = cache.get(item_id);
      }

      Bitmap recycledBitmap = null;
      
      try {
        ImageView imageView = getAttachedImageView();

        if (bitmap == null && !isCancelled() && imageView != null && !mExitTasksEarly) {

          int state = 0;

          // Reads the item's state from the database; with no database or no matching item the
          // state stays 0 and the file is processed.
          Database dbAdapter = Database.getInstance(context);
          if (dbAdapter != null) {
            TimelineItem item = dbAdapter.getTimelineItem(item_id);
            if (item != null) {
              state = item.state;
            }
          }

          String filepath = fileName;
          String filepathVideo = filepath;

          // Without an explicit path the file sits in the app's files directory under the item id.
          // For type 1 the image is the .mp4thumb file, while the .mp4 path is kept only to test
          // whether the item is already on disk.
          if (filepath == null) {
            filepath = context.getFilesDir() + File.separator + item_id;
            filepathVideo = filepath;

            // Videos are shown through their stored thumbnail
            if (type == 1) {
              filepathVideo += ".mp4";
              filepath += ".mp4thumb";
            }
          }

          // Items in states 2 and 4 are not decoded or downloaded here
          if (state != 2 && state != 4) {
            // When the image is absent, a download is requested only if the companion path is also
            // absent; for types other than 1 both paths are the same. No bitmap is produced here,
            // so the placeholder stays.
            if (!(new File(filepath).exists())) {
              if (!(new File(filepathVideo).exists())) {
                JulietUtilities.downloadItem(context, item_id, true);
              }
            } else {
              bitmap = decodeSampledBitmapFromFile(filepath, suggestedWidth, suggestedHeight);
              // A file that exists but will not decode is deleted, so a later load finds it
              // missing and requests a download.
              if (bitmap == null) {
                (new File(filepath)).delete();
              }
            }
          }
        }

        recycledBitmap = bitmap;

        // Draws the bitmap onto a new one of the same size and config, using RGB_565 when the
        // config is unknown; if creation returns null the decoded bitmap itself is kept. A cache
        // hit passes through this copy too.
        if (bitmap != null) {
          int width = bitmap.getWidth();
          int height = bitmap.getHeight();
          Bitmap.Config config = bitmap.getConfig();

          if (config == null)
            config = Bitmap.Config.RGB_565;

          recycledBitmap = Bitmap.createBitmap(width, height, config);

          if (recycledBitmap != null) {
            if (fileName == null) {
              // Only when no explicit path was given is the background filled with opaque white
              // before drawing, so transparent pixels show as white.
              recycledBitmap.eraseColor(0xffffffff);
            }

            Canvas canvas = new Canvas(recycledBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);

            final int oldBitmapHash = bitmap.hashCode();
            final int newBitmapHash = recycledBitmap.hashCode();

            if (oldBitmapHash != newBitmapHash) {
              bitmap.isRecycled();
            }
          } else {
            recycledBitmap = bitmap;
          }
        }

        // Every produced bitmap replaces the cache entry for item_id.
        if (recycledBitmap != null) {
          cache.put(item_id, recycledBitmap);
        }
      } catch (OutOfMemoryError e) {

      }
      
      // An OutOfMemoryError ends the work early and returns whatever recycledBitmap held at that
      // point, which may be null.
      return recycledBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // Runs on the UI thread and applies the result only if the task was not cancelled and the
      // view still shows this task's placeholder. A null result clears the view's tag and keeps
      // the placeholder.
      if (!isCancelled() && !mExitTasksEarly) {
        final ImageView imageView = getAttachedImageView();
        if (imageView != null && bitmap != null) {

          if (animate) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            imageView.startAnimation(animation);
          }
          if (bitmap.isRecycled()) {
            Trace.d(TAG, "Bitmap recycled3.");
          }
          imageView.setImageBitmap(bitmap);
        } else if (imageView != null) {
          imageView.setTag(null);
        }
      }
    }

    /**
     * Returns the view only while its current AsyncDrawable refers to this task. Once the view is
     * collected or given a newer request this returns null, which stops both the work and the
     * delivery.
     */
    private ImageView getAttachedImageView() {
      final ImageView imageView = imageViewReference.get();
      final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

      if (this == bitmapWorkerTask) {
        return imageView;
      }

      return null;
    }
  }

  private boolean mExitTasksEarly = false;
}
