/*
 * Manages media files kept in the app's private files directory: it builds their paths and file
 * URIs, downloads them from remote URLs, copies them out to shared storage, and supplies Picasso
 * transformations for user pictures. Downloads share one synchronized set of in-progress keys, so
 * a repeated request for a key is skipped while a download for it runs. downloadToFile puts local
 * URIs in that set and downloadTimelineItem puts item IDs in it. downloadTimelineItem either hands
 * an item to an intent service or runs downloadTimelineItemInternal in the background, which
 * streams to a temporary file, renames it into place, updates the item state in the Database and
 * sends local broadcasts. Profile and wallet pictures go through downloadToFile and are then
 * loaded by Picasso into Targets held in targetMap.
 */
package com.mivefen.juliet.core.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the shared download state lives in the two static collections below.
 */
public class MediaHelper {

    /**
     * Media type codes for the path helpers; only VIDEO and VIDEO_THUMB change the file name, by
     * appending a suffix.
     */
    public static final int IMAGE = 0;
    public static final int AUDIO = 1;
    public static final int LOCATION = 2;
    public static final int VIDEO = 3;
    public static final int VIDEO_THUMB = 4;
    private static final String TAG = "MediaHelper";
    /**
     * Keys of downloads in progress: local URIs from downloadToFile and item IDs from
     * downloadTimelineItem. The set is synchronized so background threads can remove keys while
     * other threads test and add them. downloadToFile removes its key in a finally block, and
     * downloadTimelineItemInternal removes its item ID after its retry loop.
     */
    static final Set<String> downloadingUriSet = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Holds a strong reference to each pending Picasso Target, keyed by local URI, because Picasso
     * keeps only a weak reference to a Target and could drop it before the bitmap arrives. Each
     * Target removes itself when loading succeeds or fails, and a second refresh for the same URI
     * replaces the earlier entry.
     */
    static final Map<String,Target> targetMap = new HashMap<String,Target>();

    /**
     * Get the path of the locally saved file
     */
    public static String getFilePathForItemId(Context context, String itemId, int type) {
        // Builds the private-storage path by plain concatenation. Example: with files dir
        // /data/files and item abc, VIDEO gives /data/files/abc.mp4, VIDEO_THUMB gives
        // /data/files/abc.mp4thumb, and IMAGE, AUDIO or LOCATION give /data/files/abc. The
        // VIDEO_THUMB name matches the thumbnail that downloadTimelineItemInternal writes as the
        // .mp4 path plus "thumb".
        return "" + context.getFilesDir() + File.separator + itemId + (type == VIDEO ? ".mp4" : (type == VIDEO_THUMB ? ".mp4thumb" : ""));
    }

    public static String getFileUriForItemId(Context context, String itemId, int type) {
        return "file://" + getFilePathForItemId(context, itemId, type);
    }

    public static String getFileUriForUserProfilePicture(Context context, String userId) {
        return "file://" + context.getFilesDir() + File.separator + userId;
    }

    public static String getFileUriForUserWalletPicture(Context context, String userId) {
        // The wallet picture name is the user ID with "wallet" appended, which keeps it apart from
        // the profile picture file.
        return "file://" + context.getFilesDir() + File.separator + userId + "wallet";
    }

    public static String getFileUriForStickerPack(Context context, int packId) {
        // Points at a per-pack folder under stickers and ends with a separator, so file names can
        // be appended directly.
        return "file://" + context.getFilesDir() + File.separator + "stickers" + File.separator + packId + File.separator;
    }

    /**
     * Only clears the in-progress set, without touching running transfers; afterwards new requests
     * for any key are no longer skipped as duplicates.
     */
    public static void stopAllDownloads() {
        downloadingUriSet.clear();
    }

    /**
     * A listener for when a file has finished downloading or there
     * was an error downloading it.
     */
    public static abstract class DownloadListener {
        /**
         * Passed as loadedFrom: FROM_FILE when no transfer ran, FROM_REMOTE_URI when a transfer
         * finished.
         */
        public static final int FROM_FILE = 0;
        public static final int FROM_REMOTE_URI = 1;

        /**
         * Will be called either once the file has finished downloading
         * or if the download was unnecessary
         */
        public abstract void onSuccess(String localUri, int loadedFrom);

