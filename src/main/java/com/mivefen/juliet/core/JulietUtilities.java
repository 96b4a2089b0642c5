package com.mivefen.juliet;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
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
import android.view.View;
import android.view.ViewGroup;

import com.mivefen.juliet.activity.PasscodeLockActivity;
import com.mivefen.juliet.model.StickerManifest;
import com.mivefen.juliet.model.StickerPack;
import com.mivefen.juliet.model.TimelineItem;
import com.mivefen.juliet.model.User;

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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.util.SparseArray;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The utility function class for the application: uncategorized functions
 * 
 * This class is used like a standard function library would be.
 */
public class JulietUtilities {
	private static final String TAG = "Utilities";
	
	public static void deleteStickerPack(Context context, StickerPack stickerPack) {
		String stickerFolderPath = context.getFilesDir() + File.separator + "stickers";
		File stickerFolder = new File(stickerFolderPath);
		
		// if the stickers folder exists delete the pack folder
		if (stickerFolder.exists()) {
			String stickerPackFolderPath = stickerFolderPath + File.separator + stickerPack.getId() + File.separator;
			File stickerPackFolder = new File(stickerPackFolderPath);
			recursiveDelete(stickerPackFolder);
		}
		
		stickerPack.setStatus(0);
	}
	
	public static void recursiveDelete(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            recursiveDelete(child);

	    fileOrDirectory.delete();
	}
	
