/*
 * Maps a billing response code to the listener's result. On success it adds the purchase to the
 * shared inventory and updates the saved state under the NordaTia class lock. The listener is
 * called in every case.
 */
package com.nordatia;

import org.json.JSONObject;

/**
 * Turns a billing response into a PurchaseListener result and records a bought item.
 */
class PurchaseCallbackAdapter {
    
    private final String sku;
    
    private final NordaTia.PurchaseListener purchaseListener;
    
    PurchaseCallbackAdapter(String sku, NordaTia.PurchaseListener purchaseListener) {
        this.sku = sku;
        this.purchaseListener = purchaseListener;
    }
    
    /**
     * response is a Play billing response code: 0 OK, 1 user cancelled, anything else an error.
     */
    void onPurchaseFinished(int response, Purchase purchase) {
        // A 0 response with no purchase is not OK: (0, null) fails the first test and, not being
        // 1, ends as PURCHASE_ERROR, as does BillingHelper's code 3.
        int result = response == 0 && purchase != null? NordaTia.PurchaseListener.PURCHASE_OK
                : response == 1? NordaTia.PurchaseListener.PURCHASE_CANCELLED
                : NordaTia.PurchaseListener.PURCHASE_ERROR;
        if(result == NordaTia.PurchaseListener.PURCHASE_OK) {
            // The inventory is null until InitRunnable has published one.
            if(NordaTia.inventory != null) NordaTia.inventory.addPurchase(purchase);
            synchronized(NordaTia.class) {
                JSONObject state = NordaTia.loadState();
                try {
                    if(NordaTia.consumableSkus.contains(sku)) {
                        // Consumables are counted: a missing entry reads as 0, so the first buy
                        // stores 1, the next 2.
                        state.put(sku, state.optLong(sku, 0) + 1);
                    } else {
                        state.put(sku, true);
                    }
                    NordaTia.saveState(state);
                } catch(Exception e) {
                    // ignore
                }
            }
        }
        if(purchaseListener != null) {
            // On the error and cancel paths the purchase passed on may be null.
            purchaseListener.onItemPurchaseCompleted(sku, result, purchase);
        }
    }
    
}
