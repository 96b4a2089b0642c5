package com.mivefen.juliet.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.ImageWorker;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.TimelineItem;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendIntentService extends IntentService {
	private String TAG = "SendIntentService";
	private Database dbAdapter = null;
	private Romeo romeo = null;
	
	public SendIntentService() {
		super("Send");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		dbAdapter = Database.getInstance(getApplicationContext());
		romeo = Romeo.getInstance(getApplicationContext());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			send(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void send(Intent intent) throws Exception {
		Bundle bundle = intent.getExtras();
		
		// Both early returns skip the timeline broadcast at the end.
		if(bundle == null) {
			Trace.d(TAG, "Bundle is null");
			
			return;
		}
		
		String itemID = bundle.getString("itemID");
		
		TimelineItem item = dbAdapter.getTimelineItem(itemID);
		
		// Check if item is null
		if(item == null) {
			Trace.d(TAG, "Item is null");
			return;
		}
		
		Trace.d(TAG, "Sending " + item.eventType + " - " + itemID);
		String eventType = item.eventType;
		
		// Matching is case-insensitive, and an unknown type changes nothing.
		if(eventType.equalsIgnoreCase("text")) {
			JulietResponse response = romeo.sendMessage(item.text);
			
			if(response.didSucceed()) {
				// Regular message
				// Get text of message and update database
				JSONObject text = (JSONObject)response.getData();
				// The reply replaces the local row. File paths below use the reply's item ID, not
				// itemID.
				TimelineItem newItem = new TimelineItem(text);

				// Delete the old item and insert the new one
				dbAdapter.deleteTimelineItem(itemID);
				dbAdapter.insertTimelineItem(newItem);
				
				Trace.d(TAG, "Sending message... " + newItem.text);
			} else {
				// Update status of message to show failed
				dbAdapter.updateSendError(true, item.itemId);
			}
		} else if(eventType.equalsIgnoreCase("sticker")) {
			String text = item.text;
			
			try {
				JSONObject stickerObject = new JSONObject(text);
				// A missing "pack" or "sticker" field is sent as -1.
				int packID = stickerObject.optInt("pack", -1);
				int stickerID = stickerObject.optInt("sticker", -1);
				
				JulietResponse response = romeo.sendSticker(packID, stickerID);
				
				if(response.didSucceed()) {
					// Sticker message.
					// Get data from the sticker message and update the database
					JSONObject sticker = (JSONObject)response.getData();
					TimelineItem newItem = new TimelineItem(sticker);

					// Delete the old item and insert the new one
					dbAdapter.deleteTimelineItem(itemID);
					dbAdapter.insertTimelineItem(newItem);
				} else {
					// Update status of message to show failed
					dbAdapter.updateSendError(true, item.itemId);
				}
			} catch (JSONException e) {
				// A sticker whose text is not valid JSON is neither sent nor marked failed, so the
				// row is left unchanged.
				e.printStackTrace();
			}
		} else if(eventType.equalsIgnoreCase("nudge")) {
			JulietResponse response = romeo.sendNudge();
			
			if(response.didSucceed()) {
				// Get data from the nudge message and update the database
				JSONObject nudge = (JSONObject)response.getData();
				TimelineItem newItem = new TimelineItem(nudge);
				
				// Delete the old item and insert the new one
				dbAdapter.deleteTimelineItem(itemID);
				dbAdapter.insertTimelineItem(newItem);
			} else {
				// Update status of message to show failed
				dbAdapter.updateSendError(true, item.itemId);
			}
		} else if(eventType.equalsIgnoreCase("media")) {
			String mediaType = item.mediaType;
			
			if(mediaType.equalsIgnoreCase("image")) {
				// This is "jpeg" unless the starting intent carries a "format" extra.
				String format = "jpeg";
				if(bundle.containsKey("format")) {
					format = bundle.getString("format");
				}
				
				Trace.d(TAG, "Sending picture " + item.file);
				
				JSONObject sm = new JSONObject();
					// State 3 sends no "expires" and state 4 sends -1. Otherwise the value is
					// divided by 1000, so 30000 is sent as 30.
					if(item.isSecret && item.secretExpirationState != 3) {
						try {
							sm.put("expires", item.secretExpirationState == 4 ? -1 : item.secretExpiration / 1000);
						} catch (JSONException e1) {
							e1.printStackTrace();
						} 							
					}						

				JulietResponse response = romeo.sendPicture(item.itemId, item.file, item.isSecret, sm.toString(), format, item.mediaWidth, item.mediaHeight, item.text);
				Trace.d(TAG, "Response is " + response);
				if(response.didSucceed()) {
					JSONObject photo = (JSONObject)response.getData();
					TimelineItem newItem = new TimelineItem(photo);
					Trace.d(TAG, "Sending picture... " + newItem.itemId);
					
					// The picture is moved into internal storage under the reply's item ID. If the
					// source is missing, only the database is updated.
					File folder = this.getFilesDir();
					String newPath = folder.getAbsolutePath() + File.separator + newItem.itemId;
					
					// Rename old file
					File oldFile = new File(item.file);
					if(oldFile.exists()) {
						oldFile.renameTo(new File(newPath));
					}
					
					// Delete the old item and insert the new one
					dbAdapter.deleteTimelineItem(itemID);
					dbAdapter.insertTimelineItem(newItem);
					
					ImageWorker.insertIntoCache(itemID, null);
				} else {
					// Update status of message to show failed
					dbAdapter.updateSendError(true, item.itemId);
				}
			} else if(mediaType.equalsIgnoreCase("video")) {
				Trace.d(TAG, "Sending video " + item.file);
				JulietResponse response = romeo.sendVideo(item.itemId, item.file, item.mediaLength);
				if(response.didSucceed()) {
					TimelineItem newItem = new TimelineItem((JSONObject)response.getData());
					
					// Delete the old item and insert the new one
					dbAdapter.deleteTimelineItem(itemID);
					dbAdapter.insertTimelineItem(newItem);
					
					ImageWorker.updateCache(itemID, newItem.itemId);

					// Copy the thumbnail
					String thumbPath = bundle.getString("thumb");
					if(thumbPath != null) {
						// The thumbnail is stored as "<new ID>.mp4thumb" next to the "<new
						// ID>.mp4" copy of the video.
						String newPath = this.getFilesDir() + File.separator + newItem.itemId + ".mp4thumb";
						try {
							JulietUtilities.copyFile(thumbPath, newPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					File folder = this.getFilesDir();
					String newPath = folder.getAbsolutePath() + File.separator + newItem.itemId + ".mp4";
					
					// Copy old file
					File oldFile = new File(item.file);
					if(oldFile.exists()) {
						try {
							// The video is copied, not moved, so the original file stays where it
							// was. A copy failure is only logged, and the database has already
							// been updated.
							JulietUtilities.copyFile(oldFile.getAbsolutePath(), newPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Update status of message to show failed
					dbAdapter.updateSendError(true, item.itemId);
				}
			} else if(mediaType.equalsIgnoreCase("audio")) {
				File folder = this.getFilesDir();
				String audioFilePath = item.file;
				
				JulietResponse response = romeo.sendAudio(item.itemId, audioFilePath, item.mediaLength);
				if(response.didSucceed()) {
					TimelineItem newItem = new TimelineItem((JSONObject)response.getData());
					
					Trace.d(TAG, "Sending audio... " + newItem.itemId);
					
					// Move old file
					String newPath = folder.getAbsolutePath() + File.separator + newItem.itemId;

					File oldFile = new File(audioFilePath);
					try {
						// The source is deleted only if the copy did not throw. The database row
						// is replaced either way.
						JulietUtilities.copyFile(oldFile.getAbsolutePath(), newPath);
						oldFile.delete();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Delete the old item and insert the new one
					dbAdapter.deleteTimelineItem(itemID);
					dbAdapter.insertTimelineItem(newItem);
				} else {
					// Update status of message to show failed
					dbAdapter.updateSendError(true, item.itemId);
				}
			}
		} else if(eventType.equalsIgnoreCase("location")) {
			JulietResponse response = romeo.sendLocation(item.itemId, item.file, "png", item.mapData);
			if(response.didSucceed()) {
				TimelineItem newItem = new TimelineItem((JSONObject)response.getData());
				
				// Rename the old file
				File newInternalFile = new File(this.getFilesDir().getAbsolutePath() + File.separator + newItem.itemId);
				File genFile = new File(item.file);
				// There is no existence check here. renameTo returns false instead of throwing, so
				// the row is still replaced if the file is absent.
				genFile.renameTo(newInternalFile);
				
				// Delete the old item and insert the new one
				dbAdapter.deleteTimelineItem(itemID);
				dbAdapter.insertTimelineItem(newItem);
			} else {
				// Update status of message to show failed
				dbAdapter.updateSendError(true, item.itemId);
			}
		}
		
		// Notify the timeline that items changed
		Intent boardcastIntent = new Intent();
    	boardcastIntent.setAction("com.mivefen.juliet.timeline_updates");
    	boardcastIntent.putExtra("action", 3001);
    	boardcastIntent.putExtra("additions", true);
    	LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(boardcastIntent);
	}
}
