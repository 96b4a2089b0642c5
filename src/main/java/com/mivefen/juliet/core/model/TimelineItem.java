/*
 * Parses one timeline event from its JSON form into public fields. It decodes Base64 text, packs
 * sticker references into text, and works out the expiry state of a secret message. Identity for
 * equals and hashCode rests on itemId alone, so two parses of the same event compare equal even
 * when other fields differ.
 */
package com.mivefen.juliet.core.model;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineItem {
	
	public static final String EVENT_TYPE_PAIR = "pair";
	public static final String EVENT_TYPE_TEXT = "text";
	public static final String EVENT_TYPE_LOCATION = "location";
	public static final String EVENT_TYPE_MEDIA = "media";
	public static final String EVENT_TYPE_NUDGE = "nudge";
	public static final String EVENT_TYPE_EXPIRE = "expire";
	public static final String EVENT_TYPE_DELETE = "delete";
	public static final String EVENT_TYPE_STICKER = "sticker";
	
	public static final String MEDIA_TYPE_IMAGE = "image";
	public static final String MEDIA_TYPE_VIDEO = "video";
	public static final String MEDIA_TYPE_AUDIO = "audio";
	
	public static final String PAIR_TYPE_PAIR = "pair";
	public static final String PAIR_TYPE_UNPAIR = "unpair";
	public static final String PAIR_TYPE_REKINDLE = "rekindle";

	public static final int ITEM_STATE_NONE = 0;
	public static final int ITEM_STATE_QUEUED = 1;
	public static final int ITEM_STATE_PREPARING = 2;
	public static final int ITEM_STATE_SENDING = 3;
	public static final int ITEM_STATE_DOWNLOADING = 4;
	
	/**
	 * Secret states set by the constructor; EXPIRED_LOCALLY is never assigned here.
	 */
	public static final int SECRET_STATE_NOT_EXPIRED = 0;
	public static final int SECRET_STATE_EXPIRED = 1;
	public static final int SECRET_STATE_EXPIRED_LOCALLY = 2;
	public static final int SECRET_STATE_NEVER_EXPIRE = 3;
	public static final int SECRET_STATE_EXPIRE_AFTER_ONCE = 4;
	
	public String from;
	public long timestamp;

	public String eventType;
	public String itemId;

	public String text;
	public String file;

	public String mapData;

	public String pairType;
	public String pairId;

	public boolean isDeleted;
	public boolean isSendError;
	public boolean isDelivered;

	public String mediaType;

	public boolean isSecret;
	public long expiredAt;
	public int secretExpirationState;
	public int secretExpiration;
	public int mediaLength;
	public int mediaWidth;
	public int mediaHeight;

	public int state;

	public TimelineItem(){
	}

	public TimelineItem(JSONObject obj) throws JSONException {
		this.itemId = obj.optString("itemID", null);
		this.from = obj.optString("from", null);
		this.eventType = obj.optString("eventType", null);
		this.file = obj.optString("file", null);
		this.timestamp = obj.optLong("timeStamp");
		this.pairId = obj.optString("pairID", null);
		this.pairType = obj.optString("pairType", null);
		String tempText = obj.optString("text", null);
		if(tempText != null) {
			String encodingType = obj.optString("enc",null);
			// Text marked with enc b64 is decoded as UTF-8; if decoding throws, the raw encoded
			// text is kept.
			if (encodingType!=null && "b64".equalsIgnoreCase(encodingType)) {
				try {
				tempText = new String(Base64.decode(tempText, Base64.DEFAULT), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			this.text = tempText;
		}
		// Both keys must be present. Text is then replaced by a compact JSON holding just sticker
		// and pack, overriding any text read above. A non-integer value throws out of the
		// constructor.
		if (obj.has("sticker") && obj.has("pack")) {
            int sticker = obj.getInt("sticker");
			int pack = obj.getInt("pack");
            JSONObject stickerJson = new JSONObject();
            stickerJson.put("sticker", sticker);
			stickerJson.put("pack", pack);
			this.text = stickerJson.toString();
		}
		this.mapData = obj.optString("mapData", null);
		tempText = obj.optString("mt",null);
		// mt takes priority over mapData when both are given.
		if(tempText!=null) this.mapData = tempText;

		this.mediaType = obj.optString("mediaType", null);
		this.mediaWidth = obj.optInt("w");
		this.mediaHeight = obj.optInt("h");
		this.mediaLength = obj.optInt("ml");

		// Only an integer 1 marks a secret; any other value or a missing key means not secret.
		this.isSecret = obj.optInt("secret") == 1;
		if (this.isSecret) {
			this.secretExpirationState = SECRET_STATE_NEVER_EXPIRE;
			
			String smString = obj.optString("sm");
			// sm is a JSON document held inside a string; malformed text throws JSONException out
			// of the constructor.
			JSONObject secretMessageProperties = smString.length() > 0 ? new JSONObject(smString) : null;
            // With no expires key the state stays NEVER_EXPIRE. Expires seconds become
            // milliseconds, so 10 gives 10000. A value of -1 or a non-numeric value gives
            // EXPIRE_AFTER_ONCE.
            if (secretMessageProperties != null && secretMessageProperties.opt("expires") != null) {
                int expires = secretMessageProperties.optInt("expires", -1);
				if (expires != -1) {
					this.secretExpiration = expires * 1000;
					this.secretExpirationState = SECRET_STATE_NOT_EXPIRED;
				}else{
					this.secretExpirationState = SECRET_STATE_EXPIRE_AFTER_ONCE;
				}
			}
		}

		this.expiredAt = obj.optLong("expired");
		// A nonzero expired timestamp overrides every state chosen above with EXPIRED.
		if (this.isSecret && this.expiredAt  != 0) {
			this.secretExpirationState = SECRET_STATE_EXPIRED;
		}

		// The key's presence alone counts, whatever its value, even false.
		this.isDeleted = obj.has("deleted");
	}

	@Override
	public String toString(){
		return this.itemId+", "+this.timestamp;
	}

	@Override
	public int hashCode() {
		return this.itemId != null ? this.itemId.hashCode() : 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean e = this == o;
		if (!e) {
			if (!(o instanceof TimelineItem)) {
				e = false;
			} else {
				TimelineItem t = (TimelineItem) o;
				return this.itemId == null ? t.itemId == null : this.itemId.equals(t.itemId);
			}
		}
		return e;
	}
}
