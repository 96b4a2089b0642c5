/*
 * Keeps a product id and a reference UUID in sync with the JSON string in the inherited data
 * field. Parsing runs through setData on construction and after updateFromJson. Before the parent
 * serializes, getData rebuilds data from the two fields.
 */
package com.mivefen.juliet.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockItem extends DataItem {

	// #################################
	// Variables

	public String productId = null;
	public String referenceUUID = null;

	// #################################
	// Public functions

	public UnlockItem() {
		super();
		this.type = "unlock";
	}

	public UnlockItem(JSONObject json) throws JSONException {
		super(json);
		this.type = "unlock";
		// Fields come from the data string the parent constructor read.
		setData(this.data);
	}

	// #################################
	// Protected functions

	protected JSONObject toJson() throws JSONException {
		// Writes edits made to the fields back into data.
		this.data = getData();
		return super.toJson();
	}

	public void updateFromJson(JSONObject json) throws JSONException {
		super.updateFromJson(json);
		setData(this.data);
	}

	public String getData() {
		try {
			JSONObject json;
			if (this.data != null) {
				// Starting from the existing data keeps its other keys.
				json = new JSONObject(this.data);
			} else {
				json = new JSONObject();
			}
			// An empty product id becomes null, and put with null drops the key.
			if (this.productId != null && this.productId.length() == 0) {
				this.productId = null;
			}
			json.put("resource_identifier", this.productId);
			json.put("reference_uuid", this.referenceUUID);
			return json.toString();
		} catch (Exception e) {
			// Unparsable data yields null.
			return null;
		}
	}

	public void setData(String data) {
		this.data = data;
		try {
			// On a parse failure the string is still stored and the previous field values remain.
			JSONObject json = new JSONObject(data);
			this.productId = json.optString("resource_identifier", null);
			this.referenceUUID = json.optString("reference_uuid", null);
		} catch (JSONException e) { }
	}

	public boolean equals(Object o) {

		// Check for reference equality
		if (this == o)
			return true;

		// Check that o is of the correct type
		if (!(o instanceof UnlockItem))
			return false;

		// Compare on productId and referenceUUID
		UnlockItem iapItem = (UnlockItem) o;
		return ((this.productId == null ? iapItem.productId == null : this.productId
				.equals(iapItem.productId)) && (this.referenceUUID == null ? iapItem.referenceUUID == null
				: this.referenceUUID.equals(iapItem.referenceUUID)));
	}

}
