/*
 * Passes the billing helper's setup result on to NordaTia. It writes the two support flags into
 * NordaTia's static fields, then either starts a background thread with the helper, listener and
 * main-thread handler, or reports (false, false) to the listener at once on the calling thread.
 */
package com.nordatia;

import android.os.Handler;

class InitCallbackAdapter implements BillingHelper.SetupListener {
    
    private final NordaTia.InitListener initListener;
    
    private final BillingHelper billingHelper;
    
    private final Handler handler;
    
    InitCallbackAdapter(NordaTia.InitListener initListener, BillingHelper billingHelper, Handler handler) {
        this.initListener = initListener;
        this.billingHelper = billingHelper;
        this.handler = handler;
    }
    
    @Override
    public void onSetupFinished(boolean serviceAvailable, boolean subscriptionsAvailable) {
        NordaTia.purchaseSupported = serviceAvailable;
        NordaTia.subscriptionSupported = subscriptionsAvailable;
        if(serviceAvailable) {
            new Thread(new InitRunnable(this, billingHelper, initListener, handler, subscriptionsAvailable)).start();
        } else if(initListener != null) {
            initListener.onInitCompleted(false, false);
        }
        // Set last, so isPurchaseSupported returns null until both flags have been written.
        NordaTia.initialized = true;
    }
    
}
