/*
 * Holds one process-wide list of sticker packs parsed from a JSON manifest that has an optional
 * "version" string and a "packs" array. The first getInstance call builds the instance and fills
 * it from the manifest saved under the "sticker_manifest" preference, if there is one; later calls
 * return that same object. A delegate set here is pushed to every current pack and to each pack
 * built by later parses, so that pack status changes reach one listener.
 */
package com.mivefen.juliet;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManifest {

	/**
	 * Notified when the download status of a sticker pack changes.
	 */
	public interface Delegate {
		void didChangeStatus(int packId, int status);
	}
	
	// Manifest version
	private String version;
	// All the sticker packs found
	private ArrayList<StickerPack> stickerPacks;
	private Delegate delegate;

	// Sticker Manifest Singleton
	private static StickerManifest _stickerManifest;

	/**
	 * Private, so getInstance is the only way to obtain the list.
	 */
	private StickerManifest() {
		stickerPacks = new ArrayList<StickerPack>();
	}

	public static StickerManifest getInstance(Context context) {
		if (_stickerManifest == null) {
			_stickerManifest = new StickerManifest();
		
			String manifest = Preferences.getInstance(context).getString("sticker_manifest", null);
			if (manifest != null) {
				_stickerManifest.updateStickerManifest(context, manifest);
			}
		}
		return _stickerManifest;
	}

	// Getters and Setters
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public ArrayList<StickerPack> getStickerPacks() {
		return stickerPacks;
	}

	public void setDelegate(Delegate d) {
		this.delegate = d;

		if (stickerPacks != null) {
			for (int i = 0; i < stickerPacks.size(); i++) {
				StickerPack pack = stickerPacks.get(i);
				pack.setDelegate(delegate);
			}
		}
	}

	public void updateStickerManifest(Context context, String manifest) {
		long start = System.currentTimeMillis();

		try {
			// Clearing first means a manifest that fails to parse partway leaves only the packs
			// read before the error. The version keeps its previous value when the new manifest
			// has no "version" key.
			stickerPacks.clear();
			JSONObject stickerManifestObject = new JSONObject(manifest);

			if (stickerManifestObject.has("version")) {
				setVersion(stickerManifestObject.getString("version"));
			}

			if (stickerManifestObject.has("packs")) {
				JSONArray packs = stickerManifestObject.getJSONArray("packs");
				for (int i = 0; i < packs.length(); i++) {
					JSONObject pack = packs.getJSONObject(i);
					StickerPack stickerPack = new StickerPack(context, pack);
					// Packs are built before the delegate is attached, so the status computed
					// inside the StickerPack constructor notifies no one.
					stickerPack.setDelegate(delegate);
					stickerPacks.add(stickerPack);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		long end = System.currentTimeMillis();
		// Logs the parse time in milliseconds.
		Trace.d(null, "Time to read manifest " + (end - start));
	}

	/**
	 * Linear search that returns the first pack with a matching id, or null when none matches.
	 */
	public StickerPack getPackById(int id) {
		if (stickerPacks != null) {
			for (StickerPack pack: stickerPacks) {
				if (pack.getId() == id) {
					return pack; 
				}
			}
		}
		return null;
	}

	/**
	 * Builds a new list on each call from the status each pack last computed; it does not recheck
	 * the files on disk.
	 */
	public ArrayList<StickerPack> getDownloadedStickerPacks() {
		ArrayList<StickerPack> returnArray = new ArrayList<StickerPack>();
		for (int i = 0; i < stickerPacks.size(); i++) {
			StickerPack pack = stickerPacks.get(i);
			if (pack.getStatus() == StickerPack.STICKER_PACK_DOWNLOADED) {
				returnArray.add(pack);
			}
		}
		return returnArray;
	}

	// Overriden functions
	@Override
	public String toString() {
		return version + ", " + stickerPacks;
	}
}