        /**
         * Will be called on the main thread when there was an error
         * downloading the file.
         */
        public void onError(String localUri, Exception e) {
        }

    }

    /**
     * Download a file in the background. After a download the DownloadListener is
     * called on the main thread.
     * @param forceDownload whether to download regardless of if the file exists
     */
    public static void downloadToFile(Context context,
                                      final String localUri,
                                      final String remoteUri,
                                      final boolean forceDownload,
                                      final DownloadListener listener) {

        final String localPath = localUri.startsWith("file://")?localUri.substring(7):localUri;

        // A key already in progress, or an existing file when not forced, counts as success
        // without a transfer. In that case onSuccess runs synchronously on the calling thread with
        // FROM_FILE, not on the main thread.
        if (downloadingUriSet.contains(localUri) || (!forceDownload && new File(localPath).exists())) {
            if (listener != null) {
                listener.onSuccess(localUri, DownloadListener.FROM_FILE);
            }
            return;
        }

        // Added before the background task is queued, so a second call made meanwhile sees the key
        // and does not start another transfer.
        downloadingUriSet.add(localUri);

        GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {

            @Override
            public void run() {
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                File tempLocalFile = null;
                Exception finalException = null;

                try{

                    // Creates the parent folder, such as a sticker pack folder, before the
                    // temporary file is opened.
                    new File(localPath.substring(0, localPath.lastIndexOf(File.separatorChar))).mkdirs();

                    // Bytes go first to a sibling file with an _downloading suffix. The final path
                    // appears only once the stream is complete, so the exists check above never
                    // sees a partial file.
                    tempLocalFile = new File(localPath + "_downloading");

                    in = new BufferedInputStream(new URL(remoteUri).openConnection().getInputStream());
                    byte data[] = new byte[2048];
                    int count;

                    // The output buffer size matches the 2048-byte read buffer.
                    out = new BufferedOutputStream(new FileOutputStream(tempLocalFile), data.length);

                    while ((count = in.read(data)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.flush();
                    out.close();

                    // Moves the completed file to the final path in one rename.
                    tempLocalFile.renameTo(new File(localPath));
                }
                catch (Exception e){
                    // Any failure, including a bad URL or a network error, is kept for the
                    // listener, and the partial temporary file is deleted below.
                    finalException = e;
                    e.printStackTrace();
                    if (tempLocalFile != null) {
                        tempLocalFile.delete();
                    }
                }
                finally {
                // Each close is wrapped separately because either stream may still be null when
                // opening failed, and out may already be closed; neither case may stop the key
                // removal below.
                try{
                    in.close();
                    }
                    catch (Exception e){
                    }
                    try{
                    out.close();
                    }
                    catch (Exception e){
                    }
                    // Removed in finally so that a failed download can be retried by a later call.
                    downloadingUriSet.remove(localUri);
                }

                if (listener != null) {
                    // The result is delivered on the main thread, and the exception is copied into
                    // a final local so the anonymous class can capture it.
                    final Exception ffinalException = finalException;
                    GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
                        @Override
                        public void run() {
                            if(ffinalException == null){
                                listener.onSuccess(localUri, DownloadListener.FROM_REMOTE_URI);
                            }
                            else{
                                listener.onError(localUri, ffinalException);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Start downloading a timeline item, unless a download for it is already running.
     */
    public static synchronized void downloadTimelineItem(final Context context, final String itemID, boolean isHighPriority, final boolean forceDownload) {

        final Database dbAdapter = Database.getInstance(context);

        // The method is synchronized, so for concurrent callers of this method the contains check
        // here and the add further down happen as one step.
        if (downloadingUriSet.contains(itemID)) {
            //Already in progress
            return;
        }

        final TimelineItem item = dbAdapter.getTimelineItem(itemID);
        // Missing items and items whose secretExpirationState is 1 or 2 are not downloaded.
        if(item == null || item.secretExpirationState == 1 || item.secretExpirationState == 2){
            return;
        }

        // Only items whose event type is media and media type is video, compared
        // case-insensitively, take the video path.
        boolean isVideo = "media".equalsIgnoreCase(item.eventType) && "video".equalsIgnoreCase(item.mediaType);

        // For a video, the thumbnail file itemId.mp4thumb decides whether the item is already
        // downloaded; for anything else it is the bare itemId file.
        if (!forceDownload && new File(MediaHelper.getFilePathForItemId(context, itemID, isVideo?MediaHelper.VIDEO_THUMB:IMAGE)).exists()) {
            return;
        }

        // Marks the item in progress; downloadTimelineItemInternal removes this ID when it
        // finishes.
        downloadingUriSet.add(itemID);

        // Videos always go to VideoDownloadIntentService, whatever the priority, with the ID and
        // the force flag as extras.
        if(isVideo){
            context.startService(new Intent(context, VideoDownloadIntentService.class)
                    .putExtra("itemID", itemID)
                    .putExtra("forceDownload", forceDownload));

        }
        else if(isHighPriority){
            // High-priority non-video items skip the service and run directly on a background
            // thread, and the download is given the application context.
            GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    downloadTimelineItemInternal(context.getApplicationContext(), item, forceDownload);
                }
            });
        }
        else{
            // All other items are handed to ImageAudioDownloadIntentService with the same extras.
            context.startService(new Intent(context, ImageAudioDownloadIntentService.class)
                    .putExtra("itemID", itemID)
                    .putExtra("forceDownload", forceDownload));
        }

    }

    /**
     * Downloads one timeline item synchronously on the calling thread, so it must run off the main
     * thread, where network access throws. The first attempt uses the file URL on the passed item.
     * After a failure, redownloadItem asks the server for the event again and stores its file URL,
     * and the second attempt reads that back from the Database. The item state is 4 while
     * streaming and returns to 0 on success, failure or skip.
     */
    public static void downloadTimelineItemInternal(Context context, TimelineItem item, boolean forceDownload) {

        if (item == null) {
            return;
        }

        try {
            Database dbAdapter = Database.getInstance(context);

            String itemID = item.itemId;
            boolean isVideo = "media".equalsIgnoreCase(item.eventType) && "video".equalsIgnoreCase(item.mediaType);
            boolean didUpdate = false;
            File localFile = null;
            File tempLocalFile = null;
            File tempLocalThumbFile = null;
            File tempExternalFile = null;
            String localPath = null;
            URLConnection connection;
            final Intent broadcastIntent = new Intent();
            LocalBroadcastManager localBroadcastManager = null;

            // at most two attempts, refreshing the remote file after a failure
            for (int i = 0; i < 2; i++) {
                InputStream in = null;
                FileOutputStream out = null;
                boolean shouldReEnqueue = false;
                try {

                    File folder = context.getFilesDir();
                    // Without a files directory there is nowhere to write, so the state is reset
                    // and no attempt is made.
                    if(folder == null){
                        Trace.d(TAG, "No folder");
                        dbAdapter.updateState(0, item.itemId);
                        break;
                    }
                    // Same naming as getFilePathForItemId: itemId for images and audio, itemId.mp4
                    // for video.
                    localPath = folder.getAbsolutePath() + File.separator + itemID;
                    if (isVideo) {
                        localPath += ".mp4";
                    }
                    // The first attempt uses the passed item, and the retry reloads the row to
                    // pick up any file URL stored by redownloadItem. If the row is gone, the old
                    // URL is used again.
                    TimelineItem freshItem = i == 0 ? null : dbAdapter.getTimelineItem(itemID);
                    String remotePath = freshItem != null ? freshItem.file : item.file;

                    // With no URL to fetch, the state is reset and the loop stops without a retry.
                    if(remotePath == null){
                        Trace.d(TAG, "No remote file " + item);
                        dbAdapter.updateState(0, item.itemId);
                        break;
                    }

                    localFile = new File(localPath);
                    tempLocalFile = new File(localPath + "_downloading");
                    // For video this becomes itemId.mp4thumb_downloading, later renamed to the
                    // itemId.mp4thumb name that downloadTimelineItem checks.
                    tempLocalThumbFile = new File(localPath + "thumb" + "_downloading");
                    tempExternalFile = null;

                    // Unless forced, an existing final file ends the work at once with state 0.
                    if (!forceDownload && localFile != null && localFile.exists()) {
                        dbAdapter.updateState(0, item.itemId);
                        break;
                    }

                    Trace.d(TAG, "Downloading " + item.eventType + ", " + itemID + ", " + remotePath);

                    int contentLength = 0;
                    int currentLength = 0;
                    int iteration = 0;
                    // Sets how many progress broadcasts a download sends; see the threshold check
                    // in the read loop.
                    int totalLoops = 20;
                    Intent progressIntent = null;
                    try {
                        URL url = new URL(remotePath);
                        connection = url.openConnection();
                        connection.connect();
                        // getContentLength returns -1 when the server sends no length, which turns
                        // the progress threshold below into 0.
                        contentLength = connection.getContentLength();
                        int lastReadSize = 0;

                        // State 4 is stored before the first byte arrives, and the item-updated
                        // broadcast lets listeners reload the item with this state.
                        dbAdapter.updateState(4, item.itemId);

                        broadcastIntent.setAction("com.mivefen.juliet.item_updates");
                        broadcastIntent.putExtra("action", JulietConfig.ITEM_UPDATED);
                        broadcastIntent.putExtra("itemID", item.itemId);
                        localBroadcastManager = LocalBroadcastManager.getInstance(context);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        // One progress Intent is reused, and its extras are overwritten before
                        // each send. It starts with current 1 and the total length.
                        progressIntent = new Intent();
                        progressIntent.setAction("com.mivefen.juliet.progress_updates");
                        progressIntent.putExtra("action", JulietConfig.DOWNLOAD_PROGRESS);
                        progressIntent.putExtra("itemID", itemID);
                        progressIntent.putExtra("current", 1);
                        progressIntent.putExtra("total", contentLength);

                        in = connection.getInputStream();

                        out = new FileOutputStream(tempLocalFile);

                        byte[] bytes = new byte[2 * 1024];
                        while ((lastReadSize = in.read(bytes)) > 0) {
                            currentLength += lastReadSize;
                            iteration += lastReadSize;
                            out.write(bytes, 0, lastReadSize);
                            // Sends progress once more than a twentieth of the content length has
                            // arrived since the last send. Example: for 100000 bytes the threshold
                            // is 5000; with 2048-byte reads the third read brings the count to
                            // 6144, so a broadcast goes out and the count restarts at 0. With an
                            // unknown length of -1, the threshold is -1/20 = 0 and every read is
                            // reported.
                            if (iteration > (contentLength / totalLoops)) {
                                iteration = 0;
                                progressIntent.putExtra("current", currentLength);
                                progressIntent.putExtra("total", contentLength);
                                localBroadcastManager.sendBroadcast(progressIntent);
                                out.flush();
                            }
                        }
                        out.flush();
                        out.close();
                        // Set as soon as the bytes are on disk; it later decides whether the
                        // notification is refreshed.
                        didUpdate = true;

                        if (isVideo) {

                            Trace.d(null, "Video downloaded. Creating thumbnail.");

                            File externalFile;
                            FileChannel inChannel = null;
                            FileChannel outChannel = null;
                            // The video is copied to the app's external files directory under the
                            // bare item ID, and the thumbnail is made from that copy. The copy is
                            // deleted only in the failure path below.
                            externalFile = new File(context.getExternalFilesDir(null).getAbsolutePath() + File.separator + itemID);
                            // the external copy is removed again if anything below fails
                            tempExternalFile = externalFile;

                            try {
                                // transferTo copies the whole channel in one call, and both
                                // channels are closed in finally even when the copy throws.
                                inChannel = new FileInputStream(tempLocalFile).getChannel();
                                outChannel = new FileOutputStream(externalFile).getChannel();
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                            }
                            finally {
                                if (inChannel != null) {
                                    inChannel.close();
                                }
                                if (outChannel != null) {
                                    outChannel.close();
                                }
                            }

                            // createVideoThumbnail returns null when it cannot decode the video;
                            // the compress call then throws, which sends this attempt to the
                            // failure path.
                            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(externalFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                            out = new FileOutputStream(tempLocalThumbFile);
                            // JPEG at quality 85; this stream reuses out, so the finally block
                            // below closes it.
                            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            out.flush();
                            tempLocalThumbFile.renameTo(new File(localPath + "thumb"));
                        }

                        // The main file is renamed last, after any thumbnail, so its final path
                        // appears only after all writing for the attempt is done.
                        tempLocalFile.renameTo(localFile);

                        // The state returns to 0, and a second item-updated broadcast reuses the
                        // same Intent so listeners see the finished file.
                        dbAdapter.updateState(0, item.itemId);

                        broadcastIntent.setAction("com.mivefen.juliet.item_updates");
                        broadcastIntent.putExtra("action", JulietConfig.ITEM_UPDATED);
                        broadcastIntent.putExtra("itemID", item.itemId);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    catch (Exception e) {
                        // Any failure in the attempt resets the state, deletes whichever temporary
                        // and external files exist, and marks the attempt for a retry.
                        e.printStackTrace();
                        Trace.w(TAG, e.toString());
                        shouldReEnqueue = true;
                        dbAdapter.updateState(0, item.itemId);
                        if (tempLocalFile != null && tempLocalFile.exists()) {
                            tempLocalFile.delete();
                        }
                        if (tempLocalThumbFile != null && tempLocalThumbFile.exists()) {
                            tempLocalThumbFile.delete();
                        }
                        if (tempExternalFile != null && tempExternalFile.exists()) {
                            tempExternalFile.delete();
                        }
                    }
                    finally {
                        // Streams may be null if the connection failed early, and each close is
                        // guarded so one failure does not skip the other.
                        try{
                        in.close();
                        }catch (Exception e){

                        }
                        try{
                        out.close();
                        }catch (Exception e){

                        }
                    }

                    // After a failure, redownloadItem refreshes the stored file URL before the
                    // next pass, and a success leaves the loop. On a second failure the refresh
                    // still runs, but no third attempt follows.
                    if (shouldReEnqueue) {
                        redownloadItem(context, itemID);
                    }
                    else {
                        break;
                    }
                } catch (Exception e) {
                    // Errors outside the transfer, such as from the Database, end the attempts
                    // without a retry.
                    e.printStackTrace();
                    break;
                }
            }

            // Releases the ID added by downloadTimelineItem once the attempts are over, whatever
            // the outcome.
            downloadingUriSet.remove(itemID);

            if (didUpdate) {
                Trace.d(TAG, "Done downloading " + itemID);
                // The notification manager is asked to update only when an attempt finished
                // streaming.
                Core.getNotificationManager().updateNotification(context, item);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Asks the server through Romeo.event for the item again and stores the file URL from the
     * response in the Database, for the next download attempt. Only a successful response whose
     * data is an array of exactly one object with a file field changes anything. Every other case
     * is logged and ignored, and exceptions are printed and swallowed.
     */
    private static void redownloadItem(Context context,String itemID){

        Database dbAdapter = Database.getInstance(context);

        JulietResponse response;
        try {
            Trace.d(TAG, "Redownloading " + itemID);
            Romeo romeo = Romeo.getInstance(context);
            response = romeo.event(itemID);
            if (response.didSucceed()) {
                JSONArray itemArray = (JSONArray) response.getData();
                if (itemArray != null && itemArray.length() == 1) {
                    try {
                        JSONObject itemJson = itemArray.getJSONObject(0);
                        if (itemJson.has("file")) {
                            dbAdapter.updateFile(itemJson.getString("file"), itemID);
                        } else {
                            Trace.d(TAG, "Event response does not have a file");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Trace.d(TAG, "Something is wrong with the event response.");
                }
            } else {
                Trace.d(TAG, "Item not found WHAT?????");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void deleteAllUserMedia(Context context){
        // Deletes the plain files directly in the files directory, which include item media and
        // user pictures; subfolders such as stickers, and their contents, are left alone.
        File[] files = context.getFilesDir().listFiles();
        for(int i=0; i<files.length; i++){
            if(files[i].isFile()){
                files[i].delete();
            }
        }
    }


    public static void deleteProfilePhoto(Context context, User user) {
        // The Picasso cache is cleared first so that a cached copy of the removed picture is not
        // shown again.
        Picasso.with(context).clearCache();
        File file = new File(getFileUriForUserProfilePicture(context, user.userID).substring(7));
        file.delete();
    }

    /**
     * Download the profile picture of the user and load it through Picasso with the
     * transformation provided by getProfilePictureTransformation. Picture update
     * broadcasts are sent when the picture came from the remote URI.
     */
    public static void refreshProfilePhoto(Context context, User user, boolean forceDownload, final boolean isCircle) {
        final User fuser = user;
        final Context context1 = context;
        // onSuccess runs synchronously when the file exists or a download is already in progress;
        // otherwise it runs on the main thread after the transfer.
        MediaHelper.downloadToFile(context, getFileUriForUserProfilePicture(context, user.userID), user.photoURL, forceDownload, new DownloadListener() {
            @Override
            public void onSuccess(final String localUri, final int loadedFrom) {
                Target target = new Target() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        targetMap.remove(localUri);
                        // Update broadcasts go out only when the picture was freshly downloaded,
                        // and both the user and the wallet picture broadcasts are sent.
                        if (loadedFrom == DownloadListener.FROM_REMOTE_URI) {
                            LocalBroadcastManager.getInstance(context1).sendBroadcast(new Intent("com.mivefen.juliet.action.USER_PICTURE_UPDATED"));
                            LocalBroadcastManager.getInstance(context1).sendBroadcast(new Intent("com.mivefen.juliet.action.WALLET_PICTURE_UPDATED"));
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        targetMap.remove(localUri);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        //Not needed
                    }
                };
                // Stored before the load starts, so the Target stays reachable until one of its
                // callbacks removes it.
                targetMap.put(localUri, target);

                // Clears the whole Picasso memory cache, so the new file is decoded instead of an
                // older bitmap cached under the same key.
                Picasso.with(context1).clearCache();

                // Loads the local file through the profile transformation, circular or square
                // according to isCircle. The Target does not use the bitmap itself, only the
                // success or failure of the load.
                Picasso.with(context1).load(localUri).transform(MediaHelper.getProfilePictureTransformation(context1, fuser, isCircle)).into(target);
            }
        });
    }

    public static void deleteWalletPhoto(Context context, User user) {
        Picasso.with(context).clearCache();
        File file = new File(getFileUriForUserWalletPicture(context, user.userID).substring(7));
        file.delete();
    }

    /**
     * Download the wallet picture of the user and load it through Picasso with the
     * transformation provided by getWalletPictureTransformation. Picture update
     * broadcasts are sent when the picture came from the remote URI.
     */
    public static void refreshWalletPhoto(Context context, User user, boolean forceDownload) {
        final User fuser = user;
        final Context context1 = context;
        // Same flow as refreshProfilePhoto, but with the wallet file, the wallet URL and the
        // pass-through wallet transformation.
        MediaHelper.downloadToFile(context, getFileUriForUserWalletPicture(context, user.userID), user.walletPhotoURL, forceDownload, new DownloadListener() {
            @Override
            public void onSuccess(final String localUri, final int loadedFrom) {
                Target target = new Target() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        targetMap.remove(localUri);
                        // Sends the same two broadcasts as the profile refresh, in the opposite
                        // order.
                        if (loadedFrom == DownloadListener.FROM_REMOTE_URI) {
                            LocalBroadcastManager.getInstance(context1).sendBroadcast(new Intent("com.mivefen.juliet.action.WALLET_PICTURE_UPDATED"));
                            LocalBroadcastManager.getInstance(context1).sendBroadcast(new Intent("com.mivefen.juliet.action.USER_PICTURE_UPDATED"));
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        targetMap.remove(localUri);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        //Not needed
                    }
                };
                targetMap.put(localUri, target);

                Picasso.with(context1).clearCache();

                Picasso.with(context1).load(localUri).transform(MediaHelper.getWalletPictureTransformation(context1, fuser)).into(target);
            }
        });
    }

    /**
     * Makes the specified timelineItem saved into the phones gallery
     */
    public static boolean saveImageToGallery(Context context, String itemID) {

        // Copies an image item's local file to Couple/Photos on external storage and asks the
        // media scanner to index it, returning true only when the bitmap was written. The bitmap
        // is loaded with Picasso's synchronous get, so this must be called off the main thread; a
        // failure there is caught and gives false.
        boolean success = false;
        File folder = context.getFilesDir();
        if(folder == null){
            return success;
        }

        Database dbAdapter = Database.getInstance(context);
        TimelineItem item = dbAdapter.getTimelineItem(itemID);
        File path = Environment.getExternalStorageDirectory();
        if (path != null) {

            // Files go to a Couple/Photos folder under the external storage root, which is created
            // if missing.
            File photoFolder = new File(path, "Couple" + File.separator + "Photos");

            if (!photoFolder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                photoFolder.mkdirs();
            }

            String preImagePath = "IMG_";
            User user = User.getInstance(context);
            String name = user.name;
            // The name in the file comes from the sender: the current user's name when the item's
            // from field matches the user's ID ignoring case, otherwise the other user's name.
            if(!(user.userID.equalsIgnoreCase(item.from))) {
                name = user.other.name;
            }

            preImagePath += name + "_";

            int counter = 1;
            File imagePath;
            // Picks the first unused number starting at 1. Example: if IMG_<name>_1.png and
            // IMG_<name>_2.png exist, the loop stops at IMG_<name>_3.png.
            do{
                imagePath = new File(photoFolder, preImagePath + counter++ + ".png");

            } while (imagePath != null && imagePath.exists());

            preImagePath = imagePath.getAbsolutePath();

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);

            Bitmap bitmap = null;
            try {
                // skipMemoryCache makes Picasso decode the file instead of returning a bitmap held
                // in its memory cache.
                bitmap = Picasso.with(context).load(getFileUriForItemId(context, item.itemId, IMAGE)).skipMemoryCache().get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap == null) {
                return success;
            }
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // RGB_565 has no alpha channel, so the copy is filled white first and transparent
            // pixels of the source come out white.
            Bitmap newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
            if (newBitmap == null) {
                if (!bitmap.isRecycled())
                    bitmap.recycle();
                return success;
            }
            newBitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);

            Trace.d(TAG, "Writing file to " + preImagePath);

            // A null return from writeBitmapToFile is treated as a failed write.
            String saved = JulietUtilities.writeBitmapToFile(context, newBitmap, preImagePath);

            if (saved != null) {
                File galleryPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);

                String scannerFilename = "file://" + galleryPath;
                // Asks the media scanner to index the new file so that it appears in gallery apps.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + preImagePath)));

                try {
                    // The mounted broadcast may be refused with a SecurityException; the fallback
                    // instead scans the pictures directory path through MediaScannerConnection.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(scannerFilename)));
                } catch (SecurityException e) {
                    MediaScannerConnection.scanFile(context, new String[]{scannerFilename}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Trace.d(TAG, "Scan completed");
                                }
                            });
                }

                success = true;
            }
            // Both bitmaps are recycled before returning to free their memory at once.
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
            if (newBitmap != null && !newBitmap.isRecycled())
                newBitmap.recycle();

        }
        Trace.d(TAG, "The path is " + path);

        return success;
    }

    public static boolean saveVideoToGallery(Context context, String itemID) {
        // Copies the item's .mp4 file to Couple/Videos on external storage and asks the media
        // scanner to index it. The new file is named VIDEO_<name>_<n>.mp4 and numbered like the
        // image copy.
        boolean success = false;
        File folder = context.getFilesDir();
        if(folder == null){
            return success;
        }

        String localPath = context.getFilesDir().getAbsolutePath() + File.separator + itemID + ".mp4";
        File file = new File(localPath);
        File folderDir = Environment.getExternalStorageDirectory();
        if (folderDir != null) {

            File videoFolder = new File(folderDir, "Couple" + File.separator + "Videos");

            if (!videoFolder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                videoFolder.mkdirs();
            }

            String videoFilePath = "VIDEO_";
            User user = User.getInstance(context);
            // Unlike the image copy, the file name always uses the current user's name, whoever
            // sent the item.
            String name = user.name;

            videoFilePath += name + "_";

            int counter = 1;
            File videoFile;
            do{
                videoFile = new File(videoFolder, videoFilePath + counter++ + ".mp4");

            } while (videoFile != null && videoFile.exists());

            videoFilePath = videoFile.getAbsolutePath();

            if (videoFilePath != null) {
                try {
                    JulietUtilities.copyFile(file.getAbsolutePath(), videoFilePath);

                    File galleryPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES);

                    String scannerFilename = "file://" + galleryPath;
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + videoFilePath)));

                    // success is set before the mounted broadcast, so an exception from that
                    // broadcast is printed but the method still returns true; an IOException from
                    // the copy gives false.
                    success = true;
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(scannerFilename)));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Trace.d(TAG, "The path is " + folderDir);

        return success;
    }

    public static boolean saveAudioToMusic(Context context, String itemID) {
        // Copies the item's audio file, stored under the bare item ID, to Couple/Audios as
        // AUDIO_<name>_<n>.mp4 and asks the media scanner to index it.
        boolean success = false;
        File folder = context.getFilesDir();
        if(folder == null){
            return success;
        }

        String localPath = context.getFilesDir().getAbsolutePath() + File.separator + itemID;
        File file = new File(localPath);
        File folderDir = Environment.getExternalStorageDirectory();
        if (folderDir != null) {

            File audioFolder = new File(folderDir, "Couple" + File.separator + "Audios");

            if (!audioFolder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                audioFolder.mkdirs();
            }

            String audioFilePath = "AUDIO_";
            User user = User.getInstance(context);
            String name = user.name;

            audioFilePath += name + "_";

            int counter = 1;
            File audioPath;
            do{
                audioPath = new File(audioFolder, audioFilePath + counter++ + ".mp4");

            } while (audioPath != null && audioPath.exists());

            audioFilePath = audioPath.getAbsolutePath();

            if (audioFilePath != null) {
                try {
                    JulietUtilities.copyFile(file.getAbsolutePath(), audioFilePath);

                    File galleryPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MUSIC);

                    String scannerFilename = "file://" + galleryPath;
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + audioFilePath)));

                    // As in the video copy, success is set before the mounted broadcast. Only
                    // IOException and SecurityException are caught here, so any other exception
                    // leaves the method.
                    success = true;
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(scannerFilename)));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        Trace.d(TAG, "The path is " + folderDir);

        return success;
    }

    public static Transformation getProfilePictureTransformation(final Context context, User user, final boolean isCircle) {
        // Picasso caches a transformed bitmap under the request plus key(), so each output shape
        // needs its own key; this one joins the profile file URI with circle or rectangle.
        final String path = getFileUriForUserProfilePicture(context, user.userID);
        return new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap target;
                if (isCircle) {
                    // The circle gets 200 as its size argument, while the square gets the screen
                    // width in pixels, so a 1080-pixel-wide screen gives 1080.
                    target = JulietUtilities.getLargestCircleBitmap(source, 200);
                } else {
                    target = JulietUtilities.getSquareBitmap(source, context.getResources().getDisplayMetrics().widthPixels);
                }
                // Picasso requires the source to be recycled when a different bitmap is returned.
                source.recycle();
                return target;
            }

            @Override
            public String key() {
                return path + (isCircle?"circle":"rectangle");
            }
        };
    }

