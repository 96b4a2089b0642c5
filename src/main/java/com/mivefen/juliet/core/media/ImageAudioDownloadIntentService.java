/*
 * Runs on a worker thread for each queued Intent: reads an item ID and a force flag from the
 * extras, loads that timeline item from the Database singleton and passes both to
 * MediaHelper.downloadTimelineItemInternal.
 */
package com.mivefen.juliet.core.media;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.mivefen.juliet.core.Database;

public class ImageAudioDownloadIntentService extends IntentService {
	public static final String EXTRA_ITEM_ID = "itemID";
	public static final String EXTRA_FORCE_DOWNLOAD = "forceDownload";
	
	public ImageAudioDownloadIntentService() {
		super(ImageAudioDownloadIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String itemID = extras != null ? extras.getString(EXTRA_ITEM_ID) : null;
		// The force flag falls back to false when the flag or the whole extras bundle is missing.
		boolean force = extras != null ? extras.getBoolean(EXTRA_FORCE_DOWNLOAD, false) : false;
		
		// An Intent without an ID is dropped without loading anything.
		if(itemID != null)
			MediaHelper.downloadTimelineItemInternal(getApplicationContext(), Database.getInstance(getApplicationContext()).getTimelineItem(itemID), force);
	}
}
