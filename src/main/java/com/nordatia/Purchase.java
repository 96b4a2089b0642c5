/*
 * Holds one purchase record parsed from its JSON text, keeping the raw JSON, the item type and the
 * signature alongside the parsed fields, all read through getters.
 */
package com.nordatia;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    
    public static final int STATUS_PURCHASED = 0;
    public static final int STATUS_CANCELED = 1;
    public static final int STATUS_REFUNDED = 2;
    
    String itemType;  // "inapp" or "subs"
    String signature;
    String originalJson;
    String orderId;              // the order number for this purchase
    String packageName;          // package name of the app
    String productId;            // the ID of this product
    String token;
    long purchaseTime;
    String developerPayload;
    int purchaseState;           // 0 = PURCHASED; 1 = CANCELED; 2 = REFUNDED;
    
    /**
     * Throws JSONException if originalJson is not a JSON object. Absent fields read as empty
     * strings or 0, so a record without purchaseState reports STATUS_PURCHASED.
     */
    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = originalJson;
        JSONObject pObj = new JSONObject(this.originalJson);
        orderId = pObj.optString("orderId");
        packageName = pObj.optString("packageName");
        productId = pObj.optString("productId");
        purchaseTime = pObj.optLong("purchaseTime");
        purchaseState = pObj.optInt("purchaseState");
        developerPayload = pObj.optString("developerPayload");
        // falls back to purchaseToken when token is absent
        token = pObj.optString("token", pObj.optString("purchaseToken"));
        // The signature is stored as given; nothing here checks it against the JSON.
        this.signature = signature;
    }
    
    public String getDeveloperPayload() {
        return developerPayload;
    }
    
    public String getItemType() {
        return itemType;
    }
    
    public String getOrderId() {
        return orderId;
    }
    
    public String getOriginalJson() {
        return originalJson;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public int getPurchaseState() {
        return purchaseState;
    }
    
    public long getPurchaseTime() {
        return purchaseTime;
    }
    
    public String getSignature() {
        return signature;
    }
    
    /**
     * The SKU is the JSON productId field.
     */
    public String getSku() {
        return productId;
    }
    
    public String getToken() {
        return token;
    }
    
    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
    
}