	public static void downloadStickerPack(Context context, int packId) {
		StickerPack stickerPack = StickerManifest.getInstance(context).getPackById(packId);
		
		if (stickerPack.getStatus() != 2 &&
				stickerPack.getStatus() != 1) {
			GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
				@Override
				public void run() {
					final long td1 = System.currentTimeMillis();
					StickerPack stickerPack = StickerManifest.getInstance(context).getPackById(packId);
			
					if (stickerPack.getStatus() == 0) {
						stickerPack.setStatus(1);
						
						InputStream is = null;
						ZipInputStream zis = null;
						OutputStream os = null;
						
						String stickerPackFolderPath = context.getFilesDir() + File.separator +
								"stickers" + File.separator + packId + File.separator;
						
						try {
							String downloadUrl = stickerPack.getDownloadUrl();
							Trace.d(null, "Sticker pack download url is " + downloadUrl);
							
							// create the sticker pack folder
							File stickerPackFolder = new File(stickerPackFolderPath);
							stickerPackFolder.delete();
							stickerPackFolder.mkdirs();
							String stickerPackCanonicalPath = stickerPackFolder.getCanonicalPath();
							
							URL url = new URL(downloadUrl);
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setDoInput(true);
							urlConnection.connect();
							
							// get the inputstream
							is = urlConnection.getInputStream();
							zis = new ZipInputStream(new BufferedInputStream(is));
							
							byte[] data = new byte[2048];
							// extract the streams
							ZipEntry ze = null;
							while((ze = zis.getNextEntry()) != null) {
								String fileName = ze.getName();
								Trace.d(null, "Unzipping " + fileName);

								fileName = fileName.replace(".png", "");
								fileName = fileName.replace(".webp", "");
								
								File target = new File(stickerPackFolderPath + fileName);
								String targetCanonicalPath = target.getCanonicalPath();
								if (!targetCanonicalPath.equals(stickerPackCanonicalPath) &&
										!targetCanonicalPath.startsWith(stickerPackCanonicalPath + File.separator)) {
									throw new IOException("Zip entry outside of sticker pack folder: " + ze.getName());
								}
								
								if (ze.isDirectory()) {
									File folder = target;
									if (!folder.isDirectory()) {
										folder.mkdirs();
									}
								} else {
									os = new BufferedOutputStream(new FileOutputStream(target), data.length);
									int numRead = 0;
									while ((numRead = zis.read(data)) != -1) {
										os.write(data, 0, numRead);
									}
									
									os.flush();
									os.close();
									zis.closeEntry();
								}

							}
							
							stickerPack.setStatus(2);
							
							// send a broadcast
							Intent intent = new Intent();
							intent.setAction("com.mivefen.juliet.sticker_updates");
							intent.putExtra("action", 8001);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();
							File stickerPackFolder = new File(stickerPackFolderPath);
							stickerPackFolder.delete();
							stickerPack.setStatus(0);
						} finally {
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
						final long td2 = System.currentTimeMillis();
						Trace.v(null, "Pack downloaded in " + (td2 - td1) + " milliseconds");
					}
				}
			});
		}
	}
	
	public static void downloadStoreManifest(Context context) {
		try {
			Romeo romeo = Romeo.getInstance(context);
			JulietResponse response = romeo.basicGet(JulietConfig.STORE_MANIFEST_URL);
			if (response.didSucceed()) {
				Object data = response.getData();
				if (data != null && data instanceof String) {
					String resultString = (String) data;
					
					// update the store sync time
					Preferences preferences = Preferences.getInstance(context);
					preferences.setLong("store_manifest_sync_time", System.currentTimeMillis());
					
					// write the result string to the file system
					writeStoreManifest(context, resultString);
					
					// update the StickerManifest with the StoreManifest
					StickerManifest stickerManifest = StickerManifest.getInstance(context);
					ArrayList<StickerPack> oldDownloadedStickerPacks = stickerManifest.getDownloadedStickerPacks();
					SparseArray<StickerPack> oldDownloadedStickerPacksDictionary = new SparseArray<StickerPack>(oldDownloadedStickerPacks.size());
					for (StickerPack stickerPack : oldDownloadedStickerPacks) {
						oldDownloadedStickerPacksDictionary.put(stickerPack.getId(), stickerPack);
					}
					stickerManifest.updateStickerManifest(context, resultString);
					ArrayList<StickerPack> downloadedStickerPacks = stickerManifest.getDownloadedStickerPacks();
					
					// download the packs that have new versions
					for (StickerPack stickerPack : downloadedStickerPacks) {
						StickerPack oldStickerPack = oldDownloadedStickerPacksDictionary.get(stickerPack.getId());
						if (oldStickerPack != null && stickerPack.getVersion() > oldStickerPack.getVersion()) {
							downloadStickerPack(context, stickerPack.getId());
							Trace.v(null, "Re-downloading pack " + stickerPack.getName() + " as version has changed from " + oldStickerPack.getVersion() + " to " + stickerPack.getVersion());
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	public static synchronized String readStoreManifest(Context context) {
		String result = null;
		
		FileInputStream fis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(100 * 1024);
		try {
			fis = context.openFileInput("store_manifest");
			byte[] buffer = new byte[4096];
			int read = 0;
			while ((read = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}
			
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
	
	public static void printViewHierarchy(ViewGroup viewGroup, String indent, int recursionLevel) {
		
		if (recursionLevel == 0)
			return;
		
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            
            String what = indent + " | " + "[" + i + "/" + (viewGroup.getChildCount() - 1) + "] " + child.getClass().getSimpleName() + " " + child.getId();
            String rec = indent + " | " + "[" + i + "/" + (viewGroup.getChildCount() - 1) + "] ";
            Trace.d(TAG, what);
            
            if (child instanceof ViewGroup) {
            	printViewHierarchy((ViewGroup)child, rec, recursionLevel - 1);
            }
        }
    }
	
	public static void showError(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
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
	
	public static final int PENDING_NONE = 0;
	public static final int PENDING_THUMBKISS = 1;
	public static final int PENDING_LIVESKETCH = 2;
	public static final int PENDING_TODO = 3;
	public static final int PENDING_DATE = 4;
	
	private static int pendingAction = PENDING_NONE;
	private static Bundle pendingBundle = null;
	public static boolean inTimeline = false;
	
	
	public static String getPath(Activity context, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
		
		if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
			uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		}
		
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			String result = uri.getPath();
			if (cursor.getColumnCount() > 0) {
				cursor.moveToFirst();
				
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
	
	public static Bitmap getSquareBitmap(Bitmap src, int imageSize) {
		if (src == null)
			return null;
		
		int minValue;
		if (src.getWidth() > src.getHeight()) {
			minValue = src.getHeight();
		} else {
			minValue = src.getWidth();
		}
		
		// create the thumbail
		Bitmap tempBitmap = ThumbnailUtils.extractThumbnail(src, minValue, minValue);
		int tempBitmapHashCode = tempBitmap.hashCode();
		Bitmap finalBitmap = tempBitmap;
		if (imageSize != -1) finalBitmap = Bitmap.createScaledBitmap(tempBitmap, imageSize, imageSize, false);
		int finalBitmapHashcode = finalBitmap.hashCode();
		
		// if the hashcodes are different then recycle
		if (tempBitmapHashCode != finalBitmapHashcode) {
			if (tempBitmap != null && !tempBitmap.isRecycled()) {
				tempBitmap.recycle();
			}
		}
		return finalBitmap;
	}
	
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
	
	public static String writeBitmapToID(Context context, Bitmap bitmapToWrite, String filename) {
		File file = context.getFilesDir();
		String filePath = file.getAbsolutePath() + File.separator + filename;
		return writeBitmapToFile(context, bitmapToWrite, filePath);
	}

	
	public static String writeBitmapToFile(Context context, Bitmap bitmapToWrite, String filePath) {
		File outFile = null;
		if (bitmapToWrite != null) {
		    FileOutputStream out = null;
	
		    try {
		       outFile = new File(filePath);
		       out = new FileOutputStream(outFile.getAbsolutePath());
		       bitmapToWrite.compress(Bitmap.CompressFormat.PNG, 100, out);
		       out.flush();
		       out.close();
		    } catch (FileNotFoundException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
	    }
		
		return outFile != null ? outFile.getAbsolutePath() : null;
	}


	public static Bitmap getRotationAdjustedImage(Activity context, Uri uri, int squareDimension) {
		float rotation = 0;
		String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
		        rotation = cursor.getInt(0);
		    }
			cursor.close();	    
		} else {
			// we are trying to get the orientation from the exif data
			try {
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
		String imagePath = JulietUtilities.getPath(context, uri);
		
		Bitmap rotBitmap = null;
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		
		try {
			bitmapOptions.inJustDecodeBounds = true;
			if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
				InputStream is = context.getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(is, null, bitmapOptions);
			} else {
				BitmapFactory.decodeFile(imagePath, bitmapOptions);
			}
			if (bitmapOptions.outWidth == -1) {
				Trace.d("JU", "BitmapFactory options error");
			}
			
			bitmapOptions.inSampleSize = calculateInSampleSizeCeil(bitmapOptions, squareDimension, squareDimension);
			
			bitmapOptions.inJustDecodeBounds = false;
			Matrix matrix = new Matrix();
			if (rotation != 0) {
				matrix.preRotate((float)rotation);
			}

			Bitmap originalBitmap = null;
			if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
				InputStream is = context.getContentResolver().openInputStream(uri);
				originalBitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
			} else {
				originalBitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions);
			}
			
			if (bitmapOptions.outWidth <= 0 || bitmapOptions.outHeight <= 0) {
				return rotBitmap;
			}
			
			int originalBitmapHashCode = originalBitmap.hashCode();
			
			rotBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight, matrix, false);
			int rotatedBitmapHashCode = rotBitmap.hashCode();
			
			// if the hashcodes are different then recycle
			if (originalBitmapHashCode != rotatedBitmapHashCode) {
				// then recycle the original bitmap
				if (originalBitmap != null && !originalBitmap.isRecycled()) {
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

	private static Timer accessControlTimer = null;

	public static boolean IsAccessGranted(Activity context, int nextActivity) {
		User user = User.GetInstance(context);
		
		Preferences preferences = Preferences.getInstance(context.getApplicationContext());
		boolean isAppLocked = preferences.getBoolean("security", false);
		
		boolean isAccessGranted = false;
		if (!isAppLocked || !user.isLoggedIn() || user.isPasscodeChecked)
		{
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
			context.startActivityForResult(intent, nextActivity);
		}
		
		return isAccessGranted;
	}
	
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
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565 ;
		
		// now decode for real with this correct sample
		bitmapOptions.inJustDecodeBounds = false;
		rawImage = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), bitmapOptions);
		
		return rawImage;
	}

	public static void ClearAccess() {
		
		if (!User.isExists())
			return;

		Preferences preferences = Preferences.getInstance(null);
		String strSeconds = preferences.getString("security_require", "0");
		int seconds = Integer.parseInt(strSeconds);
		
		accessControlTimer = new Timer();
		accessControlTimer.schedule( new TimerTask()
		{
			public void run()
			{
				User user = User.GetInstance(null);
				user.isPasscodeChecked = false;
			}

		}, seconds * 1000);
		
	}

	public static void GrantAccess() {

		User user = User.GetInstance(null);
		user.isPasscodeChecked = true;
		
	}

	public static int getPendingAction() {
		return pendingAction;
	}

	public static void setPendingAction(int pendingAction) {
		JulietUtilities.pendingAction = pendingAction;
	}

	public static Bundle getPendingBundle() {
		return pendingBundle;
	}

	public static void setPendingBundle(Bundle bundle) {
		JulietUtilities.pendingBundle = bundle;
	}
	
	public static int calculateInSampleSizeCeil(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            inSampleSize = (int) Math.ceil( (float) height / (float) reqHeight);
	        } else {
	        	inSampleSize = (int) Math.ceil( (float) width / (float) reqWidth);
	        }
	    }
	    return inSampleSize;
	}
	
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
	
    public static Bitmap makeBitmapCircle(Bitmap originalBitmap, int width, int height) {
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) ;

        Canvas c = new Canvas(finalBitmap);
        // draw the bitmap-shaded circle
        c.drawCircle(width / 2, height / 2, width / 2, paint);

        return finalBitmap;
    }
	
	public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	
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
	
	public static String getLengthText(long lengthInMillis) {
		int minutes = (int) lengthInMillis / 60000;
		int seconds = (int) ((lengthInMillis / 1000) % 60);
		
		Formatter f = new Formatter();
		f = f.format("%d:%02d", minutes, seconds);
		f.flush();
		return f.toString();
	}
	
	public static void copyFile(String src, String dest) throws IOException{
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dest);
        
        byte[] buffer = new byte[1024];
        int len;
        int written = 0;
        while((len = in.read(buffer)) > 0) {
        	written += len;
        	out.write(buffer, 0, len);
        	if (written > 20*1024)
        	{
        		out.flush();
        	}
        }
        in.close();
        out.close();
	}
	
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
	
	public static void fixBackgroundRepeat(View view) {
	    if (view != null) {
	        Drawable bg = view.getBackground();

	        if (bg != null) {
	            if (bg instanceof BitmapDrawable) {
	                BitmapDrawable bmp = (BitmapDrawable) bg;

	                bmp.mutate(); // make sure that we aren't sharing state anymore
	                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	            }
	        }
	    }
	}
	
	private static final Set<String> emojiProcessingSet = Collections.synchronizedSet(new HashSet<String>());
	
	public static SpannableStringBuilder updateEmojiString(final Context context, String inputString, final boolean useSmallEmojis) {
		return updateEmojiString(context, new SpannableStringBuilder(inputString), useSmallEmojis);
	}

	
	public static SpannableStringBuilder updateEmojiString(final Context context, SpannableStringBuilder builder, final boolean useSmallEmojis) {
		int i;
		int resourceID;
		int key;
		int emoji;
		int emojiMapping4Size;
		int emojiMapping2Size;
		
	    int len = builder.length();
	    for (i = 0; i < len; i++) {
	    	resourceID = -1;
	    	char current = builder.charAt(i);
	    	if (i != builder.length()-1) {
	    		char next = builder.charAt(i+1);
	    		emoji = ((0xffff & current) << 16) | (0xffff & next);
	    	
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
	    				i++;
	    				break;
	    			}
	    		}
	    	}
	    	if (resourceID == -1){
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

	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte byteValue : data) {
			int halfbyte = (byteValue >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((halfbyte >= 0) && (halfbyte <= 9) ? (char)('0' + halfbyte) : (char)('a' + (halfbyte - 10)));
				halfbyte = byteValue & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static boolean deleteEvent(Activity activity,TimelineItem item){

		boolean result = false;
		Romeo romeo = Romeo.getInstance(activity);
		JulietDBAdapter dbAdapter = JulietDBAdapter.GetInstance(activity);
		if (item.isSendError() || item.getState()==3) {
			// if this was one that was sent in error then simply delete it
			// from the DB
			dbAdapter.deleteItem(item.getItemID());

			result = true;
		} else {
			JulietResponse response = romeo.deleteEvent(item.getItemID());
			if (response.didSucceed()) {
				// The data field is a JSONArray; a single "delete" event
				// names the item to remove from the DB.

				JSONArray arrayEvents = (JSONArray)response.getData();
				if (arrayEvents.length() == 1) {
					try {
						JSONObject jsonObject = arrayEvents.getJSONObject(0);
						String eventType = jsonObject.getString("eventType");
						if (eventType.equalsIgnoreCase("delete")) {
							String itemID = jsonObject.getString("text");
							dbAdapter.deleteItem(itemID);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				result = true;
			}
		}
		
		if (result){
			// now delete the actual files corresponding to this item
			String baseDirectory = activity.getFilesDir() + File.separator;
			String filePath = baseDirectory + item.getItemID();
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
	public static String getInformationFromVCard(Context context, Uri vcardUri){
		String vcardString = "";
		try {
			InputStream is = context.getContentResolver().openInputStream(vcardUri);
			StringBuffer fileContent = new StringBuffer("");
			try {
				int ch;
				while( (ch = is.read()) !=  -1) {
					fileContent.append((char)ch);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			vcardString = new String(fileContent);
			Trace.d(null, "data: " + vcardString);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		return vcardUri.getEncodedPath();
	}

}
