package com.mivefen.juliet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.model.TimelineItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

// extending IntentService lets us queue up multiple items without having to handle lifecycle management
// or manage threads
// this is useful because we don't want to bog down the UI thread
public class SendIntentService extends IntentService {
	
	private String TAG = "SendIntentService";
	private JulietDBAdapter dbAdapter = null;
	private Romeo romeo = null;
	
	public SendIntentService() {
		super("Send");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dbAdapter = JulietDBAdapter.GetInstance(getApplicationContext());
		romeo = Romeo.getInstance(getApplicationContext());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Notification notification = new NotificationCompat.Builder(this)
			.setTicker("Uploading Video")
			.setContentTitle("Uploading Video")
			.setContentText("Uploading Video")
			.setOngoing(true)
			.build();
		
		// Runs as a foreground service for the upload. The same id is removed by
		// stopForeground(true) at the end.
		startForeground(1234, notification);
		
		// Expects an "itemID" extra and an optional "thumb" file path.
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			Trace.d(TAG, "Bundle is null");
			return;
		}

		// get the item from the database
		String itemID = bundle.getString("itemID");
		TimelineItem item = dbAdapter.getItem(itemID);
		if (item == null) {
			Trace.d(TAG, "Item is null");
			return;
		}
		
		Trace.d(TAG, "Sending " + item.getEventType() + " - " + itemID);
		
		// check the event type
		String eventType = item.getEventType();
		// Only media items of type video are uploaded. Other items skip straight to the broadcast.
		if (eventType.equalsIgnoreCase("media")) {
			// check the media type
			String mediaType = item.getMediaType();
			if (mediaType.equalsIgnoreCase("video")) {
				// this is a video
				// handle the video send
				Trace.d(TAG, "Sending video " + item.getFile());
				JulietResponse response = romeo.SendVideo(item.getItemID(), item.getFile(), item.getMediaLength());
				if (response.didSucceed()) {
					// peel off the data and plug it into a timeline item
					JSONObject object = (JSONObject)response.getData();
					TimelineItem newItem = TimelineItem.getItemFromObject(object);
					
					// remove the old item and replace it with the new one
					dbAdapter.deleteItem(itemID);
					dbAdapter.insertItem(newItem);
					
					// copy the old cached file to the new ID
					File targetFile = getFilesDir();
					// The cached video is copied to <filesDir>/<newID>.mp4 so it can be found by
					// the new ID. A failed copy is only logged; the upload still counts.
					String targetStr = targetFile.getAbsolutePath() + File.separator + newItem.getItemID() + ".mp4";
					
					File localFile = new File(item.getFile());
					if (localFile.exists()) {
						try {
							Trace.d(TAG, "Copying file from " + localFile.getAbsolutePath() + " to " + targetStr);
							JulietUtilities.copyFile(localFile.getAbsolutePath(), targetStr);
							Trace.d(TAG, "Done Copying file from " + localFile.getAbsolutePath() + " to " + targetStr);
						}
						catch(IOException e) {
							e.printStackTrace();
						}
					}
					
					String thumbFile = null;
					if (bundle != null) {
						thumbFile = bundle.getString("thumb");
					}
					
					// save the thumbnail
					String targetThumb = getFilesDir() + File.separator + newItem.getItemID() + ".mp4thumb";
					if (thumbFile != null) {
						try {
							JulietUtilities.copyFile(thumbFile, targetThumb);
						}
						catch(IOException e) {
							e.printStackTrace();
						}
					}
					else {
						try {
							Bitmap thumbBmp = ThumbnailUtils.createVideoThumbnail(item.getFile(), MediaStore.Images.Thumbnails.MINI_KIND);
							if (thumbBmp != null) {					
								FileOutputStream fos = new FileOutputStream(targetThumb);
								thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.flush();
								fos.close();
							}
						}
						catch(FileNotFoundException e) {
							e.printStackTrace();
						} 
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					// On failure the original item stays and is flagged with a send error.
					dbAdapter.updateSendError(true, item.getItemID());
				}
			}
			
		}
		
		// send a local broadcast to refresh the timeline		
		Intent bcastIntent = new Intent();
		// Reached on success, failure and non-video items alike, so the timeline refreshes after
		// any handled item.
		bcastIntent.setAction("com.mivefen.juliet.timeline_updates");
		bcastIntent.putExtra("action", 3001);
		bcastIntent.putExtra("additions", true);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bcastIntent);
		
		stopForeground(true);
	}
}
