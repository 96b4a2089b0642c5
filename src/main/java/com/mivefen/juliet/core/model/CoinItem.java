/*
 * Stores a coin entry as a DataItem whose denomination, source and value are mirrored into the
 * inherited JSON data string under the keys "d", "s" and "v". The JSON constructor and
 * updateFromJson let the base fill data and then call setData to parse it into the fields. toJson
 * calls getData first, so current field values overwrite those keys before the base serializes.
 * Equality and hash use only these three fields, not the id.
 */
package com.mivefen.juliet.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinItem extends DataItem {
	public String denomination;
	public int value;
	public String source;
	
	public CoinItem() {
		super();
		type = TYPE_COIN;
	}
	
	public CoinItem(JSONObject json) throws JSONException {
		super(json);
		type = TYPE_COIN;
		setData(data);
	}
	
	@Override
	protected JSONObject toJson() throws JSONException {
		data = getData();
		return super.toJson();
	}
	
	@Override
	public void updateFromJson(JSONObject json) throws JSONException {
		super.updateFromJson(json);
		setData(data);
	}
	
	@Override
	public String getData() {
		JSONObject dataItem = null;
		try {
			// Any keys other than d, s and v that are already in data are kept.
			dataItem = data != null ? new JSONObject(data) : new JSONObject();

			dataItem.put("d", denomination != null ? denomination : null);
			dataItem.put("s", source != null ? source : null);
			dataItem.put("v", value);
			
			return dataItem.toString();
		}
		catch(Exception e) {
			return null;
		}
	}
	
	@Override
	public void setData(String data) {
		this.data = data;
		
		try {
			JSONObject dataItem = new JSONObject(data);

			denomination = dataItem.optString("d", null);
			source = dataItem.optString("s", null);
			// A missing "v" yields 0.
			value = dataItem.optInt("v");
		}
		catch(Exception ignore) {}
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		
		if(!(o instanceof CoinItem))
			return false;
		
		CoinItem that = (CoinItem)o;
		// True only when denomination, source and value all match; two coins with different ids
		// can be equal.
		return !(!(denomination == null ? that.denomination == null : denomination.equals(that.denomination))
				|| !(source == null ? that.source == null : source.equals(that.source))
				|| value != that.value);
	}
	
	@Override
	public int hashCode() {
		int result = denomination != null ? denomination.hashCode() : 0;
		result = 31 * result + (source != null ? source.hashCode() : 0);
		result = 31 * result + value;
		return result;
	}
}
