/*
 * Describes one sticker pack read from a manifest JSON object, picks image and download URLs by
 * screen density, and tracks whether its files are on disk. The constructor reads each field with
 * the lenient opt getters, builds a Sticker for each id in the "stickers" array, then calls
 * updateStatus. updateStatus sets the status from the files under the app's files directory at
 * stickers/<pack id>/<sticker id>, and setStatus tells the delegate only when the value actually
 * changes.
 */
package com.mivefen.juliet;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPack {

	/**
	 * 0 is also the default value of the status field, so a pack starts as not downloaded.
	 */
	public static final int STICKER_PACK_NOT_DOWNLOADED = 0; 
	public static final int STICKER_PACK_DOWNLOADING = 1;
	public static final int STICKER_PACK_DOWNLOADED = 2;
	
	private int id;
	private float version;
	private String name;
	private JSONObject descriptionObject;
	private String description;
	private String author;
	private String added;
	private String expires;
	private String productId;

	private boolean featured;

	private String iconUrl;
	private String storeImageUrl;
	private String storePreviewUrl;
	private String downloadUrl;
	private float cost;

	private int status;

	private StickerManifest.Delegate delegate;

	private ArrayList<Sticker> stickers = new ArrayList<Sticker>();

	public StickerPack(Context context, JSONObject object) {
		try {
			
			// Missing keys do not throw: optInt gives 0, optDouble gives NaN (so version and cost
			// can be NaN), optString gives "" and optJSONObject gives null.
			id = object.optInt("id");
			version = (float) object.optDouble("version");
			name = object.optString("name");
			descriptionObject = object.optJSONObject("description");
			author = object.optString("author");
			added = object.optString("added");
			expires = object.optString("expires");
			productId = object.optString("product_id");
			
			featured = object.optBoolean("featured", false);
			
			boolean hq = false;
			// A density above 1.5, such as 2.0, selects the larger variants: "100_100" icon,
			// "240_240" store image, "608" preview and the "2x" download. A density of exactly 1.5
			// still selects the small ones.
			boolean highDensity = context.getResources().getDisplayMetrics().density > 1.5f;
			if (highDensity) {
				hq = true;
			}
			
			// When the whole URL object is absent the field stays null. When the object is present
			// but lacks the chosen size key, the field becomes "".
			JSONObject icon_url = object.optJSONObject("icon_url");
			if (icon_url != null) {
				iconUrl = icon_url.optString(hq ? "100_100" : "50_50");	
			}
			
			JSONObject store_image_url = object.optJSONObject("store_image_url");
			if (store_image_url != null) {
				storeImageUrl = store_image_url.optString(hq ? "240_240" : "120_120");	
			}
			
			JSONObject store_preview_url = object.optJSONObject("store_preview_url");
			if (store_preview_url != null) {
				storePreviewUrl = store_preview_url.optString(hq ? "608" : "304");	
			}
			
			JSONObject download_url = object.optJSONObject("download_url");
			if (download_url != null) {
				JSONObject mixed_format = download_url.optJSONObject("mixed");
				// The "mixed" download format is preferred, and "png" is used only when "mixed" is
				// absent.
				if (mixed_format == null) {
					mixed_format = download_url.optJSONObject("png");
				}
				if (mixed_format != null) {
					downloadUrl = mixed_format.optString(hq ? "2x" : "1x");	
				}
			}
			
			cost = (float) object.optDouble("cost");

			// Only getJSONArray and getString here can throw. Because the catch wraps the whole
			// constructor, an exception leaves the stickers list partly filled and skips
			// updateStatus, so the status stays 0.
			if (object.has("stickers")) {
				JSONArray stickers_array = object.getJSONArray("stickers");
				for (int j = 0; j < stickers_array.length(); j++) {
					String stickerId = stickers_array.getString(j);
					Sticker sticker = new Sticker(stickerId);
					// This works because the id was already read at the top of the constructor.
					sticker.setPackId(id);
					
					this.stickers.add(sticker);
				}
			}
			
			updateStatus(context);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Getters and Setters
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
	 * Lookup order is the full locale string (for example "en_US"), then its language ("en"), then
	 * "en". If nothing matches, the last stored description is returned, which is null unless it
	 * was set earlier.
	 */
	public String getDescription(Context context) {
		Locale currentLocales = context.getResources().getConfiguration().locale;
		
		if (descriptionObject != null) {
			if (descriptionObject.has(currentLocales.toString())) {
				description = descriptionObject.optString(currentLocales.toString());
	        } else if (descriptionObject.has(currentLocales.getLanguage())) {
	        	description = descriptionObject.optString(currentLocales.getLanguage());
	        } else if (descriptionObject.has("en")) {
	        	description = descriptionObject.optString("en");
	        }
		}
		return description;	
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
		return featured;
	}

	/**
	 * The list is created at declaration, so in practice this is its size; the null branch gives
	 * 0.
	 */
	public int getStickerCount() {
		if (stickers != null) {
			return stickers.size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns the first sticker whose id equals the argument, or null when none does.
	 */
	public Sticker getStickerById(int id) {
		Sticker sticker = null;
		for (Sticker s : stickers) {
			if (s.getId() == id) {
				sticker = s;
				break;
			}
		}
		return sticker;
	}
	
	public ArrayList<Sticker> getStickers() {
		return stickers;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		// Keeps the old value so that only a real change notifies. For example, going from 0 to 2
		// calls didChangeStatus(id, 2), and setting 2 again calls nothing.
		int setStatus = this.status;
		this.status = status;

		if (setStatus != this.status && delegate != null) {
			delegate.didChangeStatus(getId(), this.status);
		}
	}

	public void setDelegate(StickerManifest.Delegate d) {
		this.delegate = d;
	}

	public String toString() {
		return name;
	}

	public void updateStatus(Context context) {
		// The pack counts as downloaded only when every sticker file exists
		String stickerFolderLocation = context.getFilesDir() + File.separator
				+ "stickers";
		File stickerFolderFile = new File(stickerFolderLocation);
		if (stickerFolderFile.exists()) {

			// For pack 7 the folder is <files>/stickers/7/, and each sticker file is that folder
			// plus the sticker id, such as <files>/stickers/7/12.
			stickerFolderLocation += File.separator + getId() + File.separator;
			stickerFolderFile = new File(stickerFolderLocation);
			if (stickerFolderFile.exists()) {

				// A pack with no stickers but with an existing folder counts as downloaded,
				// because the loop never clears this flag.
				boolean allDownloaded = true;
				ArrayList<Sticker> stickers = getStickers();
				for (int i = 0; i < stickers.size(); i++) {
					Sticker sticker = stickers.get(i);
					String stickerLocation = stickerFolderLocation
							+ sticker.getId();
					File stickerLocationFile = new File(stickerLocation);
					// The loop keeps checking after the first missing file, but one missing file
					// is enough to make the pack not downloaded.
					if (!stickerLocationFile.exists())
						allDownloaded = false;
				}

				if (allDownloaded) {
					setStatus(STICKER_PACK_DOWNLOADED);
				} else {
					setStatus(STICKER_PACK_NOT_DOWNLOADED);
				}
			} else {
				setStatus(STICKER_PACK_NOT_DOWNLOADED);
			}

		} else {
			setStatus(STICKER_PACK_NOT_DOWNLOADED);
		}
	}
}
