/*
 * Handles broadcasts from audio notification actions. It reads an action code and a file path from
 * the intent, then plays, pauses or stops that file through JulietAudioManager. When it starts a
 * new file, it installs a delegate that switches the audio notification between playing and
 * stopped as the player reports start, error and end.
 */
package com.mivefen.juliet.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class JulietGenericReceiver extends BroadcastReceiver {
    private static final String TAG = "JulietGenericReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) { Trace.d(TAG, "Bundle is null"); return; }
        // Bundle.getInt returns 0 when the key is missing, which falls through to the default
        // branch.
        int receivedAction = extras.getInt("action");
        String filePath = null;
        String itemID = null;
        switch (receivedAction){
            case JulietConfig.PLAY_AUDIO:
                filePath = intent.getStringExtra("path");
                itemID = intent.getStringExtra("itemID");
                Trace.d(TAG, "Play audio "+filePath);
                if (filePath == null){ break; }
                // A prepared file with the same path is resumed from its current position rather
                // than reloaded, because playAudio calls startAudio directly when the file is
                // prepared.
                if (JulietAudioManager.isThisAudioBeingManaged(filePath)){
                    if (!JulietAudioManager.getCurrentMediaPlayer().isPlaying()){
                        JulietAudioManager.playAudio();
                    }
                } else {
                    // setAudioFile resets the manager and clears its delegate, so the delegate
                    // must be set after this call and before playAudio.
                    JulietAudioManager.setAudioFile(filePath);
                    JulietAudioManager.setDelegate(new NotificationAudioManagerDelegate(context, itemID, filePath));
                    JulietAudioManager.playAudio();
                }
                break;
            case JulietConfig.PAUSE_AUDIO:
                filePath = intent.getStringExtra("path");
                itemID = intent.getStringExtra("itemID");
                Trace.d(TAG, "Pause audio "+filePath);
                if (filePath != null && JulietAudioManager.isThisAudioBeingManaged(filePath)){
                    JulietAudioManager.pauseAudio();
                }
                // The notification is shown as stopped even when the path is not the one being
                // managed.
                Core.getNotificationManager().updateAudioNotification(context, itemID, filePath, false);
                break;
            case JulietConfig.STOP_AUDIO:
                filePath = intent.getStringExtra("path");
                itemID = intent.getStringExtra("itemID");
                Trace.d(TAG, "Stop audio "+filePath);
                if (filePath != null && JulietAudioManager.isThisAudioBeingManaged(filePath)){
                    // reset also sends audioDidEnd to the current delegate, which updates the
                    // notification once before the line below updates it again.
                    JulietAudioManager.reset();
                }
                Core.getNotificationManager().updateAudioNotification(context, itemID, filePath, false);
                break;
            default:
                Trace.d(TAG, "Default action " + receivedAction);
        }
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the receiver as well as to
     * the context.
     */
    private class NotificationAudioManagerDelegate  implements JulietAudioManager.Delegate {
        private String itemID = null;
        private String source = null;
        private Context context = null;
        public NotificationAudioManagerDelegate(Context context, String itemID, String source){
            this.context = context;
            this.itemID = itemID;
            this.source = source;
        }

        @Override
        public void audioDidStart(int duration) {
            Core.getNotificationManager().updateAudioNotification(context, itemID, source, true);
        }

        @Override
        public void audioDidChangeProgress(int progress) {
        }

        @Override
        public void audioDidError() {
            // Errors are shown the same way as an ended track: the notification switches to not
            // playing.
            audioDidEnd();
        }

        @Override
        public void audioDidEnd() {
            Core.getNotificationManager().updateAudioNotification(context, itemID, source, false);
        }
    };
}
