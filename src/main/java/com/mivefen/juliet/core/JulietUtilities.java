/*
 * Collects static helpers for sticker packs, the store manifest, images, passcode locking, emoji
 * spans, hashing, file I/O and distances. Sticker packs go from downloadStoreManifest to
 * downloadStickerPack, which unzips each pack into its own folder under the app files directory
 * and reports progress through the pack's status and a local broadcast. The image helpers decode
 * at a reduced size, crop, scale or rotate, and recycle an intermediate bitmap only when a step
 * returned a different object. Mutable static state is shared by every caller in the process: the
 * pending action and bundle, the access-control timer and the started-activity counter.
 */
package com.mivefen.juliet.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import com.mivefen.juliet.EmojiMapping;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.PasscodeLockActivity;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.model.StickerManifest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.util.SparseArray;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The utility function class for the application: uncategorized functions
 * 
 * This class is used like a standard function library would be.
 */
public class JulietUtilities {
	private static final String TAG = "Utilities";
	
	/**
	 * Removes the pack's extracted files and sets its status back to 0, so downloadStickerPack
	 * will fetch it again. The status is reset even when the stickers folder is absent.
	 */
	public static void deleteStickerPack(Context context, StickerPack stickerPack) {
		// Must match the layout that downloadStickerPack writes: files dir, then "stickers", then
		// the pack id.
		String stickerFolderPath = context.getFilesDir() + File.separator + "stickers";
		File stickerFolder = new File(stickerFolderPath);
		
		// if the stickers folder exists delete the pack folder
		if (stickerFolder.exists()) {
			String stickerPackFolderPath = stickerFolderPath + File.separator + stickerPack.id + File.separator;
			File stickerPackFolder = new File(stickerPackFolderPath);
			// The pack folder is only looked for once the parent stickers folder is known to
			// exist.
			recursiveDelete(stickerPackFolder);
		}
		
		stickerPack.setStatus(0);
	}
	
