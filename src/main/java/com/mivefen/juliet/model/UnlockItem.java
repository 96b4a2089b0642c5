/*
 * Models an unlock record whose product id and reference UUID live as the resource_identifier and
 * reference_uuid keys of the inherited data JSON text. setData reads both keys into fields, and
 * getData merges the fields back into the existing text. toJson calls getData, so values set
 * through the setters take effect before the superclass serializes. The JSON constructor and
 * updateFromJson each let the superclass fill data, then reparse it.
 */
package com.mivefen.juliet.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockItem extends DataItem {
    private String productId;
    private String referenceUUID;

    public UnlockItem() {
        super();
        super.setType("unlock");
    }

    public UnlockItem(JSONObject json) throws JSONException {
        super(json);
        super.setType("unlock");
        // Loads the two fields from the data the superclass just set.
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
        String str = null;
        try {
            JSONObject json;
            // Other keys already in data are preserved; any exception returns null instead of a
            // string.
            if (data != null) json = new JSONObject(data);
            else json = new JSONObject();
            // An empty product id is normalized to null, changing the field itself; since org.json
            // removes a key put with a null value, "" ends up as no resource_identifier key at
            // all.
            if (productId != null && productId.length() == 0) productId = null;
            json.put("resource_identifier", productId);
            json.put("reference_uuid", referenceUUID);
            str = json.toString();
        } catch(Exception ex) { }
        return str;
    }

    @Override
    public void setData(String str) {
        data = str;
        JSONObject json;
        try {
            json = new JSONObject(str);
            // A missing key gives null for that field; if the text fails to parse, both fields
            // keep their earlier values while data still takes the new string.
            productId = json.optString("resource_identifier", null);
            referenceUUID = json.optString("reference_uuid", null);
        } catch (JSONException e) { }
    }

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }

    public String getReferenceUUID() { return referenceUUID; }
    public void setReferenceUUID(String referenceUUID) { this.referenceUUID = referenceUUID; }

    @Override
    public boolean equals(Object item) {
        if (this == item) return true;
        if (!(item instanceof UnlockItem)) return false;

        UnlockItem i = (UnlockItem)item;

        // Equality compares only the two fields, with null matching null; inherited fields are
        // ignored.
        if (productId == null) {
            if (i.productId != null) return false;
        } else if (!productId.equals(i.productId)) {
            return false;
        }

        if (referenceUUID == null) {
            if (i.referenceUUID != null) return false;
        } else if (!referenceUUID.equals(i.referenceUUID)) {
            return false;
        }

        return true;
    }
}
