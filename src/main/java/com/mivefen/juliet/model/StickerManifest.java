/*
 * Process-wide sticker manifest built lazily on the first getInstance call from the stored
 * manifest text. It keeps a version string and a Vector of sticker packs. updateStickerManifest
 * rebuilds the packs from JSON, and each pack gets the current delegate. setDelegate also pushes a
 * new delegate to the packs that already exist. The lookup methods and setDelegate synchronize on
 * the pack vector while they iterate.
 */
package com.mivefen.juliet.model;

import android.content.Context;

import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.model.Sticker;
import com.mivefen.juliet.core.model.StickerPack;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManifest {

	private String version;

	private Vector<StickerPack> stickerPacks;
	
	private Delegate delegate;

	private static StickerManifest _stickerManifest;

	public interface Delegate extends StoreManager.Delegate {
		public void didChangeStatus(int packID, int status);
	}
	
	private StickerManifest() {
		stickerPacks = new Vector<StickerPack>();
	}

	public static StickerManifest getInstance(Context context) {
		if (_stickerManifest == null) {
			_stickerManifest = new StickerManifest();
			// If no stored manifest exists, the instance starts with no packs and no version.
			String manifest = JulietUtilities.readStoreManifest(context);
			if(manifest != null) {
				_stickerManifest.updateStickerManifest(context, manifest);
			}
		}
		return _stickerManifest;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Vector<StickerPack> getStickerPacks() {
		return stickerPacks;
	}
	
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
		// Packs created later receive the delegate in updateStickerManifest.
		if(stickerPacks != null) {
			synchronized (stickerPacks) {
				for(StickerPack pack : stickerPacks) {
					pack.setDelegate(this.delegate);
				}
			}
		}
	}

	public void updateStickerManifest(Context context, String jsonString) {
		long start = System.currentTimeMillis();
		try {
			// The packs are cleared before parsing. A JSON error therefore leaves only the packs
			// read before the bad entry, and the old version if the new text has none.
			stickerPacks.clear();
			JSONObject json = new JSONObject(jsonString);
			if (json.has("version")) {
				this.setVersion(json.getString("version"));
			}
			if (json.has("packs")) {
				JSONArray jsonArray = json.getJSONArray("packs");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject pack = jsonArray.getJSONObject(i);
					StickerPack _stickerPack = new StickerPack(context, pack);
					_stickerPack.setDelegate(delegate); 
					stickerPacks.add(_stickerPack);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		// Logs the parse time in milliseconds.
		Trace.d(null, "Time to read manifest " + (end - start));
	}
	
	public StickerPack getPackById(int packID) {
		if(stickerPacks!=null)
			synchronized (stickerPacks) {
				for(StickerPack stickerPack : stickerPacks) {
					// Returns the first pack with a matching id, or null.
					if(stickerPack.id==packID) return stickerPack;
				}
			}
		return null;
		
	}

	public String getStickerMessage(int packID, int stickerID) {
		StickerPack selectedPack = null;
		if(stickerPacks!=null)
			synchronized (stickerPacks) {
				// The loop never breaks, so if ids repeat, the last matching pack wins.
				for(StickerPack stickerPack : stickerPacks) {
					if(stickerPack.id==packID) {
						selectedPack = stickerPack;
					} 
				}
			}
		if(selectedPack!=null) {
			Sticker sticker = selectedPack.getStickerById(stickerID);
			// Returns null when the pack or the sticker is not found.
			return sticker != null ? sticker.toString() : null;
		}
		return null;
	}
	
	public ArrayList<StickerPack> getDownloadedStickerPacks() {
		// Returns a new list, but the packs in it are the same objects held by the manifest.
		ArrayList<StickerPack> downloadedStickerPacks = new ArrayList<StickerPack>();
		synchronized (stickerPacks) {
			for(StickerPack stickerPack: stickerPacks){
				// status 2: pack is downloaded
				if(stickerPack.status==2){
					downloadedStickerPacks.add(stickerPack);
				}
			}
			return downloadedStickerPacks;
		}
	}

	@Override
	public String toString() {
		return version + ", " + stickerPacks;
	}

}
