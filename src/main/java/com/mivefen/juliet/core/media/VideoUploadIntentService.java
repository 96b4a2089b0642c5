/*
 * Uploads one video timeline item per queued Intent and shows its progress in a foreground
 * notification. onCreate caches the Database, Romeo, broadcast and notification handles.
 * onHandleIntent loads the item, registers the inner receiver for local progress broadcasts,
 * starts foreground and calls Romeo.sendVideo. The receiver reads the shared item field to keep
 * only broadcasts for that item, and it updates the same notification. On success the local row is
 * replaced by the server's item and the cached video files are renamed to the new ID; on failure
 * the row is flagged with a send error; a timeline-updated broadcast follows either way.
 */
package com.mivefen.juliet.core.media;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.R;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.TimelineItem;

import java.io.File;

import org.json.JSONObject;

public class VideoUploadIntentService extends IntentService {
	public static final String EXTRA_ITEM_ID = "itemId";
	
	private static final int NOTIFICATION_ID = 1;
	private Database database;
	private Romeo romeo;
	/**
	 * Set at the start of each onHandleIntent and read by the receiver to match progress
	 * broadcasts to the upload in flight.
	 */
	private TimelineItem item;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created once per service instance and registered and unregistered again for each Intent.
	 */
	private LocalBroadcastReceiver localBroadcastReceiver = new LocalBroadcastReceiver();
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private String textComplete;
	
	private class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getIntExtra("action", -1);
			String itemID = intent.getStringExtra("itemID");
			
			// 6002: progress of a video upload
			if(action == JulietConfig.SEND_PROGRESS
					&& item != null && item.itemId.equalsIgnoreCase(itemID)) {
				int current = intent.getIntExtra("current", 0);
				// Total defaults to 1 so that a broadcast without it does not divide by zero.
				int total = intent.getIntExtra("total", 1);
				
				// Computed in float so that current * 100 cannot overflow an int; for example,
				// current 512 and total 2048 give 25.
				int percent = (int)((current * 100f) / total);
	
				// Clamps reports where current exceeds total, so the bar never passes its maximum
				// of 100.
				if(percent > 100) {
					percent = 100;
				}
				notificationBuilder.setProgress(100, percent, false);
				notificationBuilder.setContentText("" + percent + "% " + textComplete);
				notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
			}
			
		}
	}
	
	
	
	public VideoUploadIntentService() {
		super(VideoUploadIntentService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		database = Database.getInstance(getApplicationContext());
		romeo = Romeo.getInstance(getApplicationContext());
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		textComplete = getString(R.string.complete);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// If no row matches the ID, item is null, the next line throws, and the catch below
			// ends the call.
			item = database.getTimelineItem(intent.getStringExtra(EXTRA_ITEM_ID));
			
			if("media".equalsIgnoreCase(item.eventType)
					&& "video".equalsIgnoreCase(item.mediaType)) {
				localBroadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter("com.mivefen.juliet.progress_updates"));

				startForeground(NOTIFICATION_ID, notificationBuilder
					.setContentTitle(getText(R.string.couple_video_upload))
					.setContentText("0% " + textComplete)
					.setProgress(100, 0, false)
					.setSmallIcon(android.R.drawable.stat_sys_upload)
					.build());
				
				Trace.d(null, "Uploading video: " + item.file);
				// 3: video file, 4: video thumbnail
				String oldVideoPath = MediaHelper.getFilePathForItemId(this, item.itemId, MediaHelper.VIDEO);
				String oldVideoThumbnailPath = MediaHelper.getFilePathForItemId(this, item.itemId, MediaHelper.VIDEO_THUMB);
				
				JulietResponse result = romeo.sendVideo(item.itemId, item.file, item.mediaLength);
				if(result.didSucceed()) {
					TimelineItem newTimelineItem = new TimelineItem((JSONObject)result.getData());
					
					// Delete then insert because the server's item may carry a different itemId
					// than the local placeholder.
					database.deleteTimelineItem(item.itemId);
					database.insertTimelineItem(newTimelineItem);
	
					// Moves the already cached video and thumbnail to the new ID's paths so they
					// need not be downloaded again.
					new File(oldVideoPath).renameTo(new File(MediaHelper.getFilePathForItemId(this, newTimelineItem.itemId, MediaHelper.VIDEO)));
					new File(oldVideoThumbnailPath).renameTo(new File(MediaHelper.getFilePathForItemId(this, newTimelineItem.itemId, MediaHelper.VIDEO_THUMB)));
					
					Trace.d(null, "Uploaded video: " + item.file);
				}
				else {
					// The local row stays in place and is only flagged, so the item remains in the
					// timeline.
					database.updateSendError(true, item.itemId);
					Trace.d(null, "Error uploading video: " + item.file + " " + result.getErrorMessage());
				}
					
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.mivefen.juliet.action.TIMELINE_UPDATED"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs on every path, including exceptions, so neither the receiver nor the foreground
			// notification outlives this Intent.
			localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
			stopForeground(true);
		}
	}
}
