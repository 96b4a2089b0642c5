/*
 * Queries the inventory, publishes it as NordaTia.inventory, and rewrites the saved owned flag of
 * each listed non-consumable and subscription SKU. It then disposes the billing helper and posts
 * the completion to the handler. The load and save happen under the NordaTia class lock, which
 * PurchaseCallbackAdapter also takes, so the two read-modify-write passes never interleave.
 */
package com.nordatia;

import android.os.Handler;

import java.util.List;

import org.json.JSONObject;

/**
 * Reads the owned items, keeps them as NordaTia.inventory, stores the owned state and then tells
 * the listener on the handler's thread.
 */
class InitRunnable implements Runnable {
    
    private final BillingHelper billingHelper;
    
    private final NordaTia.InitListener initListener;
    
    private final Handler handler;
    
    private final boolean subscriptionsAvailable;
    
    InitRunnable(InitCallbackAdapter adapter, BillingHelper billingHelper, NordaTia.InitListener initListener,
                 Handler handler, boolean subscriptionsAvailable) {
        this.billingHelper = billingHelper;
        this.initListener = initListener;
        this.handler = handler;
        this.subscriptionsAvailable = subscriptionsAvailable;
    }
    
    @Override
    public void run() {
        Inventory inventory = billingHelper.queryInventory();
        NordaTia.inventory = inventory;
        synchronized(NordaTia.class) {
            JSONObject state = NordaTia.loadState();
            try {
                for(String sku : (List<String>) NordaTia.nonConsumableSkus) {
                    // Owned only if a purchase exists and its state is purchased; a SKU missing
                    // from the inventory is written false, clearing any earlier flag.
                    state.put(sku, inventory.hasPurchase(sku)
                            && inventory.getPurchase(sku).getPurchaseState() == Purchase.STATUS_PURCHASED);
                }
                for(String sku : (List<String>) NordaTia.subscriptionSkus) {
                    // A subscription counts as owned by its presence alone.
                    state.put(sku, inventory.hasPurchase(sku));
                }
                // An exception from put or save drops the whole update; the listener is still told
                // true.
                NordaTia.saveState(state);
            } catch(Exception e) {
                // ignore
            }
        }
        billingHelper.dispose();
        if(initListener != null) {
            // Posting runs the listener on the handler's thread rather than the one running this
            // runnable.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInitCompleted(true, subscriptionsAvailable);
                }
            });
        }
    }
    
}
