/*
 * Holds one timeline event, such as a text, media, map, sticker or secret message, and builds it
 * from server JSON in getItemFromObject. Most fields mirror a JSON key named in the field
 * comments, while delivery, send error and item state are set only by callers through setters.
 * Parsing copies each key only when present. It derives the secret expiration state from "secret",
 * "sm" and "expired" in that order, so later keys override earlier ones. A sticker reference
 * replaces any text with a small JSON string.
 */
package com.mivefen.juliet.model;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineItem {

    /**
     * getItemFromObject assigns states 0, 1, 3 and 4. SECRET_STATE_EXPIRED_LOCALLY is set only by
     * callers through setSecretExpirationState.
     */
    public static final int SECRET_STATE_NOT_EXPIRED = 0;
    public static final int SECRET_STATE_EXPIRED = 1;
    public static final int SECRET_STATE_EXPIRED_LOCALLY = 2;
    public static final int SECRET_STATE_NEVER_EXPIRE = 3;
    public static final int SECRET_STATE_EXPIRE_AFTER_ONCE = 4;

    /**
     * Values for the state field. Nothing in this class sets state except setState, so a parsed
     * item starts at ITEM_STATE_NONE.
     */
    public static final int ITEM_STATE_NONE = 0;
    public static final int ITEM_STATE_QUEUED = 1;
    public static final int ITEM_STATE_PREPARING = 2;
    public static final int ITEM_STATE_SENDING = 3;
    public static final int ITEM_STATE_DOWNLOADING = 4;

    private String itemID;      //json: itemID
    private String from;        //json: from
    private String eventType;   //json: eventType
    private String text;        //json: text
    private long timeStamp;     //json: timeStamp
    private String file;        //json: file
    private String pairID;      //json: pairID
    private String mediaType;   //json: mediaType
    private int mediaWidth;     //json: w
    private int mediaHeight;    //json: h
    private int mediaLength;    //json: ml
    private String pairType;    //json: pairType
    private String mapData;     //json: mapData
    private boolean isDelivered;    //local only
    private boolean sendError;  //local only
    private boolean deleted;    //json: deleted

    private boolean secret;	//json: secret
    private int secretExpiration;    //json: sm.expires, in milliseconds
    private int secretExpirationState;  //local only: SECRET_STATE_*
    private long expired;       //json: expired: TimeStamp, 0 for not expired

    private int state;


    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {

        this.mediaType = mediaType;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getPairID() {
        return pairID;
    }

    public void setPairID(String pairID) {
        this.pairID = pairID;
    }

    public String getPairType() {
        return pairType;
    }

    public void setPairType(String pairType) {
        this.pairType = pairType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String toString()
    {
        return itemID + ", " + from + ", " + eventType + ", " + text + ", " + timeStamp
                + ", " + file + ", " + pairID + ", " + mediaType + ", " + mediaLength + ", " + pairType
                + ", " + isDelivered + ", " + deleted
                + ", " + secret + ", " + secretExpirationState + ", " + secretExpiration;
    }

    public boolean isDelivered() {
        return isDelivered;
    }

    public void setDelivered(boolean isDelivered) {
        this.isDelivered = isDelivered;
    }

    public void setMapData(String data)
    {
        this.mapData = data;
    }

    public String getMapData()
    {
        return this.mapData;
    }

    public boolean isSendError() {
        return sendError;
    }

    public void setSendError(boolean sendError) {
        this.sendError = sendError;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public void setMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public void setMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
    }

    public int getMediaLength() {
        return mediaLength;
    }

    public void setMediaLength(int value) {
        this.mediaLength = value;
    }

    public int getState() {
        return state;
    }

    public void setState(int value) {
        this.state = value;
    }

    /**
     * Never returns null. A JSONException, such as a non-numeric "w", stops parsing at that key;
     * fields read earlier keep their values, the rest stay at defaults, and the partly filled item
     * is still returned.
     */
    public static TimelineItem getItemFromObject(JSONObject obj)
    {
        TimelineItem item = new TimelineItem();

        try {
            if (obj.has("itemID")) {
                item.setItemID(obj.getString("itemID"));
            }

            if (obj.has("eventType")) {
                item.setEventType( obj.getString("eventType") );
            }

            if (obj.has("file")) {
                item.setFile( obj.getString("file") );
            }

            if (obj.has("from")) {
                item.setFrom( obj.getString("from") );
            }

            if (obj.has("mediaType")) {
                item.setMediaType( obj.getString("mediaType") );
            }

            if (obj.has("w")) {
                item.setMediaWidth(obj.getInt("w"));
            }

            if (obj.has("h")) {
                item.setMediaHeight(obj.getInt("h"));
            }

            if (obj.has("pairID")) {
                item.setPairID( obj.getString("pairID") );
            }

            if (obj.has("pairType")) {
                item.setPairType( obj.getString("pairType") );
            }

            //check if the text is encoded:
            if (obj.has("text")) {
                // When "enc" is "b64" (in any case), the text is Base64-decoded and read as UTF-8.
                // If decoding throws, text still holds the encoded string, and that string is
                // stored. Any other "enc" value stores the raw text.
                if (obj.has("enc")) {
                    String enc = obj.getString("enc");
                    String text = obj.getString("text");

                    if (enc.equalsIgnoreCase("b64")) {
                        text = obj.getString("text");
                        try {
                            byte[] data = Base64.decode(text, Base64.DEFAULT);
                            text = new String(data, "UTF-8");

                            for (int i = 0; i < text.length(); i++) {
                                char one = text.charAt(i);
                                if (i != text.length()-1) {
                                    char two = text.charAt(i+1);
                                    int sticker = (((int)one & 0xFFFF) << 16) | (((int)two & 0xFFFF));
                                }
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    if (enc.equalsIgnoreCase("b64")) {
                        item.setText( text );
                    } else {
                        item.setText( obj.getString("text") );
                    }
                } else {
                    String string = obj.getString("text");
                    for (int i = 0; i < string.length(); i++) {
                        char one = string.charAt(i);
                        if (i != string.length()-1) {
                            char two = string.charAt(i+1);
                            int sticker = (((int)one & 0xFFFF) << 16) | (((int)two & 0xFFFF));
                        }
                    }

                    item.setText( obj.getString("text") );
                }
            }

            // Needs both keys. The text, even decoded text from above, is replaced with a JSON
            // string holding both numbers, for example sticker 5 and pack 2.
            if (obj.has("sticker") && obj.has("pack")) {
                int sticker = obj.getInt("sticker");
                int pack = obj.getInt("pack");
                JSONObject stickerObj = new JSONObject();
                stickerObj.put("sticker", sticker);
                stickerObj.put("pack", pack);
                item.setText(stickerObj.toString());
            }

            if (obj.has("timeStamp")) {
                item.setTimeStamp( obj.getLong("timeStamp"));
            }

            if (obj.has("mapData")) {
                item.setMapData( obj.getString("mapData"));
            }

            if (obj.has("ml")) {
                item.setMediaLength(obj.getInt("ml"));
            }

            if (obj.has("secret")) {
                // Only the integer 1 marks the item secret; any other number leaves it false.
                item.setSecret(obj.getInt("secret") == 1 ? true : false);

                if (obj.has("sm")) {
                    // The "sm" value is parsed again as its own JSON document.
                    JSONObject smObj = new JSONObject(obj.getString("sm"));
                    if (smObj.has("expires")) {
                        // "expires" is given in seconds. For example, 10 becomes 10000 ms with
                        // state NOT_EXPIRED. The value -1 means EXPIRE_AFTER_ONCE and leaves
                        // secretExpiration at 0. A missing "expires", or a missing "sm", gives
                        // NEVER_EXPIRE.
                        int expires = smObj.getInt("expires");
                        if (expires != -1) {
                            item.setSecretExpiration(smObj.getInt("expires") * 1000);    //convert to milliseconds
                            item.setSecretExpirationState(SECRET_STATE_NOT_EXPIRED);
                        } else {
                            item.setSecretExpirationState(SECRET_STATE_EXPIRE_AFTER_ONCE);
                        }
                    } else {
                        item.setSecretExpirationState(SECRET_STATE_NEVER_EXPIRE);
                    }
                } else {
                    item.setSecretExpirationState(SECRET_STATE_NEVER_EXPIRE);
                }
            }

            // Runs after the secret block, so a non-zero timestamp overrides any state set above,
            // even on an item without "secret". An "expired" value of 0 is stored but leaves the
            // state unchanged.
            if (obj.has("expired")) {
                long expired = obj.getLong("expired");
                item.setExpired(expired);
                if (expired != 0) {
                    item.setSecretExpirationState(SECRET_STATE_EXPIRED);
                }
            }

            if (obj.has("deleted")) {
                // Only the key's presence is checked; its value is not read.
                item.setDeleted(true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public int getSecretExpiration() {
        return secretExpiration;
    }

    public void setExpired(long expired) {
        this.expired = expired;
    }

    public long getExpired() {
        return expired;
    }

    public void setSecretExpiration(int secretExpiration) {
        this.secretExpiration = secretExpiration;
    }

    public int getSecretExpirationState() {
        return secretExpirationState;
    }

    public void setSecretExpirationState(int secretExpirationState) {
        this.secretExpirationState = secretExpirationState;
    }
}