    public static Transformation getBlurredProfilePictureTransformation(final Context context, User user) {
        // Blurred variant of the profile picture, cached under the profile URI plus "blurred".
        final String path = getFileUriForUserProfilePicture(context, user.userID);
        return new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap target;
                target = JulietUtilities.fastblur(source, 10);
                source.recycle();
                return target;
            }

            @Override
            public String key() {
                return path + "blurred";
            }
        };
    }

    public static Transformation getSecretPictureTransformation(final Context context, final String path) {
        return new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap target;
                // Calls fastblur1 with 100 as its argument; the cache key is the caller's path
                // plus "blurred".
                target = JulietUtilities.fastblur1(source, 100);
                source.recycle();
                return target;
            }

            @Override
            public String key() {
                return path + "blurred";
            }
        };
    }

    public static Transformation getWalletPictureTransformation(final Context context, User user) {
        final String path = getFileUriForUserWalletPicture(context, user.userID);
        return new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {
                // Returns the source unchanged and so must not recycle it; this transformation
                // only gives wallet loads their own cache key.
                return source;
            }

            @Override
            public String key() {
                return path + "wallet";
            }
        };
    }

    public static Transformation getLiveLocationMarkerTransformation(final Context context, User user) {
        // The cache key is built from the user ID, not from a file path.
        final String path = user.userID;
        return new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap target;
                // Converts 25 density-independent pixels to pixels: density 2.0 gives 50 and
                // density 3.0 gives 75, and the cast truncates any fraction.
                int width = (int) (25 * context.getResources().getDisplayMetrics().density);
                target = JulietUtilities.getLargestCircleBitmap(source, width);
                source.recycle();
                return target;
            }

            @Override
            public String key() {
                return path + "liveMarker";
            }
        };
    }

}
