package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.actionbarsherlock.view.ContextMenu;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.R;
import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.camera.PictureDescriptor;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.holoeverywhere.app.AlertDialog;

/**
 * Turns picker and camera results into timeline items. Each media branch derives an ID from the
 * last item and inserts the item with state 3. It then refreshes the timeline and queues a
 * MessageSenderRunnable on the high-priority queue.
 */
@SuppressWarnings("deprecation")
public class TimelineFragment extends BaseFragment implements JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate,
        AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate,
        ActionSheetFragment.ActionSheetFragmentDelegate, TutorialSelfieFragment.TutorialSelfieFragmentDelegate,
        TutorialStickerFragment.TutorialStickerFragmentDelegate,
        TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {

    private ActionSheetFragment actionSheetFragment;
    private View fragmentView;

    private Database database;
    private User user;

    /**
     * This holds the camera output path that request 4 uses when the result intent is null. It is
     * set lazily and kept for later results.
     */
    private String tempImagePath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Trace.d("TimelineFragment", "On Activity Result " + requestCode);

        // This is forwarded before the result code check, so the action sheet also sees cancelled
        // results.
        if (actionSheetFragment != null) {
            actionSheetFragment.onActivityResult(requestCode, resultCode, data);
        }

        // Every branch below acts only on RESULT_OK. Passcode access is granted before any of them
        // runs.
        if (resultCode == Activity.RESULT_OK) {

            ((BaseActivity) getSupportActivity()).grantPasscodeAccess();

            if (requestCode == 1) {
                PictureDescriptor pictureDescriptor = null;
                if (data != null) {
                    pictureDescriptor = (PictureDescriptor) data.getParcelableExtra("pictureDescriptor");
                }

                // With no descriptor or no file at its path, nothing happens and no error is
                // shown.
                boolean imageExists = pictureDescriptor != null && new File(pictureDescriptor.getPath()).exists();
                if (pictureDescriptor != null && imageExists) {
                    // This is a final copy so that the background block can capture it.
                    final PictureDescriptor pictureDescriptorCopy = pictureDescriptor;

                    GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                        public void run() {
                            // Each new item ID is derived from the last stored item ID. This read
                            // happens on the background thread, just before the insert or send.
                            String lastItemID = database.getTimelineLastItemId();
                            String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);
                            // A time limit of -2 means self-destruct is off
                            handlePhotoWithPath(generatedItemId, pictureDescriptorCopy.getPath(),
                                    pictureDescriptorCopy.isSecret(), pictureDescriptorCopy.isDestructEnabled() ? pictureDescriptorCopy.getDestructTimeLimit() : -2,
                                    pictureDescriptorCopy.getWidth(), pictureDescriptorCopy.getHeight(),
                                    pictureDescriptorCopy.getMeta(), pictureDescriptorCopy.getFormat());
                        }
                    });
                }

            } else if (requestCode == 11) {
                PictureDescriptor pictureDescriptor = null;
                if (data != null) {
                    pictureDescriptor = (PictureDescriptor) data.getParcelableExtra("pictureDescriptor");
                }

                Bundle bundle = new Bundle();
                bundle.putString("message", getResources().getString(R.string.settings_wallet_photo_updating));
                getSupportActivity().showDialog(0, bundle);

                final PictureDescriptor pictureDescriptorCopy = pictureDescriptor;

                GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                    public void run() {
                        try {
                            // This local user shadows the field of the same name.
                            User user = User.getInstance(getSupportActivity());

                            // 500 dp in pixels, truncated. For example, density 2.0 gives 1000 and
                            // density 1.5 gives 750.
                            int size = (int) (500 * (getResources().getDisplayMetrics().density));
                            Bitmap bitmap = JulietUtilities.getRotationAdjustedImage(getSupportActivity(), Uri.fromFile(new File(pictureDescriptorCopy.getPath())), size);
                            // The picked file is removed as soon as it is decoded. From here on,
                            // only the wallet copy written below holds the picture.
                            new File(pictureDescriptorCopy.getPath()).delete();

                            String imagePath = MediaHelper.getFileUriForUserWalletPicture(getSupportActivity(),
                                    user.userID).substring(7);

                            String writtenImagePath = JulietUtilities.writeBitmapToFile(getSupportActivity(), bitmap, imagePath);
                            bitmap.recycle();

                            // A failed response is turned into an exception so that the single
                            // catch below shows the error dialog.
                            JulietResponse response = Romeo.getInstance(getSupportActivity()).sendWalletPhoto(writtenImagePath);
                            if (!response.didSucceed()) {
                                throw new Exception(response.getErrorMessage());
                            }

                        } catch (final Exception e) {
                            // This block runs off the main thread. Posting through the view builds
                            // and shows the dialog on the UI thread, 50 ms later.
                            fragmentView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                                    builder.setTitle(R.string.wallet_photo);
                                    builder.setMessage(R.string.wallet_photo_change_error);
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.create().show();
                                }
                            }, 50);

                            e.printStackTrace();
                        } finally {
                            // This runs on success and on failure. It removes progress dialog 0
                            // only if the activity's current dialog is still showing.
                            if (((TimelineActivity) getSupportActivity()).currentDialog != null
                                    && ((TimelineActivity) getSupportActivity()).currentDialog.isShowing()) {
                                getSupportActivity().removeDialog(0);
                            }
                        }
                    }
                });

            } else if (requestCode == 2) {
                // The result intent and its data URI must be non-null here, since they are used
                // without the null check that requests 1 and 11 have.
                Uri selectedSquiggleUri = data.getData();
                Trace.d("TimelineFragment", "The selected squiggle is " + selectedSquiggleUri.getPath());
                final String squigglePath = selectedSquiggleUri.getPath();

                GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                    @Override
                    public void run() {
                        /* Insert the message immediately into the timeline. */
                        String lastItemID = database.getTimelineLastItemId();
                        String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);

                        Bitmap bitmap = JulietUtilities.getRotationAdjustedImage(getSupportActivity(), selectedSquiggleUri, 720);

                        Bitmap bg = bitmap;
                        if (bitmap != null) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            // getConfig can return null for bitmaps whose format has no public
                            // config. RGB_565 is then used so createBitmap still gets a config.
                            Bitmap.Config config = bitmap.getConfig();
                            if (config == null) {
                                config = Bitmap.Config.RGB_565;
                            }
                            bg = Bitmap.createBitmap(width, height, config);
                            if (bg != null) {
                                // The canvas is filled with opaque white before drawing, so
                                // transparent pixels of the squiggle come out white.
                                bg.eraseColor(0xffffffff);

                                Canvas canvas = new Canvas(bg);
                                canvas.drawBitmap(bitmap, 0, 0, null);
                            } else {
                                // If allocation fails, the decoded bitmap itself is used for the
                                // dimensions below.
                                bg = bitmap;
                            }

                        }

                        File cacheDir = getSupportActivity().getFilesDir();

                        /* Save the image to our private directory. */
                        String cachePath = cacheDir.getAbsolutePath() + File.separator + generatedItemId;
                        try {
                            // A copy failure is only logged, and the item is still inserted and
                            // sent.
                            JulietUtilities.copyFile(squigglePath, cachePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        TimelineItem timelineItem = new TimelineItem();
                        timelineItem.itemId = generatedItemId;
                        timelineItem.eventType = "media";
                        timelineItem.mediaType = "image";

                        // If decoding failed, mediaWidth and mediaHeight keep their defaults.
                        if (bg != null) {
                            timelineItem.mediaWidth = bg.getWidth();
                            timelineItem.mediaHeight = bg.getHeight();
                        }

                        timelineItem.from = user.userID;

                        timelineItem.file = squigglePath;
                        timelineItem.timestamp = System.currentTimeMillis();
                        timelineItem.state = 3;

                        try {
                            database.insertTimelineItem(timelineItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The timeline is refreshed after the insert, so the item shows before the
                        // send finishes.
                        updateTimeline(true);

                        Bundle bundle = new Bundle();
                        bundle.putString("format", "png");
                        GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, bundle));
                    }
                });
            } else if (requestCode == 5) {
                Uri selectedVideoUri = data.getData();
                final String selectedVideoPath = JulietUtilities.getPath(getSupportActivity(), selectedVideoUri);

                // 16777216 bytes is 16 MiB (16 × 1024 × 1024). A null path fails both checks and
                // goes on to the send path.
                boolean videoIsTooBig = selectedVideoPath != null && new File(selectedVideoPath).length() > 16777216L;
                // The suffix match is case-sensitive, so "clip.MP4" is rejected.
                boolean videoHasInvalidFormat = selectedVideoPath != null && !selectedVideoPath.endsWith(".mp4");

                // Size is checked before format, so a large file with the wrong format reports
                // only the size error.
                if (videoIsTooBig) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                    builder.setTitle(R.string.video);
                    builder.setMessage(R.string.timeline_video_large_not_supported);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                } else if (videoHasInvalidFormat) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
                    builder.setTitle(R.string.video);
                    builder.setMessage(R.string.timeline_video_format_not_supported);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                } else {
                    GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            
                            /* Insert the message immediately into the timeline. */
                            String lastItemID = database.getTimelineLastItemId();
                            String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);

                            String bitmapPath = null;
                            try {
                                bitmapPath = getSupportActivity().getFilesDir() + File.separator + generatedItemId + ".mp4thumb";
                                // createVideoThumbnail can return null. No file is written then,
                                // but bitmapPath is still set.
                                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(selectedVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                                if (thumb != null) {
                                    FileOutputStream fos = new FileOutputStream(bitmapPath);
                                    thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            /* Determine the media length of the file. */
                            int mediaLength = 0;
                            try {
                                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                mediaMetadataRetriever.setDataSource(selectedVideoPath);
                                long duration = Long
                                        .parseLong(mediaMetadataRetriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                // Milliseconds become whole seconds, rounded up. For example, 1500
                                // → 2 and 61001 → 62. The division by 1e3 is done in double, so
                                // the fraction survives until ceil.
                                mediaLength = (int) Math.ceil(duration / 1e3);
                            } catch (Exception e) {
                                /* Do nothing. */
                            }

                            // A failed retriever call or a zero duration leaves 0. The MediaStore
                            // query is then tried, and if it also fails the item is sent with
                            // length 0.
                            if (mediaLength == 0) {
                                try {
                                    Cursor cursor = MediaStore.Video.query(getSupportActivity().getContentResolver(),
                                            selectedVideoUri, new String[]{MediaStore.Video.VideoColumns.DURATION});
                                    cursor.moveToFirst();
                                    long duration = cursor.getInt(cursor
                                            .getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                                    mediaLength = (int) Math.ceil(duration / 1e3);
                                } catch (Exception e) {
                                    /* Do nothing. */
                                }
                            }

                            TimelineItem timelineItem = new TimelineItem();
                            timelineItem.itemId = generatedItemId;
                            timelineItem.eventType = "media";
                            timelineItem.mediaType = "video";
                            timelineItem.mediaLength = mediaLength;
                            timelineItem.file = selectedVideoPath;
                            timelineItem.from = user.userID;
                            timelineItem.timestamp = System.currentTimeMillis();
                            timelineItem.state = 3;

                            try {
                                database.insertTimelineItem(timelineItem);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            updateTimeline(true);

                            Trace.d("TimelineFragment", "Sending video...");

                            // The bundle is built here, but the send below receives null instead.
                            Bundle bundle = new Bundle();
                            bundle.putString("thumb", bitmapPath);
                            GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, null));
                        }
                    });
                }
                // This log runs on the calling thread, usually before the background work above
                // has started.
                Trace.d("TimelineFragment", "Video was selected " + selectedVideoPath);
            } else if (requestCode == 4) {
                String filePath = null;
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            Trace.d("TimelineFragment", "Video was taken " + key);
                        }
                    } else {
                        Trace.d("TimelineFragment", "Bundle is null");
                    }
                    Trace.d("TimelineFragment", "Data is " + data.getData());
                    Trace.d("TimelineFragment", "File path is " + JulietUtilities.getPath(getSupportActivity(), data.getData()));
                } else {
                    // The path is built once and reused. It is the file read when the result
                    // intent carries no data.
                    if (tempImagePath == null) {
                        tempImagePath = getSupportActivity().getExternalFilesDir(null).getAbsolutePath() + File.separator
                                + "tempVideo.mp4";
                    }
                    filePath = tempImagePath;
                }

                AssetFileDescriptor assetFileDescriptor = null;
                try {
                    if (data != null) {
                        // If opening the descriptor throws, the catch at the end of this branch
                        // logs it and no item is created or sent.
                        assetFileDescriptor = getSupportActivity().getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                        filePath = JulietUtilities.getPath(getSupportActivity(), data.getData());
                    }

                    final AssetFileDescriptor assetFileDescriptorCopy = assetFileDescriptor;
                    final String filePathCopy = filePath;
                    GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                        @SuppressLint("NewApi")
                        public void run() {
                            String lastItemID = database.getTimelineLastItemId();
                            String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);

                            /* Save the File. */
                            File cacheDir = getSupportActivity().getFilesDir();
                            File videoFile = new File(cacheDir.getAbsolutePath() + File.separator + generatedItemId + ".mp4");

                            /* Determine the media length of the file. */
                            int mediaLength = 0;
                            try {
                                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                mediaMetadataRetriever.setDataSource(filePathCopy);
                                long duration = Long
                                        .parseLong(mediaMetadataRetriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                mediaLength = (int) Math.ceil(duration / 1e3);
                            } catch (Exception e) {
                                /* Do nothing. */
                            }

                            TimelineItem timelineItem = new TimelineItem();
                            timelineItem.itemId = generatedItemId;
                            timelineItem.eventType = "media";
                            timelineItem.mediaType = "video";

                            timelineItem.mediaLength = mediaLength;

                            timelineItem.from = user.userID;
                            timelineItem.file = filePathCopy;
                            timelineItem.timestamp = System.currentTimeMillis();
                            timelineItem.state = 3;

                            Bundle bundle = null;
                            String bitmapPath = null;
                            try {
                                bitmapPath = getSupportActivity().getFilesDir() + File.separator + generatedItemId
                                        + ".mp4thumb";
                                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePathCopy, MediaStore.Images.Thumbnails.MINI_KIND);

                                // Progress is reported as 5 of 100 on the UI thread before the
                                // item is inserted.
                                GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
                                    @Override
                                    public void run() {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("itemID", generatedItemId);
                                        bundle.putInt("current", 5);
                                        bundle.putInt("total", 100);
                                        updateProgressBundles(bundle);
                                    }
                                });

                                // If the insert throws, the catch skips the thumbnail write, but
                                // the bundle and send below still run.
                                database.insertTimelineItem(timelineItem);
                                updateTimeline(true);

                                Trace.d("TimelineFragment", "Sending video...");

                                if (thumb != null) {
                                    // This yields the same name as bitmapPath. For example, with
                                    // item ID "abc", filesDir/abc.mp4 plus "thumb" gives
                                    // filesDir/abc.mp4thumb.
                                    FileOutputStream fos = new FileOutputStream(videoFile.getAbsolutePath() + "thumb");
                                    thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } else {
                                    // With no thumbnail, the sender gets a null "thumb" rather
                                    // than the path of a file that was never written.
                                    bitmapPath = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            bundle = new Bundle();
                            bundle.putString("thumb", bitmapPath);
                            // The send is queued before the copy loop below runs, so the sender
                            // and the copy into videoFile overlap. The item's file stays
                            // filePathCopy, not videoFile.
                            GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, bundle));

                            try {
                                FileInputStream fis = null;
                                if (assetFileDescriptorCopy != null) {
                                    fis = assetFileDescriptorCopy.createInputStream();
                                } else {
                                    // With no asset descriptor, the copy reads the camera output
                                    // file from the field as it stands when this runs.
                                    fis = new FileInputStream(new File(tempImagePath));
                                }
                                FileOutputStream fos = new FileOutputStream(videoFile);

                                byte[] buffer = new byte[2048];
                                int length = 0, total = 0;
                                // A read result of 0 or -1 ends the copy.
                                while ((length = fis.read(buffer)) > 0) {
                                    total += length;
                                    fos.write(buffer, 0, length);

                                    // This flushes each time more than 20480 bytes (10 × 2048)
                                    // have been written since the last flush. With full 2048-byte
                                    // reads, that is after the 11th buffer.
                                    if (total > 10 * 2048) {
                                        fos.flush();
                                        total = 0;
                                    }
                                }

                                fis.close();
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 8) {
                // The intent, its extras and its data URI must be non-null here.
                Bundle extras = data.getExtras();
                final String mapData = extras.getString("mapData");
                Trace.d("TimelineFragment", "The map data is " + mapData);

                Uri selectedImageUri = data.getData();
                final String selectedImagePath = selectedImageUri.getPath();
                Trace.d("TimelineFragment", "The selected image path is " + selectedImagePath);
                final Uri selectedImageUriCopy = selectedImageUri;

                GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                    @Override
                    public void run() {
                        /* Insert the message immediately into the timeline. */
                        String lastItemID = database.getTimelineLastItemId();
                        String generatedItemId = JulietUtilities.getGeneratedItemID(lastItemID);

                        // Decoded before the move below: the URI's path still names the original
                        // file only until renameTo succeeds.
                        Bitmap imageBitmap = JulietUtilities.getRotationAdjustedImage(getSupportActivity(), selectedImageUriCopy, 720);

                        File cacheDir = getSupportActivity().getFilesDir();

                        /* Save the image to our private directory. */
                        String cachePath = cacheDir.getAbsolutePath() + File.separator + generatedItemId;
                        File temp = new File(cachePath);
                        File file = new File(selectedImagePath);

                        // This moves the file rather than copying it; renameTo reports failure
                        // only through its return value. Either way the item records cachePath as
                        // its file.
                        file.renameTo(temp);

                        TimelineItem timelineItem = new TimelineItem();
                        timelineItem.itemId = generatedItemId;
                        timelineItem.eventType = "location";

                        if (imageBitmap != null) {
                            timelineItem.mediaWidth = imageBitmap.getWidth();
                            timelineItem.mediaHeight = imageBitmap.getHeight();
                        }
                        timelineItem.from = user.userID;
                        timelineItem.file = cachePath;
                        timelineItem.timestamp = System.currentTimeMillis();
                        timelineItem.mapData = mapData;
                        timelineItem.state = 3;

                        try {
                            database.insertTimelineItem(timelineItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        updateTimeline(true);

                        Trace.d("TimelineFragment", "Sending location...");
                        GrandCentralDispatch.runInBackgroundHigh(new MessageSenderRunnable(timelineItem, null));
                    }
                });
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A row's tag may be the item ID itself or a ViewHolder. Any other tag gets no menu.
        Object contextObject = v.getTag();
        String itemID = null;
        if (contextObject instanceof String) {
            itemID = (String) contextObject;
        } else if (contextObject instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) contextObject;
            itemID = viewHolder.id;
        }

        if (itemID != null) {
            TimelineItem item = database.getTimelineItem(itemID);

            // A missing item is only logged. Items with event type "pair" (any case) get no action
            // sheet.
            if (item == null) {
                Trace.d("TimelineFragment", "No such message for context");
            } else if ("pair".equalsIgnoreCase(item.eventType)) {
                /* Nothing. */
            } else {
                showActionSheet(itemID);
            }
        }
    }

}
