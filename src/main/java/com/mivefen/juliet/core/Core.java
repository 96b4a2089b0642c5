/*
 * Holds app-wide startup state. init stores the notification manager, starts crash reporting and
 * probes WebP decoding support. It then schedules follow-up work through GrandCentralDispatch:
 * emoticon loading on the UI thread after 500 ms, a low-priority settings update, and after 5000
 * ms analytics logging plus removal of old cache files, a local database and a stored preference.
 */
package com.mivefen.juliet.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.model.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class Core {
	
	public static boolean isDebugBuild = false;
	public static boolean isWebpSupported = false;
	private static BaseNotificationManager notificationManager;
	
	/**
	 * initLight skips the WebP probe and the deferred jobs; until it has run,
	 * getNotificationManager returns null.
	 */
	public static void initLight(Context context, BaseNotificationManager notificationManager) {
		if(notificationManager == null) {
			throw new NullPointerException("notificationManager cannot be null.");
		}
		Core.notificationManager = notificationManager;
		Analytics.init(context);
	}
	
	public static void init(final Context context, BaseNotificationManager notificationManager) {
		initLight(context, notificationManager);
		
		GrandCentralDispatch.runOnUiThreadDelayed(new Dispatchable() {
			@Override
			public void run() {
				Emoticons.init(context);
			}
		}, 500);
		// Runs synchronously. The test image must decode to a non-null bitmap and the device must
		// report API level 18 or higher, so API 17 gives false even when decoding works.
		isWebpSupported = BitmapFactory.decodeResource(context.getResources(), R.drawable.webp_support_test) != null && Build.VERSION.SDK_INT > 17;
		GrandCentralDispatch.runInBackgroundLow(new Dispatchable() {
			@Override
			public void run() {
				User.getInstance(context).updateSettingsIfNeeded();
			}
		});
		GrandCentralDispatch.runInBackgroundLowDelayed(new Dispatchable() {
			@Override
			public void run() {
				// The support event is logged on SDK 14 and up; the not-supported event only when isWebpSupported is false.
				if(android.os.Build.VERSION.SDK_INT >= 14) {
					Analytics.startSession(context);
					Map<String, String> params = new HashMap<String, String>(); 
					params.put("Supported", isWebpSupported ? "Yes" : "No");
					Analytics.logEvent("ANDROID_4+_WEBP_SUPPORT", params);
					if(!isWebpSupported) {
						params = new HashMap<String, String>(); 
						params.put("Version", android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")");
						Analytics.logEvent("ANDROID_4+_WEBP_NOT_SUPPORTED", params);
					}
					Analytics.endSession(context);
				}
				cleanUniversalImageLoaderDiscCache(context);
				// These removals run on every init, not just once; deleting an absent database or
				// removing an absent key does nothing further.
				context.deleteDatabase("JUDBLocal");
				Preferences prefs = Preferences.getInstance(context);
				prefs.remove("deviceKey");
			}
		}, 5000);
	}
	
	public static BaseNotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	// One-time wipe of the external and internal cache directories
	@SuppressWarnings("deprecation")
	private static void cleanUniversalImageLoaderDiscCache(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean check = prefs.getBoolean("cleanedUniversalImageLoader", false);
		// The flag lives in the default SharedPreferences and is set even when deletions fail, so
		// the wipe is attempted at most once until app data is cleared.
		if(!check) {
			try{
				final String extCacheDir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/cache";
				File extCacheDirFile = new File(extCacheDir); 
				// Only direct children are deleted, and a subdirectory that still holds files is
				// not removed. listFiles returns null for a missing directory, and the resulting
				// exception is swallowed so the internal cache pass still runs.
				for (File fileToDelete : extCacheDirFile.listFiles()) { 
					fileToDelete.delete(); 
				} 
			} catch (Exception e) {}
			try{
				File cacheDirFile = context.getCacheDir();
				for (File fileToDelete : cacheDirFile.listFiles()) { 
					fileToDelete.delete(); 
				} 
			} catch (Exception e) {}
			prefs.edit().putBoolean("cleanedUniversalImageLoader", true).commit();
			
		}
	}
}
