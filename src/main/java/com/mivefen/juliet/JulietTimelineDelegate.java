/*
 * Callbacks from the timeline to its host. Most actions that open another screen pass an Intent
 * and a request code, while thumbkiss passes only an Intent. The rest report a sticker pack by
 * index, or a tap on the sticker store, call, settings, home, archive setting or action menu, or
 * the start of editing.
 */
package com.mivefen.juliet;

import android.content.Intent;

public interface JulietTimelineDelegate {
    public void timelineDidSelectSketch(Intent intent, int code);
    public void timelineDidSelectLiveSketch(Intent intent, int code);
    public void timelineDidSelectLocation(Intent intent, int code);
    public void timelineDidSelectPhoto(Intent intent, int code);
    public void timelineDidSelectVideoCamera(Intent intent, int code);
    public void timelineDidSelectVideoGallery(Intent intent, int code);
    public void timelineDidSelectWallet(Intent intent, int code);
    public void timelineDidSelectThumbkiss(Intent intent);
    public void timelineDidStartEditing();
    public void timelineDidSelectStickerStore();
    public void timelineDidSelectStickerPack(int index);
    public void timelineDidSelectCall();
    public void timelineDidSelectSettings();
    public void timelineDidSelectHome();
    public void timelineDidSelectArchiveSetting();
    public void timelineDidOpenActionMenu();
}
