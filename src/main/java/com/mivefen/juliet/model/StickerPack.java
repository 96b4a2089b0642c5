/*
 * Builds one sticker pack from a JSON description and tracks whether its files are on the device.
 * The constructor reads every field, choosing image and download URLs sized for the screen and
 * image format, turns each string in "stickers" into a Sticker tagged with this pack's id, and
 * finally calls updateStatus. updateStatus checks for a folder under the app files directory named
 * after the pack id, holding one file per sticker id, and reports the result through setStatus.
 * setStatus tells the delegate only when the value actually changes. getDescription picks the text
 * for the current locale each time it is called.
 */
package com.mivefen.juliet.model;

import android.content.Context;

import com.mivefen.juliet.CoupleApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPack {

	public static final int STICKER_PACK_NOT_DOWNLOADED = 0;
	public static final int STICKER_PACK_DOWNLOADING = 1;
	public static final int STICKER_PACK_DOWNLOADED = 2;
	
	private int id;
	private float version;
	private String name;
	private JSONObject descriptionObject;
	private String description;
	private String author;
	private String productId;
	private String added;
	private String expires;
	private String iconUrl;
	private String storeImageUrl;
	private String storePreviewUrl;
	private String downloadUrl;
	private float cost;
	private boolean featured;
	private int status;
	private int[] grid;
	
	/**
	 * Receives didChangeStatus calls from setStatus. It is still null while the constructor runs,
	 * so the first status check after parsing is never reported.
	 */
	private StickerManifest.Delegate delegate;
	
	private ArrayList<Sticker> stickers = new ArrayList<Sticker>();
	
	public StickerPack(Context context, JSONObject obj)
	{
		// Only getJSONArray and getString in the stickers block can throw here; the opt reads fall
		// back to 0, NaN, "" or false. On a throw, fields already set keep their values, and
		// updateStatus is skipped, so status stays 0.
		try
		{
			this.id = obj.optInt("id");
			this.version = (float)obj.optDouble("version");
			this.name = obj.optString("name");
			this.descriptionObject = obj.optJSONObject("description");
			this.author = obj.optString("author");
			this.added = obj.optString("added");
			this.expires = obj.optString("expires");
			this.productId = obj.optString("product_id");
			this.featured = obj.optBoolean("featured", false);
			
			JSONArray array = obj.optJSONArray("grid");
			if (array != null)
			{
				int len = array.length();
				this.grid = new int[len];
				for (int i = 0; i < len; i++)
				{
					this.grid[i] = array.optInt(i);
				}
			}
			
			// Larger assets are used when WebP is supported or the density is above 1.5. For
			// example, density 2.0 picks "100_100", "240_240", "608" and "2x", while density 1.5
			// without WebP picks "75_75", "180_180", "456" and "1.5x".
			boolean useBigImages = false;
			if (CoupleApplication.isWebpSupported || context.getResources().getDisplayMetrics().density > 1.5F)
			{
				useBigImages = true;
			}

			JSONObject iconUrlObject = obj.optJSONObject("icon_url");
			if (iconUrlObject != null)
			{
				this.iconUrl = iconUrlObject.optString(useBigImages == true ? "100_100" : "75_75");
			}
			JSONObject storeImageObject = obj.optJSONObject("store_image_url");
			if (storeImageObject != null)
			{
				this.storeImageUrl = storeImageObject.optString(useBigImages == true ? "240_240" : "180_180");
			}
			JSONObject storePreviewObject = obj.optJSONObject("store_preview_url");
			if (storePreviewObject != null)
			{
				this.storePreviewUrl = storePreviewObject.optString(useBigImages == true ? "608" : "456");
			}
			JSONObject downloadUrlObject = obj.optJSONObject("download_url");
			if (downloadUrlObject != null)
			{
				// Falls back to the png entry when no webp entry exists, so a pack offering only
				// PNG still gets a URL.
				JSONObject format = downloadUrlObject.optJSONObject(CoupleApplication.isWebpSupported ? "webp" : "png");
				if (format == null)
				{
					format = downloadUrlObject.optJSONObject("png");
				}
				
				if (format != null)
				{
					this.downloadUrl = format.optString(useBigImages == true ? "2x" : "1.5x");
					// optString returns an empty string for a missing key, so the length test is
					// what triggers the "1x" fallback.
					if (this.downloadUrl == null || this.downloadUrl.length() == 0)
					{
						this.downloadUrl = format.optString("1x");
					}
				}
			}
			
			this.cost = (float)obj.optDouble("cost");
			
			// Stickers keep the array's order. Each one is stamped with the pack id read above, so
			// id must be parsed before this loop.
			if (obj.has("stickers"))
			{
				JSONArray stickersArray = obj.getJSONArray("stickers");
				for (int i = 0; i < stickersArray.length(); i++)
				{
					String stickerString = stickersArray.getString(i);
					Sticker sticker = new Sticker(stickerString);
					sticker.setPackId(id);
					stickers.add(sticker);
				}
			}
			
			updateStatus(context);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getVersion() {
		return version;
	}

	public void setVersion(float version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Lookup order is the full locale string (for example "pt_BR"), then the language ("pt"), then
	 * "en". A match overwrites the cached description. With no match, or no description object,
	 * the last cached value is returned, which may be one from setDescription or null.
	 */
	public String getDescription(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (this.descriptionObject != null)
		{
			if (this.descriptionObject.has(locale.toString()))
			{
				this.description = this.descriptionObject.optString(locale.toString());
			}
			else if (this.descriptionObject.has(locale.getLanguage()))
			{
				this.description = this.descriptionObject.optString(locale.getLanguage());
			}
			else if (this.descriptionObject.has("en"))
			{
				this.description = this.descriptionObject.optString("en");
			}
		}
		
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAdded() {
		return added;
	}

	public void setAdded(String added) {
		this.added = added;
	}

	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getStoreImageUrl() {
		return storeImageUrl;
	}

	public void setStoreImageUrl(String storeImageUrl) {
		this.storeImageUrl = storeImageUrl;
	}

	public String getStorePreviewUrl() {
		return storePreviewUrl;
	}

	public void setStorePreviewUrl(String storePreviewUrl) {
		this.storePreviewUrl = storePreviewUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}
	
	public void setFeatured(boolean featured) {
		this.featured = featured;
	}
	
	public boolean isFeatured() {
		return this.featured;
	}
	
	public void setGrid(int[] grid) {
		this.grid = grid;
	}
	
	public int[] getGrid() {
		return this.grid;
	}

	public int getStickerCount() {
		// Returns 0 rather than throwing if the list is null.
		return this.stickers != null ? this.stickers.size() : 0;
	}
	
	/**
	 * Linear scan that returns the first sticker with that id, or null if there is none.
	 */
	public Sticker getStickerById(int stickerId) {
		for (Sticker sticker : this.stickers)
		{
			if (sticker.getId() == stickerId)
			{
				return sticker;
			}
		}
		
		return null;
	}
	/**
	 * Returns the pack's own list, so changes made by the caller alter this pack and affect
	 * updateStatus.
	 */
	public ArrayList<Sticker> getStickers() {
		return this.stickers;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	/**
	 * The delegate is notified only when the value differs. For example, going from 0 to 2 calls
	 * didChangeStatus(id, 2), while setting 2 again does nothing.
	 */
	public void setStatus(int status) {
		int oldStatus = this.status;
		this.status = status;
		if (oldStatus != this.status)
		{
			if (delegate != null) {
				this.delegate.didChangeStatus(this.getId(), this.status);
			}
		}
	}
	
	public void setDelegate(StickerManifest.Delegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	/**
	 * Never sets STICKER_PACK_DOWNLOADING. A pack counts as downloaded only when every listed
	 * sticker file exists. A pack with no stickers and an existing folder is reported as
	 * downloaded.
	 */
	public void updateStatus(Context context)
	{
		String path = context.getFilesDir() + File.separator + "stickers";
		File file = new File(path);
		if (!file.exists())
		{
			setStatus(STICKER_PACK_NOT_DOWNLOADED);
			return;
		}
		
		// The path ends with a separator, so each sticker id can be appended directly to form its
		// file path.
		path += File.separator + getId() + File.separator;
		file = new File(path);
		if (!file.exists())
		{
			setStatus(STICKER_PACK_NOT_DOWNLOADED);
			return;
		}
		
		boolean missingSticker = false;
		ArrayList<Sticker> stickers = getStickers();
		for (int i = 0; i < stickers.size(); i++)
		{
			Sticker sticker = stickers.get(i);
			String stickerPath = path + sticker.getId();
			file = new File(stickerPath);
			if (!file.exists())
			{
				missingSticker = true;
			}
		}
		
		if (!missingSticker)
		{
			setStatus(STICKER_PACK_DOWNLOADED);
		}
		else
		{
			setStatus(STICKER_PACK_NOT_DOWNLOADED);
		}
	}
}
