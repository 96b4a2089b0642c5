/*
 * Builds a sticker pack's store entry from a JSON object: metadata, a layout grid, image URLs
 * sized for the screen, and its stickers. Image sizes are picked once per construction from WebP
 * support and display density. The parsed sticker list then drives updateStatus, which checks the
 * files under the app's stickers folder. Status changes reach a delegate through setStatus. Only a
 * delegate set after construction can hear them, because the constructor's own status check runs
 * while the delegate is still null.
 */
package com.mivefen.juliet.core.model;

import android.content.Context;

import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.manager.StoreManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPack {

    /**
     * Values for status. This class only ever sets NOT_DOWNLOADED and DOWNLOADED; DOWNLOADING is
     * left to callers of setStatus.
     */
    public final static int STICKER_PACK_NOT_DOWNLOADED = 0;
    public final static int STICKER_PACK_DOWNLOADING = 1;
    public final static int STICKER_PACK_DOWNLOADED = 2;

    public int id;
    public JSONObject descriptionObject;
    public String description;
    public String author;
    public long addedAt;
    public String expires;

    public float version;
    public String name;
    public String productId;
    public boolean featured;
    public boolean visible;

    public float cost;
    public String unlockType;
    public static final String UNLOCK_TYPE_FACEBOOK = "share.facebook";

    public String iconURL;
    public String storeImageURL;
    public String storePreviewURL;
    public String downloadURL;
    public String unlockAlertURL;

    /**
     * Starts at 0, which equals STICKER_PACK_NOT_DOWNLOADED, so a first check that finds no files
     * sends no callback.
     */
    public int status;


    public ArrayList<Sticker> stickers = new ArrayList<Sticker>();
    public int[] grid;

    private StoreManager.Delegate delegate;

    public StickerPack(Context context, JSONObject object) {

        try {
            this.id = object.optInt("id");
            // optDouble returns NaN when the key is missing, so version, and cost below, are NaN
            // rather than 0 in that case.
            this.version = (float)object.optDouble("version");


            this.name = object.optString("name");
            this.descriptionObject = object.optJSONObject("description");
            this.author = object.optString("author");

            this.addedAt = object.optLong("added_ts");
            this.expires = object.optString("expires");


            this.productId = object.optString("product_id");

            this.featured = object.optBoolean("featured", false);
            this.visible = object.optBoolean("visible", false);

            JSONArray gridObject = object.optJSONArray("grid");
            if (gridObject != null) {
                int size = gridObject.length();
                this.grid = new int[size];
                for (int i = 0; i < size; i++) {
                    this.grid[i] = gridObject.optInt(i);
                }
            }

            boolean shouldDownloadBigImages = false;

            // Big images are chosen when WebP is supported or density is above 1.5. A 1.5 screen
            // without WebP gets the smaller set, and a 2.0 screen gets the larger one.
            if (Core.isWebpSupported || context.getResources().getDisplayMetrics().density > 1.5F) {
                shouldDownloadBigImages = true;
            }

            JSONObject icon_urlObject = object.optJSONObject("icon_url");
            if (icon_urlObject != null) {
                this.iconURL = icon_urlObject.optString(shouldDownloadBigImages ? "100_100" : "75_75");
            }

            JSONObject store_image_urlObject = object.optJSONObject("store_image_url");
            if (store_image_urlObject != null) {
                this.storeImageURL = store_image_urlObject.optString(shouldDownloadBigImages ? "240_240" : "180_180");
            }

            JSONObject store_preview_urlObject = object.optJSONObject("store_preview_url");
            if (store_preview_urlObject != null) {
                this.storePreviewURL = store_preview_urlObject.optString(shouldDownloadBigImages ? "608" : "456");
            }

            JSONObject unlock_alert_image_urlObject = object.optJSONObject("unlock_alert_image_url");
            if (unlock_alert_image_urlObject != null) {
                this.unlockAlertURL = unlock_alert_image_urlObject.optString(shouldDownloadBigImages ? "576_576_white" : "432_432_white");
            }


            JSONObject download_urlObject = object.optJSONObject("download_url");
            if (download_urlObject != null) {
                // Falls back to the PNG set when the WebP set is absent, and leaves downloadURL
                // null if neither exists.
                JSONObject temp = download_urlObject.optJSONObject(Core.isWebpSupported ? "webp" : "png");
                if (temp == null) {
                    temp = download_urlObject.optJSONObject("png");
                }
                if (temp != null) {

                    this.downloadURL = temp.optString(shouldDownloadBigImages ? "2x" : "1.5x");
                    // optString returns an empty string for a missing key, so a missing size
                    // variant falls back to the 1x URL.
                    if (this.downloadURL == null || this.downloadURL.length() == 0) {
                        this.downloadURL = temp.optString("1x");
                    }


                }

            }

            this.cost = (float)object.optDouble("cost");
            this.unlockType = object.optString("unlock_type");


            if (object.has("stickers")) {
                // Each entry is taken as text and parsed by Sticker; a malformed entry still adds
                // a sticker, with id 0.
                JSONArray stickerIds = object.getJSONArray("stickers");

                Sticker sticker;
                for (int i = 0; i < stickerIds.length(); i++) {
                    String stickerContent = stickerIds.getString(i);
                    sticker = new Sticker(stickerContent);
                    sticker.packId = this.id;
                    this.stickers.add(sticker);
                }
            }

            // Runs last because it needs the sticker list. A JSONException earlier skips it,
            // keeping the fields already parsed and status 0.
            this.updateStatus(context);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Looks up the description by full locale tag, then by language, then English, for example
     * pt_BR, then pt, then en. With no match it returns the value last cached in description,
     * which is null until one is found.
     */
    public String getDescription(Context context) {
        Locale l = context.getResources().getConfiguration().locale;
        if (descriptionObject != null) {
            if (descriptionObject.has(l.toString())) {
                this.description = descriptionObject.optString(l.toString());
            } else if (descriptionObject.has(l.getLanguage())) {
                this.description = descriptionObject.optString(l.getLanguage());
            } else if (descriptionObject.has("en")) {
                this.description = descriptionObject.optString("en");
            }
        }
        return description;
    }

    public int getStickerCount() {
        return stickers != null ? stickers.size() : 0;
    }

    /**
     * Linear scan that returns the first sticker with this id, or null.
     */
    public Sticker getStickerById(int id) {
        for (Sticker sticker : this.stickers) {
            if (sticker.id == id) {

                return sticker;
            }
        }

        return null;
    }

    /**
     * Notifies the delegate only when the value actually changes, so repeated calls with the same
     * status are silent.
     */
    public void setStatus(int status) {
        int oldStatus = this.status;
        this.status = status;

        if (oldStatus != this.status && this.delegate != null) {
            this.delegate.didChangeStatus(this.id, this.status);
        }
    }

    public void setDelegate(StoreManager.Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return name;
    }


    /**
     * Marks the pack downloaded only when the folder stickers/<id>/ under the app files dir holds
     * a file named after every sticker id. A missing folder or any missing file gives
     * NOT_DOWNLOADED. An existing folder with an empty sticker list counts as downloaded.
     */
    public void updateStatus(Context context) {

        String stickerPackFolderPath = context.getFilesDir() + File.separator + "stickers";
        File stickerPackFolder = new File(stickerPackFolderPath);
        if (stickerPackFolder.exists()) {
            StringBuilder sb = new StringBuilder(stickerPackFolderPath);
            stickerPackFolderPath = sb.append(File.separator)
                    .append(this.id).append(File.separator).toString();
            stickerPackFolder = new File(stickerPackFolderPath);
            if (stickerPackFolder.exists()) {
                boolean isPackDownloaded = true;
                for (int i = 0; i < this.stickers.size(); i++) {
                    Sticker sticker = this.stickers.get(i);
                    // The folder path already ends with a separator, so for pack 7 and sticker 42
                    // this yields stickers/7/42 under the files dir.
                    String path = new StringBuilder(stickerPackFolderPath).append(sticker.id).toString();
                    File file = new File(path);
                    if (!file.exists()) {
                        isPackDownloaded = false;
                    }

                }

                if (isPackDownloaded) {
                    setStatus(StickerPack.STICKER_PACK_DOWNLOADED);

                    return;
                }

                setStatus(StickerPack.STICKER_PACK_NOT_DOWNLOADED);

                return;

            }

            setStatus(StickerPack.STICKER_PACK_NOT_DOWNLOADED);

            return;

        }

        setStatus(StickerPack.STICKER_PACK_NOT_DOWNLOADED);

    }

}
