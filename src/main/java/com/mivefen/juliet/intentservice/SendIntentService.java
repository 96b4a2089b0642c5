package com.mivefen.juliet.intentservice;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.ImageWorker;
import com.mivefen.juliet.JulietDBAdapter;
import com.mivefen.juliet.JulietResponse;
import com.mivefen.juliet.JulietUtilities;
import com.mivefen.juliet.Romeo;
import com.mivefen.juliet.TimelineItem;
import com.mivefen.juliet.Trace;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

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
		Bundle bundle = intent.getExtras();
		
		// Both early returns skip the timeline broadcast at the end.
		if(bundle == null) {
			Trace.d(TAG, "Bundle is null");
			
			return;
		}
		
		String itemID = bundle.getString("itemID");
		
		TimelineItem item = dbAdapter.getItem(itemID);
		
		// Check if item is null
		if(item == null) {
			Trace.d(TAG, "Item is null");
			return;
		}
		
		Trace.d(TAG, "Sending " + item.getEventType() + " - " + itemID);
		String eventType = item.getEventType();
		
		// Matching is case-insensitive, and an unknown type changes nothing.
		if(eventType.equalsIgnoreCase("text")) {
			JulietResponse response = romeo.SendMessage(item.getText());
			
			if(response.didSucceed()) {
				// Regular message
				// Get text of message and update database
				JSONObject text = (JSONObject)response.getData();
				// The reply replaces the local row. File paths below use the reply's item ID, not
				// itemID.
				TimelineItem newItem = TimelineItem.getItemFromObject(text);

				// Delete the old item and insert the new one
				dbAdapter.deleteItem(itemID);
				dbAdapter.insertItem(newItem);
				
				Trace.d(TAG, "Sending message... " + newItem.getText());
			} else {
				// Update status of message to show failed
				dbAdapter.updateSendError(true, item.getItemID());
			}
		} else if(eventType.equalsIgnoreCase("sticker")) {
			String text = item.getText();
			
			try {
				JSONObject stickerObject = new JSONObject(text);
				// A missing "pack" or "sticker" field is sent as -1.
				int packID = stickerObject.optInt("pack", -1);
				int stickerID = stickerObject.optInt("sticker", -1);
				
				JulietResponse response = romeo.SendSticker(packID, stickerID);
				
				if(response.didSucceed()) {
					// Sticker message.
					// Get data from the sticker message and update the database
					JSONObject sticker = (JSONObject)response.getData();
					TimelineItem newItem = TimelineItem.getItemFromObject(sticker);

					// Delete the old item and insert the new one
					dbAdapter.deleteItem(itemID);
					dbAdapter.insertItem(newItem);
				} else {
					// Update status of message to show failed
					dbAdapter.updateSendError(true, item.getItemID());
				}
			} catch (JSONException e) {
				// A sticker whose text is not valid JSON is neither sent nor marked failed, so the
				// row is left unchanged.
				e.printStackTrace();
			}
		} else if(eventType.equalsIgnoreCase("nudge")) {
			JulietResponse response = romeo.SendNudge();
			
			if(response.didSucceed()) {
				// Get data from the nudge message and update the database
				JSONObject nudge = (JSONObject)response.getData();
				TimelineItem newItem = TimelineItem.getItemFromObject(nudge);
				
				// Delete the old item and insert the new one
				dbAdapter.deleteItem(itemID);
				dbAdapter.insertItem(newItem);
			} else {
				// Update status of message to show failed
				dbAdapter.updateSendError(true, item.getItemID());
			}
		} else if(eventType.equalsIgnoreCase("media")) {
			String mediaType = item.getMediaType();
			
			if(mediaType.equalsIgnoreCase("image")) {
				// This is "jpeg" unless the starting intent carries a "format" extra.
				String format = "jpeg";
				if(bundle.containsKey("format")) {
					format = bundle.getString("format");
				}
				
				Trace.d(TAG, "Sending picture " + item.getFile());
				
				JSONObject sm = new JSONObject();
					// State 3 sends no "expires" and state 4 sends -1. Otherwise the value is
					// divided by 1000, so 30000 is sent as 30.
					if(item.isSecret() && item.getSecretExpirationState() != 3) {
						try {
							sm.put("expires", item.getSecretExpirationState() == 4 ? -1 : item.getSecretExpiration() / 1000);
						} catch (JSONException e1) {
							e1.printStackTrace();
						} 							
					}						

				JulietResponse response = romeo.SendPicture(item.getItemID(), item.getFile(), item.isSecret(), sm.toString(), format, item.getMediaWidth(), item.getMediaHeight(), item.getText());
				Trace.d(TAG, "Response is " + response);
				if(response.didSucceed()) {
					JSONObject photo = (JSONObject)response.getData();
					TimelineItem newItem = TimelineItem.getItemFromObject(photo);
					Trace.d(TAG, "Sending picture... " + newItem.getItemID());
					
					// The picture is moved into internal storage under the reply's item ID. If the
					// source is missing, only the database is updated.
					File folder = this.getFilesDir();
					String newPath = folder.getAbsolutePath() + File.separator + newItem.getItemID();
					
					// Rename old file
					File oldFile = new File(item.getFile());
					if(oldFile.exists()) {
						oldFile.renameTo(new File(newPath));
					}
					
					// Delete the old item and insert the new one
					dbAdapter.deleteItem(itemID);
					dbAdapter.insertItem(newItem);
					
					ImageWorker.insertIntoCache(itemID, null);
				} else {
					// Update status of message to show failed
					dbAdapter.updateSendError(true, item.getItemID());
				}
			} else if(mediaType.equalsIgnoreCase("video")) {
				Trace.d(TAG, "Sending video " + item.getFile());
				JulietResponse response = romeo.SendVideo(item.getItemID(), item.getFile());
				if(response.didSucceed()) {
					TimelineItem newItem = TimelineItem.getItemFromObject((JSONObject)response.getData());
					
					// Delete the old item and insert the new one
					dbAdapter.deleteItem(itemID);
					dbAdapter.insertItem(newItem);
					
					ImageWorker.updateCache(itemID, newItem.getItemID());

					// Copy the thumbnail
					String thumbPath = bundle.getString("thumb");
					if(thumbPath != null) {
						// The thumbnail is stored as "<new ID>.mp4thumb" next to the "<new
						// ID>.mp4" copy of the video.
						String newPath = this.getFilesDir() + File.separator + newItem.getItemID() + ".mp4thumb";
						try {
							JulietUtilities.copyFile(thumbPath, newPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					File folder = this.getFilesDir();
					String newPath = folder.getAbsolutePath() + File.separator + newItem.getItemID() + ".mp4";
					
					// Copy old file
					File oldFile = new File(item.getFile());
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
					dbAdapter.updateSendError(true, item.getItemID());
				}
			} else if(mediaType.equalsIgnoreCase("audio")) {
				File folder = this.getFilesDir();
				String audioFilePath = item.getFile();
				
				JulietResponse response = romeo.SendAudio(item.getItemID(), audioFilePath, item.getMediaLength());
				if(response.didSucceed()) {
					TimelineItem newItem = TimelineItem.getItemFromObject((JSONObject)response.getData());
					
					Trace.d(TAG, "Sending audio... " + newItem.getItemID());
					
					// Move old file
					String newPath = folder.getAbsolutePath() + File.separator + newItem.getItemID();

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
					dbAdapter.deleteItem(itemID);
					dbAdapter.insertItem(newItem);
				} else {
					// Update status of message to show failed
					dbAdapter.updateSendError(true, item.getItemID());
				}
			}
		} else if(eventType.equalsIgnoreCase("location")) {
			JulietResponse response = romeo.SendLocation(item.getItemID(), item.getFile(), "png", item.getMapData());
			if(response.didSucceed()) {
				TimelineItem newItem = TimelineItem.getItemFromObject((JSONObject)response.getData());
				
				// Rename the old file
				File newInternalFile = new File(this.getFilesDir().getAbsolutePath() + File.separator + newItem.getItemID());
				File genFile = new File(item.getFile());
				// There is no existence check here. renameTo returns false instead of throwing, so
				// the row is still replaced if the file is absent.
				genFile.renameTo(newInternalFile);
				
				// Delete the old item and insert the new one
				dbAdapter.deleteItem(itemID);
				dbAdapter.insertItem(newItem);
			} else {
				// Update status of message to show failed
				dbAdapter.updateSendError(true, item.getItemID());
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
