/*
 * Base model for the synced data items. It holds identity, audit fields and an opaque data string,
 * and the type string picks the subclass in both factories. Subclasses parse their fields from
 * data in setData and merge them back in getData. updateFromJson fills the common fields and maps
 * the server's is_deleted flag to a status. toJson, toString and clone all go through the JSON
 * form. Equality and hash use only the id, ignoring case.
 */
package com.mivefen.juliet.core.model;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataItem {
	public static final String TYPE_DATE = "date";
	public static final String SUBTYPE_BIRTHDAY = "birthday";
	public static final String SUBTYPE_ANNIVERSARY = "anniversary";
	public static final String TYPE_TODO = "todo";
	public static final String TYPE_TODO_LIST = "todo_list";
	public static final String TYPE_TODO_LIST_MASTER = "todo_list_master";
	public static final String TYPE_COIN = "coin";
	public static final String TYPE_GOOGLE_PLAY_IAP = "google_play_iap";
	public static final String TYPE_AMAZON_IAP = "amazon_iap";
	public static final String TYPE_UNLOCK = "unlock";
	
	public static final int STATUS_SYNCED = 0;
	public static final int STATUS_NEW = 1;
	public static final int STATUS_UPDATED = 2;
	public static final int STATUS_UPLOADING = 3;
	public static final int STATUS_DELETED = 4;
	public static final int STATUS_DELETED_REMOTELY = 5;
	
	public String id;
	public String type;
	public String subtype;
	public String url;
	public String data;
	public String createdBy;
	/**
	 * -1 means unset; toJson leaves out both timestamps while they hold it.
	 */
	public long createdAt = -1;
	public String updatedBy;
	public long updatedAt = -1;
	/**
	 * One of the STATUS_* values; new local items start at STATUS_NEW, and parsed ones at
	 * STATUS_SYNCED or STATUS_DELETED_REMOTELY.
	 */
	public int status;
	public String conflictingWithId;
	
	protected DataItem() {
		// Only locally created items get a random UUID; the JSON constructor takes the id from the
		// payload instead.
		this.id = UUID.randomUUID().toString();
		this.status = STATUS_NEW;
	}
	
	protected DataItem(JSONObject json) throws JSONException {
		// Throws JSONException when "id" or "type" is missing.
		updateFromJson(json);
	}
	
	/**
	 * Matches the type case-insensitively and returns null for unknown types. The cast is
	 * unchecked, so choosing the wrong T fails at the caller with a ClassCastException. A missing
	 * "type" key throws.
	 */
	public static <T extends DataItem> T createFromJson(JSONObject json) throws JSONException {
		String type = json.getString("type");
		
		if(TYPE_DATE.equalsIgnoreCase(type))
			return (T)new DateItem(json);
		if(TYPE_TODO.equalsIgnoreCase(type))
			return (T)new TodoItem(json);
		if(TYPE_TODO_LIST.equalsIgnoreCase(type))
			return (T)new TodoListItem(json);
		if(TYPE_TODO_LIST_MASTER.equalsIgnoreCase(type))
			return (T)new TodoListMasterItem(json);
		if(TYPE_COIN.equalsIgnoreCase(type))
			return (T)new CoinItem(json);
		if(TYPE_GOOGLE_PLAY_IAP.equalsIgnoreCase(type))
			return (T)new InAppPurchaseItem(TYPE_GOOGLE_PLAY_IAP, json);
		if(TYPE_AMAZON_IAP.equalsIgnoreCase(type))
			return (T)new InAppPurchaseItem(TYPE_AMAZON_IAP, json);
		if(TYPE_UNLOCK.equalsIgnoreCase(type))
			return (T)new UnlockItem(json);
		
		return null;
	}
	
	/**
	 * Same mapping as createFromJson, but it builds fresh local items with new ids and STATUS_NEW.
	 */
	public static <T extends DataItem> T createFromType(String type) {
		if(TYPE_DATE.equalsIgnoreCase(type))
			return (T)new DateItem();
		if(TYPE_TODO.equalsIgnoreCase(type))
			return (T)new TodoItem();
		if(TYPE_TODO_LIST.equalsIgnoreCase(type))
			return (T)new TodoListItem();
		if(TYPE_TODO_LIST_MASTER.equalsIgnoreCase(type))
			return (T)new TodoListMasterItem();
		if(TYPE_COIN.equalsIgnoreCase(type))
			return (T)new CoinItem();
		if(TYPE_GOOGLE_PLAY_IAP.equalsIgnoreCase(type))
			return (T)new InAppPurchaseItem(TYPE_GOOGLE_PLAY_IAP);
		if(TYPE_AMAZON_IAP.equalsIgnoreCase(type))
			return (T)new InAppPurchaseItem(TYPE_AMAZON_IAP);
		if(TYPE_UNLOCK.equalsIgnoreCase(type))
			return (T)new UnlockItem();
		
		return null;
	}
	
	protected JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("id", id);
		json.put("type", type);
		json.put("subtype", subtype);
		if(url != null && url.length() > 0)
			json.put("url", url);
		if(createdAt > -1)
			json.put("created_at", createdAt);
		if(createdBy != null && createdBy.length() > 0)
			json.put("created_by", createdBy);
		if(updatedAt > -1)
			json.put("updated_at", updatedAt);
		if(updatedBy != null && updatedBy.length() > 0)
			json.put("updated_by", updatedBy);
		if(data != null && data.length() > 0)
			json.put("data", data);
		
		return json;
	}
	
	public void updateFromJson(JSONObject json) throws JSONException {
		id = json.getString("id");
		type = json.getString("type");
		// Without a default, optString returns an empty string for a missing subtype rather than
		// null.
		subtype = json.optString("subtype");
		url = json.optString("url", null);
		createdAt = json.optLong("created_at", -1);
		createdBy = json.optString("created_by", null);
		updatedAt = json.optLong("updated_at", -1);
		updatedBy = json.optString("updated_by", null);
		data = json.optString("data", null);
		// Status always comes from the payload here: STATUS_DELETED_REMOTELY when is_deleted is
		// true, otherwise STATUS_SYNCED.
		status = json.optBoolean("is_deleted", false) ? STATUS_DELETED_REMOTELY : STATUS_SYNCED;
	}
	
	@Override
	public String toString() {
		// Returns null if serialization throws.
		String json = null;
		
		try {
			json = toJson().toString();
		}
		catch(JSONException e) {}
		
		return json;
	}
	
	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	@Override
	public int hashCode() {
		// Lowercases with Locale.ROOT so the hash stays consistent with the case-insensitive
		// equals.
		return id != null ? id.toLowerCase(Locale.ROOT).hashCode() : 0;
	}
	
	@Override
	public boolean equals(Object o) {
		return o != null && id != null && o instanceof DataItem && id.equalsIgnoreCase(((DataItem)o).id);
	}
	
	@Override
	public Object clone() {
		DataItem clone = null;
		
		try {
			// The copy is rebuilt from JSON. With the toJson shown here, status and
			// conflictingWithId are not carried over, so the clone has STATUS_SYNCED. It is null
			// if serialization fails.
			clone = createFromJson(toJson());
		}
		catch(JSONException ignore) {}
		
		return clone;
	}
}
