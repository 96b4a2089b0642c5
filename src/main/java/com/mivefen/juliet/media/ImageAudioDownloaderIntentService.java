/*
 * Background service that downloads the media of one timeline item. It reads an item ID and a
 * force flag from the start intent's extras, loads the item through the Database singleton, and
 * passes it to MediaHelper on the IntentService worker thread.
 */
package com.mivefen.juliet.media;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.media.MediaHelper;

/**
 * Downloads the media of the timeline item given by {@link #EXTRA_ITEM_ID}.
 */
public class ImageAudioDownloaderIntentService extends IntentService {

    public static final String EXTRA_ITEM_ID = "itemID";
    public static final String EXTRA_FORCE_DOWNLOAD = "forceDownload";
    
    public ImageAudioDownloaderIntentService() {
        // The simple class name becomes the worker thread's name.
        super(ImageAudioDownloaderIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent with no extras, or with no ID, does nothing. A missing force flag counts as
        // false.
        String itemID = (extras != null ? extras.getString(EXTRA_ITEM_ID) : null);
        boolean forceDownload = (extras != null ? extras.getBoolean(EXTRA_FORCE_DOWNLOAD, false) : false);
        if (itemID != null) {
            MediaHelper.downloadTimelineItemInternal(getApplicationContext(),
                    Database.getInstance(getApplicationContext()).getTimelineItem(itemID), forceDownload);
        }
    }
}
