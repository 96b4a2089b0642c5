package com.nordatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Google Play billing service, which can't be had here. It answers unpaid: setup
 * reports the service unavailable, the inventory holds no purchase and a purchase ends in an error.
 */
class BillingHelper {
    
    interface SetupListener {
        
        void onSetupFinished(boolean serviceAvailable, boolean subscriptionsAvailable);
        
    }
    
    /**
     * Play billing response codes.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    
    BillingHelper(Context context, String base64PublicKey) {
    }
    
    void enableDebugLogging(boolean enable) {
    }
    
    void startSetup(SetupListener listener) {
        listener.onSetupFinished(false, false);
    }
    
    Inventory queryInventory() {
        return new Inventory();
    }
    
    void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                            PurchaseCallbackAdapter callback, String developerPayload) {
        callback.onPurchaseFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
    }
    
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
    
    void dispose() {
    }
    
}
