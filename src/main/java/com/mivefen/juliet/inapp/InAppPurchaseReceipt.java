/*
 * Holds a purchase from either NordaTia or the Amazon SDK and exposes its purchase token; the
 * constructor used sets the only source, and getPurchaseToken returns null when that source is
 * null.
 */
package com.mivefen.juliet.inapp;

import com.amazon.inapp.purchasing.Receipt;
import com.nordatia.Purchase;

public class InAppPurchaseReceipt {
    private Purchase purchase;
    private Receipt receipt;
    
    public InAppPurchaseReceipt(Purchase purchase) {
        this.purchase = purchase;
    }

    public InAppPurchaseReceipt(Receipt receipt) {
        this.receipt = receipt;
    }
    
    public String getPurchaseToken() {
        String result = null;
        if(purchase != null) {
            result = purchase.getToken();
        } else if(receipt != null) {
            result = receipt.getPurchaseToken();
        }
        return result;
    }
}
