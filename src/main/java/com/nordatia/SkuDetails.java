/*
 * Parses one product description from its JSON text into id, type, price, title and description,
 * keeping the raw JSON for toString.
 */
package com.nordatia;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    
    String itemType;        // "inapp" or "subs"
    String sku;             // the ID of this product
    String type;
    String price;           // formatted price of the item
    String title;           // title of the product
    String description;     // description of the product
    String originalJson;
    
    /**
     * Sets the item type to "inapp"; the two-argument form takes any other type, such as "subs".
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }
    
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        originalJson = jsonSkuDetails;
        // Throws JSONException for text that is not a JSON object; absent fields become empty
        // strings.
        JSONObject o = new JSONObject(originalJson);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getPrice() {
        return price;
    }
    
    public String getSku() {
        return sku;
    }
    
    public String getTitle() {
        return title;
    }
    
    /**
     * Returns the JSON type field, which is separate from itemType; itemType has no getter.
     */
    public String getType() {
        return type;
    }
    
    @Override
    public String toString() {
        return "SkuDetails:" + originalJson;
    }
    
}
