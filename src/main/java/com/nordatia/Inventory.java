/*
 * Holds item details and owned purchases in two maps keyed by SKU. The getters return null for an
 * unknown SKU, so hasPurchase tells absence apart. Adding a purchase replaces any earlier one with
 * the same SKU.
 */
package com.nordatia;

import java.util.HashMap;
import java.util.Map;

/**
 * Item details and owned purchases, by SKU.
 */
class Inventory {
    
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    
    SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
    
    Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
    
    boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }
    
    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
    
}