	/**
	 * Deletes depth first, because File.delete fails on a directory that still has entries. Each
	 * child is removed before its parent.
	 */
	public static void recursiveDelete(File fileOrDirectory) {
	    // listFiles returns null when a directory cannot be read. In that case the for loop throws
	    // a NullPointerException.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            recursiveDelete(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Starts a background download only when the pack's status is neither 1 (in progress) nor 2
	 * (extracted). The call returns at once, and the result arrives later as status changes and a
	 * broadcast.
	 */
	public static void downloadStickerPack(Context context, int packId) {
		StickerPack stickerPack = StickerManifest.getInstance(context).getPackById(packId);
		
		if (stickerPack.status != 2 &&
				stickerPack.status != 1) {
			// Runs on the low-priority background queue, so the network and disk work stays off
			// the caller's thread.
			GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
				@Override
				public void run() {
					final long td1 = System.currentTimeMillis();
					// The pack is looked up again, and its status rechecked, on the worker thread.
					// Only a pack still at status 0 goes ahead.
					StickerPack stickerPack = StickerManifest.getInstance(context).getPackById(packId);
			
					if (stickerPack.status == 0) {
						// Status 1 is set before any I/O, so the check at the top of
						// downloadStickerPack turns away repeated requests while this one runs.
						stickerPack.setStatus(1);
						
						InputStream is = null;
						ZipInputStream zis = null;
						OutputStream os = null;
						
						// The trailing separator lets entry names be appended directly to form
						// target paths.
						String stickerPackFolderPath = context.getFilesDir() + File.separator +
								"stickers" + File.separator + packId + File.separator;
						
						try {
							String downloadUrl = stickerPack.downloadURL;
							Trace.d(null, "Sticker pack download url is " + downloadUrl);
							
							// create the sticker pack folder
							File stickerPackFolder = new File(stickerPackFolderPath);
							// File.delete removes the folder only if it is empty. mkdirs then
							// creates it, along with any missing parents.
							stickerPackFolder.delete();
							stickerPackFolder.mkdirs();
							// This resolved path is the base that every zip entry's target must
							// stay inside.
							String stickerPackCanonicalPath = stickerPackFolder.getCanonicalPath();
							
							URL url = new URL(downloadUrl);
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setDoInput(true);
							urlConnection.connect();
							
							// get the inputstream
							is = urlConnection.getInputStream();
							zis = new ZipInputStream(new BufferedInputStream(is));
							
							// A 2 KB copy buffer. It also sets the buffer size of each output
							// stream.
							byte[] data = new byte[2048];
							// extract the streams
							ZipEntry ze = null;
							// getNextEntry positions the stream at the next entry's data, so the
							// read loop below copies exactly one file per pass.
							while((ze = zis.getNextEntry()) != null) {
								String fileName = ze.getName();
								Trace.d(null, "Unzipping " + fileName);

								// Every occurrence of ".png" or ".webp" is stripped, not just a
								// suffix. For example, "smile.png" is stored as "smile".
								fileName = fileName.replace(".png", "");
								fileName = fileName.replace(".webp", "");
								
								File target = new File(stickerPackFolderPath + fileName);
								String targetCanonicalPath = target.getCanonicalPath();
								// An entry whose name resolves outside the pack folder, for
								// example through "..", throws here. The catch block then deletes
								// the whole pack folder and resets the status.
								if (!targetCanonicalPath.equals(stickerPackCanonicalPath) &&
										!targetCanonicalPath.startsWith(stickerPackCanonicalPath + File.separator)) {
									throw new IOException("Zip entry outside of sticker pack folder: " + ze.getName());
								}
								
								// A directory entry only creates the folder, and file entries are
								// written to the target path as given. A file inside a subfolder
								// therefore needs that folder's entry to appear first in the zip.
								if (ze.isDirectory()) {
									File folder = target;
									if (!folder.isDirectory()) {
										folder.mkdirs();
									}
								} else {
									// A new stream is opened for each entry. The field keeps only
									// the most recent one, for the finally block.
									os = new BufferedOutputStream(new FileOutputStream(target), data.length);
									int numRead = 0;
									while ((numRead = zis.read(data)) != -1) {
										os.write(data, 0, numRead);
									}
									
									os.flush();
									os.close();
									// Finishes the current entry before the loop asks for the next
									// one.
									zis.closeEntry();
								}

							}
							
							// Status 2 is set only after every entry has been written. Any
							// exception before this point leaves the pack at 0 with its folder
							// removed.
							stickerPack.setStatus(2);
							
							// send a broadcast
							Intent intent = new Intent();
							// Listeners registered for this action on LocalBroadcastManager learn
							// that a pack finished. Only the success path sends it.
							intent.setAction("com.mivefen.juliet.sticker_updates");
							intent.putExtra("action", JulietConfig.STICKER_DOWNLOADED);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						} catch (Exception e) {
							// Any failure (network, zip, disk or path check) removes the partial
							// folder, so a later call starts fresh from status 0.
							e.printStackTrace();
							File stickerPackFolder = new File(stickerPackFolderPath);
							recursiveDelete(stickerPackFolder);
							stickerPack.setStatus(0);
						} finally {
							// os or zis is null when the failure happened before they were
							// assigned. The empty catches absorb the resulting
							// NullPointerException.
							try {
								// close the streams
								os.close();
							} catch (Exception e) {
								
							}
							
							try {
								zis.close();
							} catch (Exception e) {
								
							}
						}
						// The elapsed time runs from just before the pack lookup to just after
						// cleanup, so it includes failed attempts.
						final long td2 = System.currentTimeMillis();
						Trace.v(null, "Pack downloaded in " + (td2 - td1) + " milliseconds");
					}
				}
			});
		}
	}
	
	/**
	 * Fetches the store manifest, stores it on disk, merges it into StickerManifest, and
	 * re-requests downloaded packs whose version went up. Every exception is swallowed, so a
	 * failed sync leaves the old manifest and sync time in place.
	 */
	public static void downloadStoreManifest(Context context) {
		try {
			Romeo romeo = Romeo.getInstance(context);
			JulietResponse response = romeo.basicGet(JulietConfig.STORE_MANIFEST_URL);
			if (response.didSucceed()) {
				Object data = response.getData();
				// The instanceof check also rules out null. The null test is kept alongside it.
				if (data != null && data instanceof String) {
					String resultString = (String) data;
					
					// update the store sync time
					Preferences preferences = Preferences.getInstance(context);
					// The sync time is recorded once a string payload arrives, before the file
					// write and the merge run.
					preferences.setLong("store_manifest_sync_time", System.currentTimeMillis());
					
					// write the result string to the file system
					writeStoreManifest(context, resultString);
					
					// update the StickerManifest with the StoreManifest
					StickerManifest stickerManifest = StickerManifest.getInstance(context);
					// The downloaded packs are snapshotted by id before the update, so each pack's
					// old version can be compared after updateStickerManifest replaces the data.
					ArrayList<StickerPack> oldDownloadedStickerPacks = stickerManifest.getDownloadedStickerPacks();
					SparseArray<StickerPack> oldDownloadedStickerPacksDictionary = new SparseArray<StickerPack>(oldDownloadedStickerPacks.size());
					for (StickerPack stickerPack : oldDownloadedStickerPacks) {
						oldDownloadedStickerPacksDictionary.put(stickerPack.id, stickerPack);
					}
					stickerManifest.updateStickerManifest(context, resultString);
					ArrayList<StickerPack> downloadedStickerPacks = stickerManifest.getDownloadedStickerPacks();
					
					// download the packs that have new versions
					for (StickerPack stickerPack : downloadedStickerPacks) {
						// Only packs that were downloaded before and after the update are
						// compared. For example, a pack going from version 3 to 4 is passed to
						// downloadStickerPack.
						StickerPack oldStickerPack = oldDownloadedStickerPacksDictionary.get(stickerPack.id);
						if (oldStickerPack != null && stickerPack.version > oldStickerPack.version) {
							// downloadStickerPack only starts work when the pack's status after
							// the update is neither 1 nor 2.
							downloadStickerPack(context, stickerPack.id);
							Trace.v(null, "Re-downloading pack " + stickerPack.name + " as version has changed from " + oldStickerPack.version + " to " + stickerPack.version);
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns the cached manifest text, or null if the file is missing or unreadable. It is
	 * synchronized with writeStoreManifest on the class lock, so a read never sees a half-written
	 * file from this class.
	 */
	public static synchronized String readStoreManifest(Context context) {
		String result = null;
		
		FileInputStream fis = null;
		// A 100 KB starting capacity. The stream still grows if the manifest is larger.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(100 * 1024);
		try {
			fis = context.openFileInput("store_manifest");
			byte[] buffer = new byte[4096];
			int read = 0;
			while ((read = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}
			
			// The bytes are decoded as UTF-8, matching the encoding that writeStoreManifest uses.
			result = new String(baos.toString("UTF-8"));
		} catch (Exception e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
				
			}
			
			try {
				baos.close();
			} catch (Exception e) {
				
			}
		}
		return result;
	}
	
	/**
	 * Replaces the file's contents, because MODE_PRIVATE truncates it. The input string is
	 * returned whether or not the write succeeded, and failures are swallowed.
	 */
	public static synchronized String writeStoreManifest(Context context, String stringToWrite) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput("store_manifest", Context.MODE_PRIVATE);
			fos.write(stringToWrite.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
		
		return stringToWrite;
	}
	
	/**
	 * Logs each child view as "indent | [index/lastIndex] ClassName id", descending into child
	 * groups. recursionLevel counts the remaining depth: 0 prints nothing, and 1 prints only
	 * direct children.
	 */
	public static void printViewHierarchy(ViewGroup viewGroup, String indent, int recursionLevel) {
		
		if (recursionLevel == 0)
			return;
		
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            
            String what = indent + " | " + "[" + i + "/" + (viewGroup.getChildCount() - 1) + "] " + child.getClass().getSimpleName() + " " + child.getId();
            // The child's prefix carries its own index, so nested lines show the path of indices
            // down from the root.
            String rec = indent + " | " + "[" + i + "/" + (viewGroup.getChildCount() - 1) + "] ";
            Trace.d(TAG, what);
            
            if (child instanceof ViewGroup) {
            	printViewHierarchy((ViewGroup)child, rec, recursionLevel - 1);
            }
        }
    }
	
	/**
	 * Shows a modal dialog with a single OK button that simply dismisses it.
	 */
	public static void showError(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Returns true if any running process whose name equals the package name has foreground
	 * importance. It returns false when the system gives no process list.
	 */
	public static boolean isAppOnForeground(Context context) {
		boolean result = false;
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null) {
	        return result;
	    }
	    final String packageName = context.getPackageName();
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	        	result = true;
	        }
	    }
	    return result;
	}
	
	/**
	 * Codes for an action held until later. setPendingAction stores one, and PENDING_NONE means
	 * nothing is pending.
	 */
	public static final int PENDING_NONE = 0;
	public static final int PENDING_THUMBKISS = 1;
	public static final int PENDING_LIVESKETCH = 2;
	public static final int PENDING_TODO = 3;
	public static final int PENDING_DATE = 4;
	
	/**
	 * Process-wide state shared through the getters and setters below. It keeps its value until a
	 * caller replaces it.
	 */
	private static int pendingAction = PENDING_NONE;
	private static Bundle pendingBundle = null;
	/**
	 * A public flag that other classes read and write directly.
	 */
	public static boolean inTimeline = false;
	
	
	/**
	 * Resolves a content URI to a file path through the media DATA column. It falls back to
	 * uri.getPath() when there is no cursor, no row, or a null value.
	 */
	public static String getPath(Activity context, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
		
		// Only the provider authority is rewritten, and the rest of the URI is kept.
		if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
			uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		}
		
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			String result = uri.getPath();
			// getColumnCount is checked first because some providers return a cursor without the
			// requested columns.
			if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
				
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				result = cursor.getString(column_index);
				if (result == null) {
					result = uri.getPath();
				}
			}
			cursor.close();
			return result;
		}
		
		return uri.getPath();
	}
	
	/**
	 * Returns the ORIENTATION column in degrees from the first row, or 0 when the query returns no
	 * cursor or no rows.
	 */
	public static float getRotation(Activity context, Uri uri) {
		float rotation = 0;
		String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
		        rotation = cursor.getInt(0);
		    }
			cursor.close();	    
		}
		return rotation;
	}
	
	/**
	 * Center-crops to the largest square, then scales to imageSize unless it is -1. For example, a
	 * 400x300 source becomes 300x300, then 100x100 when imageSize is 100.
	 */
	public static Bitmap getSquareBitmap(Bitmap src, int imageSize) {
		if (src == null)
			return null;
		
		int minValue;
		// The shorter side sets the crop size, so the square always fits inside the source.
		if (src.getWidth() > src.getHeight()) {
			minValue = src.getHeight();
		} else {
			minValue = src.getWidth();
		}
		
		// create the thumbail
		Bitmap tempBitmap = ThumbnailUtils.extractThumbnail(src, minValue, minValue);
		// Hash codes are compared to tell whether scaling returned a new bitmap or the same
		// object, which is the case when the size already matches.
		int tempBitmapHashCode = tempBitmap.hashCode();
		Bitmap finalBitmap = tempBitmap;
		if (imageSize != -1) finalBitmap = Bitmap.createScaledBitmap(tempBitmap, imageSize, imageSize, false);
		int finalBitmapHashcode = finalBitmap.hashCode();
		
		// if the hashcodes are different then recycle
		if (tempBitmapHashCode != finalBitmapHashcode) {
			// Only the cropped intermediate is recycled. The caller still owns src.
			if (tempBitmap != null && !tempBitmap.isRecycled()) {
				tempBitmap.recycle();
			}
		}
		return finalBitmap;
	}
	
	/**
	 * Crops to the centered largest square without scaling, for example 800x600 to 600x600.
	 */
	public static Bitmap getLargestSquareBitmap(Bitmap src) {
		if (src == null)
			return null;
		
		int minValue;
		if (src.getWidth() > src.getHeight()) {
			minValue = src.getHeight();
		} else {
			minValue = src.getWidth();
		}
		
		// create the thumbail
		Bitmap finalBitmap = ThumbnailUtils.extractThumbnail(src, minValue, minValue);
		return finalBitmap;
	}

	/**
	 * Crops to a square, shrinks it only if imageSize is smaller than the crop, then masks it to a
	 * circle. A 500x400 source with imageSize 1000 stays 400 across.
	 */
	public static Bitmap getLargestCircleBitmap(Bitmap src, int imageSize) {
		if (src == null)
			return null;
		
		Trace.d(TAG, "");
		int minValue;
		if (src.getWidth() > src.getHeight()) {
			minValue = src.getHeight();
		} else {
			minValue = src.getWidth();
		}
		
		// create the thumbail
		Bitmap firstBitmap = ThumbnailUtils.extractThumbnail(src, minValue, minValue);
		// The identity of each intermediate is recorded so it is recycled only after a newer
		// bitmap has replaced it.
		int firstBitmapHashCode = firstBitmap.hashCode();
		
		Bitmap secondBitmap = firstBitmap;
		int newHeight = minValue;
		if (imageSize < minValue) {
			newHeight = imageSize;
			secondBitmap = Bitmap.createScaledBitmap(firstBitmap, newHeight, newHeight, false);
		}
		int secondBitmapHashcode = secondBitmap.hashCode();
		
		// if the hashcodes are different then recycle
		if (secondBitmapHashcode != firstBitmapHashCode) {
			// then recycle the original bitmap
			if (firstBitmap != null && !firstBitmap.isRecycled()) {
				firstBitmap.recycle();
			}
		}

		// The circle is drawn into a new bitmap, so the square intermediate is no longer needed
		// after this.
		Bitmap circleBitmap = makeBitmapCircle(secondBitmap, newHeight, newHeight);
		int thirdBitmapHashcode = circleBitmap.hashCode();
		
		// if the hashcodes are different then recycle
		if (secondBitmapHashcode != thirdBitmapHashcode) {
			// then recycle the original bitmap
			if (secondBitmap != null && !secondBitmap.isRecycled()) {
				secondBitmap.recycle();
			}
		}
		
		return circleBitmap;
	}
	
	/**
	 * Resolves a bare filename inside the app's private files directory, then writes the bitmap
	 * there as a PNG.
	 */
	public static String writeBitmapToID(Context context, Bitmap bitmapToWrite, String filename) {
		File file = context.getFilesDir();
		String filePath = file.getAbsolutePath() + File.separator + filename;
		return writeBitmapToFile(context, bitmapToWrite, filePath);
	}

	
	/**
	 * Writes the bitmap as PNG and returns the absolute path. It returns null if the bitmap is
	 * null or the file could not be opened or written.
	 */
	public static String writeBitmapToFile(Context context, Bitmap bitmapToWrite, String filePath) {
		File outFile = null;
		if (bitmapToWrite != null) {
		    FileOutputStream out = null;
	
		    try {
		       outFile = new File(filePath);
		       out = new FileOutputStream(outFile.getAbsolutePath());
		       // PNG is lossless, so the quality value of 100 has no effect on the output.
		       bitmapToWrite.compress(Bitmap.CompressFormat.PNG, 100, out);
		       out.flush();
		       out.close();
		    } catch (FileNotFoundException e) {
		    	e.printStackTrace();
		    	outFile = null;
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	outFile = null;
		    } finally {
		    	if (out != null) {
		    		try {
		    			out.close();
		    		} catch (IOException e) {
		    		}
		    	}
		    }
	    }
		
		// outFile is set to null in each catch, so a failed write reports no path.
		return outFile != null ? outFile.getAbsolutePath() : null;
	}


	/**
	 * Decodes the image downsampled to about squareDimension on its shorter side and rotated
	 * upright. It returns null when decoding fails or no size is known.
	 */
	public static Bitmap getRotationAdjustedImage(Activity context, Uri uri, int squareDimension) {
		float rotation = 0;
		String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		// The media store's ORIENTATION column is tried first. The EXIF tag of the file at the
		// URI's path is read only when the query gives no cursor.
		if(cursor != null) {
			if (cursor.moveToFirst()) {
		        rotation = cursor.getInt(0);
		    }
			cursor.close();	    
		} else {
			// we are trying to get the orientation from the exif data
			try {
				// EXIF orientations other than the three plain rotations, such as the mirrored
				// ones, leave rotation at 0.
				ExifInterface exifInterface = new ExifInterface(uri.getPath());
				int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				switch (exifOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		// set the squareDimension to 600 if it was not specified
		if (squareDimension <= 0) squareDimension = 600;
		// When squareDimension is not positive it is set to 600 on the line above, so
		// calculateInSampleSizeCeil always gets a positive size.
		String imagePath = JulietUtilities.getPath(context, uri);
		
		Bitmap rotBitmap = null;
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		
		try {
			bitmapOptions.inJustDecodeBounds = true;
			// Images from this provider are read through the content resolver stream. All others
			// are decoded from the resolved file path.
			if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
				InputStream is = context.getContentResolver().openInputStream(uri);
				try {
					BitmapFactory.decodeStream(is, null, bitmapOptions);
				} finally {
					is.close();
				}
			} else {
				BitmapFactory.decodeFile(imagePath, bitmapOptions);
			}
			// An outWidth of -1 after the bounds pass means the header could not be decoded. Here
			// this is only logged, and the check at 601 ends the method.
			if (bitmapOptions.outWidth == -1) {
				Trace.d("JU", "BitmapFactory options error");
			}
			
			// For example, a 4000x3000 photo with size 600 gets ceil(3000/600) = 5, so the decoder
			// returns 800x600.
			bitmapOptions.inSampleSize = calculateInSampleSizeCeil(bitmapOptions, squareDimension, squareDimension);
			
			// The second pass decodes pixels. A stream cannot be rewound, so it is opened again
			// below.
			bitmapOptions.inJustDecodeBounds = false;
			Matrix matrix = new Matrix();
			if (rotation != 0) {
				matrix.preRotate((float)rotation);
			}

			Bitmap originalBitmap = null;
			if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
				InputStream is = context.getContentResolver().openInputStream(uri);
				try {
					originalBitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
				} finally {
					is.close();
				}
			} else {
				originalBitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions);
			}
			
			// After the real decode, outWidth and outHeight hold the sampled size. Non-positive
			// values mean nothing was decoded.
			if (bitmapOptions.outWidth <= 0 || bitmapOptions.outHeight <= 0) {
				return rotBitmap;
			}
			
			int originalBitmapHashCode = originalBitmap.hashCode();
			
			// Copies the whole decoded bitmap through the rotation matrix. For 90 or 270 degrees,
			// width and height come out swapped.
			rotBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight, matrix, false);
			int rotatedBitmapHashCode = rotBitmap.hashCode();
			
			// if the hashcodes are different then recycle
			if (originalBitmapHashCode != rotatedBitmapHashCode) {
				// then recycle the original bitmap
				if (originalBitmap != null && !originalBitmap.isRecycled()) {
					// The unrotated copy is freed only when createBitmap returned a different
					// object, which happens when the matrix is not the identity.
					originalBitmap.recycle();
				}
			}
			
			Trace.d("JU", "The rotated bitmap is " + rotBitmap);
		} catch (Exception e) {
			e.printStackTrace();
			rotBitmap = null;
		}
		return rotBitmap;
	}
	
	/**
	 * Returns the SHA-1 of the UTF-8 bytes as lowercase hex, or "" on error.
	 * BigInteger.toString(16) drops leading zeros, so the result can be shorter than 40
	 * characters.
	 */
	public static String getPasscodeHash(String passcode) {
		String digest = "";
		try
		{
			MessageDigest cript = MessageDigest.getInstance("SHA-1");
			cript.reset();
			cript.update(passcode.getBytes("UTF8"));
			digest = new BigInteger(1, cript.digest()).toString(16);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return digest;
	}

	/**
	 * Pending task from ClearAccess that clears the passcode flag later. IsAccessGranted cancels
	 * it when access is granted.
	 */
	private static Timer accessControlTimer = null;

	/**
	 * Returns true immediately when the lock setting is off, no user is logged in, or the passcode
	 * was already entered. Otherwise it starts PasscodeLockActivity for a result, with
	 * nextActivity as the request code, and returns false.
	 */
	public static boolean IsAccessGranted(Activity context, int nextActivity) {
		User user = User.getInstance(context);
		
		Preferences preferences = Preferences.getInstance(context.getApplicationContext());
		boolean isAppLocked = preferences.getBoolean("security", false);
		
		boolean isAccessGranted = false;
		if (!isAppLocked || !user.isLoggedIn() || user.isPasscodeChecked)
		{
			// Cancelling here stops a pending ClearAccess from clearing the flag while the app is
			// in use again.
			if (accessControlTimer != null)
			{
				accessControlTimer.cancel();
				accessControlTimer = null;
			}
			isAccessGranted = true;
		}
		else
		{
			Intent intent = new Intent(context, PasscodeLockActivity.class);
			intent.putExtra("requestCode", 1);
			// The caller learns the result in onActivityResult under the nextActivity request
			// code.
			context.startActivityForResult(intent, nextActivity);
		}
		
		return isAccessGranted;
	}
	
	/**
	 * Decodes a file downsampled to about squareDimension. It uses 1 when the size is unknown
	 * (width -1 or 0) and returns null if the real decode fails.
	 */
	public static Bitmap getBitmapFromFile(String imagePath, int squareDimension) {
		Bitmap rawImage = null;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		
    	File bitmapFile = new File(imagePath);
    	
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), bitmapOptions);
		if (bitmapOptions.outWidth == -1) {
			Trace.d("Async", "Options error");
		}
		
		if (bitmapOptions.outWidth != -1 && bitmapOptions.outWidth != 0) {
			bitmapOptions.inSampleSize = calculateInSampleSizeCeil(bitmapOptions, squareDimension, squareDimension);
		} else {
			bitmapOptions.inSampleSize = 1;
		}
		// RGB_565 halves memory compared with ARGB_8888 but has no alpha channel.
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565 ;
		
		// now decode for real with this correct sample
		bitmapOptions.inJustDecodeBounds = false;
		rawImage = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), bitmapOptions);
		
		return rawImage;
	}

	/**
	 * Schedules the passcode flag to be cleared after the "security_require" preference in
	 * seconds, replacing any pending timer. It does nothing when no User exists yet.
	 */
	public static void ClearAccess() {
		
		if (!User.isExists())
			return;

		Preferences preferences = Preferences.getInstance(null);
		String strSeconds = preferences.getString("security_require", "0");
		// A value that is not a number throws NumberFormatException out of this method.
		int seconds = Integer.parseInt(strSeconds);
		
		if (accessControlTimer != null) {
			accessControlTimer.cancel();
		}
		// A new Timer is created each time because a cancelled Timer cannot schedule again.
		accessControlTimer = new Timer();
		accessControlTimer.schedule( new TimerTask()
		{
			public void run()
			{
				// This runs on the Timer's own thread, not the main thread.
				User user = User.getInstance(null);
				user.isPasscodeChecked = false;
			}

		}, seconds * 1000);
		
	}

	public static void GrantAccess() {

		User user = User.getInstance(null);
		user.isPasscodeChecked = true;
		
	}

	/**
	 * Returns whatever code was last set, which stays until it is changed.
	 */
	public static int getPendingAction() {
		return pendingAction;
	}

	public static void setPendingAction(int pendingAction) {
		JulietUtilities.pendingAction = pendingAction;
	}

	public static Bundle getPendingBundle() {
		return pendingBundle;
	}

	/**
	 * The same bundle object is stored and returned as is.
	 */
	public static void setPendingBundle(Bundle bundle) {
		JulietUtilities.pendingBundle = bundle;
	}
	
	/**
	 * Chooses a decode sample size from the shorter side, rounding up, so the result is at most
	 * the requested size. A 1000x500 image with 200x200 gives ceil(500/200) = 3, which is about
	 * 333x166.
	 */
	public static int calculateInSampleSizeCeil(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // An image no larger than the request in both dimensions keeps a sample size of 1.
	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            inSampleSize = (int) Math.ceil( (float) height / (float) reqHeight);
	        } else {
	        	inSampleSize = (int) Math.ceil( (float) width / (float) reqWidth);
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Same as the Ceil variant but rounds down, so the result stays at least the requested size.
	 * 1000x500 with 200x200 gives floor(2.5) = 2, which is about 500x250.
	 */
	public static int calculateInSampleSizeFloor(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            inSampleSize = (int) Math.floor( (float) height / (float) reqHeight);
	        } else {
	        	inSampleSize = (int) Math.floor( (float) width / (float) reqWidth);
	        }
	    }
	    return inSampleSize;
	}
	
    /**
     * Draws the source into a new ARGB bitmap as a filled circle centered on the canvas with
     * radius width/2. The area outside the circle stays transparent.
     */
    public static Bitmap makeBitmapCircle(Bitmap originalBitmap, int width, int height) {
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // CLAMP repeats edge pixels if the circle reaches past the source. The shader maps source
        // pixels 1:1, so the source should be the target size.
        BitmapShader shader = new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) ;

        Canvas c = new Canvas(finalBitmap);
        // draw the bitmap-shaded circle
        c.drawCircle(width / 2, height / 2, width / 2, paint);

        return finalBitmap;
    }
	
	/**
	 * A network that is still connecting also counts as online.
	 */
	public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	
	/**
	 * Counts activities between onActivityStart and onActivityStop. Every start needs a matching
	 * stop, or isAppInForeground stays true.
	 */
	private static int activityCount = 0;
	
	public static void onActivityStart() {
		activityCount++;
	}
	
	public static void onActivityStop() {
		activityCount--;
	}
	
	public static boolean isAppInForeground() {
		return activityCount != 0;
	}
	
	/**
	 * Formats a duration as minutes:seconds with two-digit seconds. For example, 125000 ms gives
	 * 2:05.
	 */
	public static String getLengthText(long lengthInMillis) {
		// The cast applies to lengthInMillis before the division.
		int minutes = (int) lengthInMillis / 60000;
		int seconds = (int) ((lengthInMillis / 1000) % 60);
		
		Formatter f = new Formatter();
		f = f.format("%d:%02d", minutes, seconds);
		f.flush();
		return f.toString();
	}
	
	/**
	 * Copies src to dest byte for byte, replacing dest. Both streams are closed even if the copy
	 * fails, and IOExceptions reach the caller.
	 */
	public static void copyFile(String src, String dest) throws IOException{
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = null;
        try {
        out = new FileOutputStream(dest);
        
        byte[] buffer = new byte[1024];
        int len;
        int written = 0;
        while((len = in.read(buffer)) > 0) {
        	written += len;
        	out.write(buffer, 0, len);
        	// written is never reset, so once 20 KB have been copied every later chunk is flushed.
        	if (written > 20*1024)
        	{
        		out.flush();
        	}
        }
        } finally {
            try {
                in.close();
            } finally {
                if (out != null) out.close();
            }
        }
	}
	
	/**
	 * Appends "1" to the given id. With null, it appends "1" to the current time in milliseconds,
	 * so "abc" becomes "abc1".
	 */
	public static String getGeneratedItemID(String itemID) {
		String generatedItemID = null;
		if (itemID == null) {
			Calendar calendar = Calendar.getInstance();
	        long timestamp = calendar.getTimeInMillis();
			generatedItemID = new StringBuilder(String.valueOf(timestamp)).append("1").toString();
		} else {
			generatedItemID = new StringBuilder(itemID).append("1").toString();
		}
		
		return generatedItemID;
	}
	
	/**
	 * Makes a bitmap background tile in both directions. Other drawable types are left alone.
	 */
	public static void fixBackgroundRepeat(View view) {
	    if (view != null) {
	        Drawable bg = view.getBackground();

	        if (bg != null) {
	            if (bg instanceof BitmapDrawable) {
	                BitmapDrawable bmp = (BitmapDrawable) bg;

	                // mutate gives this view its own drawable state, so the tile mode does not
	                // change other views that loaded the same resource.
	                bmp.mutate(); // make sure that we aren't sharing state anymore
	                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	            }
	        }
	    }
	}
	
	private static final Set<String> emojiProcessingSet = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Wraps the string in a new builder and adds emoji image spans to it.
	 */
	public static SpannableStringBuilder updateEmojiString(final Context context, String inputString, final boolean useSmallEmojis) {
		return updateEmojiString(context, new SpannableStringBuilder(inputString), useSmallEmojis);
	}

	
	/**
	 * Scans the text and attaches an ImageSpan over each char pair or single char whose code is a
	 * key in EmojiMapping.emoticonMapping. The text itself is unchanged, and the same builder is
	 * returned.
	 */
	public static SpannableStringBuilder updateEmojiString(final Context context, SpannableStringBuilder builder, final boolean useSmallEmojis) {
		int i;
		int resourceID;
		int key;
		int emoji;
		int emojiMapping4Size;
		int emojiMapping2Size;
		
	    // Spans do not change the text length, so computing it once is enough.
	    int len = builder.length();
	    for (i = 0; i < len; i++) {
	    	resourceID = -1;
	    	char current = builder.charAt(i);
	    	if (i != builder.length()-1) {
	    		char next = builder.charAt(i+1);
	    		// Two UTF-16 units are packed into one int key. For example, the pair
	    		// 0xD83D,0xDE00 becomes 0xD83DDE00.
	    		emoji = ((0xffff & current) << 16) | (0xffff & next);
	    	
	    		// A linear scan over every mapping key for each position, so cost grows with text
	    		// length times mapping size.
	    		emojiMapping4Size = EmojiMapping.emoticonMapping.size();
	    		for(int j = 0; j < emojiMapping4Size; j++) {
	    			key = EmojiMapping.emoticonMapping.keyAt(j);
	    			if(emoji == key) {
	    				resourceID = EmojiMapping.emoticonMapping.get(key);
	    				ImageSpan span = null;
	    				if (useSmallEmojis) {
	    					span = new ImageSpan(context, EmojiMapping.smallEmoticonBitmapMapping.get(key));
	    				} else {
	    					span = new ImageSpan(context, resourceID);
	    				}

	    				builder.setSpan(span, i, i+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    				// Skips the second char of the matched pair so it is not looked up again
	    				// on its own.
	    				i++;
	    				break;
	    			}
	    		}
	    	}
	    	// A single char is looked up only when no two-char key matched at this position,
	    	// including the last position.
	    	if (resourceID == -1){
	    		// The key is the char's 16-bit value, which is the same as a two-char key with a
	    		// zero high half.
	    		emoji = current & 0xffff;
		    	emojiMapping2Size = EmojiMapping.emoticonMapping.size();
	
	    		for(int j = 0; j < emojiMapping2Size; j++) {
	    			key = EmojiMapping.emoticonMapping.keyAt(j);
	    			if(emoji == key){
	    				ImageSpan span = null;
	    				if (useSmallEmojis) {
	    					span = new ImageSpan(context, EmojiMapping.smallEmoticonBitmapMapping.get(key));
	    				} else {
	    					span = new ImageSpan(context, EmojiMapping.emoticonMapping.get(key));
	    				}
	
	    				builder.setSpan(span, i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			    break;
	    			}
	    		}
	    	}
	    }

	    return builder;
	}

	/**
	 * Returns the SHA-1 of the string's bytes in the platform default charset as 40 lowercase hex
	 * digits, or null if SHA-1 is unavailable.
	 */
	public static String sha1Hash(String toHash){
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.reset();
			byte[] bytes = digest.digest(toHash.getBytes());
			hash = convertToHex(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return (hash);
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. The byte 0x3f gives "3f".
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte byteValue : data) {
			// Masking with 0x0F removes the sign extension, so a negative byte such as -1 still
			// gives 15, which is "f".
			int halfbyte = (byteValue >>> 4) & 0x0F;
			int two_halfs = 0;
			// two_halfs makes the loop run exactly twice: once for the high nibble and once for
			// the low nibble.
			do {
				buf.append((halfbyte >= 0) && (halfbyte <= 9) ? (char)('0' + halfbyte) : (char)('a' + (halfbyte - 10)));
				halfbyte = byteValue & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Deletes a timeline item and its local files. Items that failed to send, or that have state
	 * 3, are removed locally only. Others need a successful server delete first.
	 */
	public static boolean deleteEvent(Activity activity,TimelineItem item){

		boolean result = false;
		Romeo romeo = Romeo.getInstance(activity);
		Database dbAdapter = Database.getInstance(activity);
		// If the local delete throws, it is only logged, and the files are still removed.
		if (item.isSendError || item.state==3) {
			// if this was one that was sent in error then simply delete it
			// from the DB
			try {
				dbAdapter.deleteTimelineItem(item.itemId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			result = true;
		} else {
			// When the server call fails, result stays false and nothing local is touched.
			JulietResponse response = romeo.deleteEvent(item.itemId);
			if (response.didSucceed()) {
				// The data field is a JSONArray; a single "delete" event
				// names the item to remove from the DB.

				JSONArray arrayEvents = (JSONArray)response.getData();
				// Any other number of events leaves the database unchanged. The server call still
				// counts as success.
				if (arrayEvents.length() == 1) {
					try {
						JSONObject jsonObject = arrayEvents.getJSONObject(0);
						String eventType = jsonObject.getString("eventType");
						if (eventType.equalsIgnoreCase("delete")) {
							String itemID = jsonObject.getString("text");
							dbAdapter.deleteTimelineItem(itemID);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				result = true;
			}
		}
		
		if (result){
			// now delete the actual files corresponding to this item
			String baseDirectory = activity.getFilesDir() + File.separator;
			// The item id is the filename of its base file. Video items also have "<id>.mp4" and a
			// "<id>.mp4thumb" thumbnail.
			String filePath = baseDirectory + item.itemId;
			String videoFilePath = filePath + ".mp4";
			String videoThumbFilePath = videoFilePath + "thumb";

			File file = new File(filePath);
			File videoFile = new File(videoFilePath);
			File videoThumbFile = new File(videoThumbFilePath);
			if (file.exists()) {
				file.delete();
			}

			if (videoFile.exists()) {
				videoFile.delete();
			}

			if (videoThumbFile.exists()) {
				videoThumbFile.delete();
			}
		}

		return result;
	}
	/**
	 * Reads the whole vCard stream as text, returning "" if it cannot be opened. Each byte becomes
	 * one char, so multi-byte UTF-8 characters appear as several chars.
	 */
	public static String getInformationFromVCard(Context context, Uri vcardUri){
		String vcardString = "";
		try {
			InputStream is = new BufferedInputStream(context.getContentResolver().openInputStream(vcardUri));
			StringBuffer fileContent = new StringBuffer("");
			try {
				int ch;
				// Single-byte reads go through the BufferedInputStream, so the device is not hit
				// for every byte.
				while( (ch = is.read()) !=  -1) {
					fileContent.append((char)ch);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

			vcardString = new String(fileContent);
			Trace.d(null, "data: " + vcardString);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		return vcardString;
	}


	public static String getFormattedTimeLength(long lengthInMillis) {
		return getLengthText(lengthInMillis);
	}

	/**
	 * Returns false only for locale countries US, LR and MM, and true for every other country,
	 * including an empty one.
	 */
	public static boolean isMetric() {
		String country = Locale.getDefault().getCountry();
		return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
	}

	/**
	 * Great-circle distance by the haversine formula on a sphere of radius 6371000 m. One degree
	 * of latitude along a meridian gives about 111195 m.
	 */
	public static double getDistanceInMetres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		// a is the squared half-chord between the points. atan2 below turns it into the central
		// angle.
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static double getDistanceInMiles(double lat1, double lon1, double lat2, double lon2) {
		// 1609.344 metres make one international mile.
		return getDistanceInMetres(lat1, lon1, lat2, lon2) / 1609.344;
	}

	/**
	 * Returns whether the package manager knows the package. It is only true when getPackageInfo
	 * does not throw NameNotFoundException.
	 */
	public static boolean isPackageExisted(Activity activity, String packageName) {
		try {
			activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * null returns false instead of throwing. Otherwise the whole string must match the platform
	 * email pattern.
	 */
	public static boolean validateEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Delegates to MediaHelper, passing false for its last flag.
	 */
	public static void downloadItem(Context context, String itemId, boolean isHighPriority) {
		MediaHelper.downloadTimelineItem(context, itemId, isHighPriority, false);
	}

	/**
	 * Reads a private app file as UTF-8. It returns null on any IOException, including a missing
	 * file.
	 */
	public static String readStringFromFile(Context context, String fileName) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			FileInputStream fis = context.openFileInput(fileName);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}
			fis.close();
			return baos.toString("UTF-8");
		} catch (IOException e) {
			Trace.d(TAG, "Could not read " + fileName + ": " + e);
			return null;
		}
	}

	/**
	 * Writes UTF-8 text to a private app file, replacing its contents. Failures are only logged.
	 */
	public static void writeStringToFile(Context context, String fileName, String string) {
		try {
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(string.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			Trace.d(TAG, "Could not write " + fileName + ": " + e);
		}
	}

	/**
	 * Box-blurs a mutable ARGB copy with a window of 2*radius+1, so the source is left unchanged.
	 * A horizontal pass and a vertical pass are run as two row passes through a transpose.
	 */
	public static Bitmap fastblur(Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// temp holds the transposed (h x w) result between the two passes.
		int[] pixels = new int[w * h], temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The second call swaps the width and height arguments: its rows are the original columns,
		// and it transposes back into pixels.
		boxBlurRows(pixels, temp, w, h, radius);
		boxBlurRows(temp, pixels, h, w, radius);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs large radii faster by blurring a smaller copy and scaling it back up. Radius 25 gives
	 * scale 2, so a half-size image is blurred with radius 12.
	 */
	public static Bitmap fastblur1(Bitmap source, int radius) {
		int scale = Math.max(1, radius / 10);
		// The max(1, ...) keeps the scaled dimensions at least 1 pixel for tiny sources.
		Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / scale), Math.max(1, source.getHeight() / scale), true);
		Bitmap blurred = fastblur(small, radius / scale);
		if (small != source) small.recycle();
		// Bilinear upscaling back to the source size also smooths the result.
		Bitmap result = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
		if (result != blurred) blurred.recycle();
		return result;
	}

	// Box-blurs each row of in (w x h) and writes it transposed into out (h x w).
	private static void boxBlurRows(int[] in, int[] out, int w, int h, int r) {
		// Each output is the average of 2r+1 samples. For r=1 this is three pixels.
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			// Running sums per channel for the current row. Alpha uses >>> so it stays
			// non-negative.
			int row = y * w, a = 0, red = 0, g = 0, b = 0;
			// Primes the window for x=0. Indices before the row start are clamped to the first
			// pixel, so with r=1 the sum is p0+p0+p1.
			for (int i = -r; i <= r; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Writing at x*h+y stores pixel (x,y) at row x, column y of the h x w output,
				// which is the transpose.
				out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
				// Slides the window right by one: the pixel at x+r+1 comes in and the one at x-r
				// goes out, both clamped to the row's ends.
				int p1 = in[row + Math.min(x + r + 1, w - 1)], p2 = in[row + Math.max(x - r, 0)];
				a += (p1 >>> 24) - (p2 >>> 24); red += ((p1 >> 16) & 0xff) - ((p2 >> 16) & 0xff);
				g += ((p1 >> 8) & 0xff) - ((p2 >> 8) & 0xff); b += (p1 & 0xff) - (p2 & 0xff);
			}
		}
	}
}
