/*
 * Routes sticker-pack purchases and unlocks through one of two stores chosen at startup: the
 * NordaTia wrapper when Google Play services report success, or the Amazon purchasing SDK
 * otherwise, recorded in the isNordaTia flag. initialize must run before purchases so the flag is
 * set and the chosen store is started, and getInstance keeps one shared object that it rebinds to
 * the latest Activity. Every paid, free, special, currency or share unlock builds an
 * InAppPurchaseItem and ends in requestUnlock, which starts the pack download if needed, stores
 * and syncs the item, saves the selected pack in preferences and broadcasts an update. For Amazon,
 * the inner observer fills the shared amazonSkus and amazonPurchases maps that getItemDetails and
 * purchaseItem read.
 */
package com.mivefen.juliet.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nordatia.NordaTia;
import com.nordatia.Purchase;
import com.nordatia.SkuDetails;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.model.InAppPurchaseItem;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.User;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InAppBilling {
    private final static String TAG = "InAppBilling";

    /**
     * Process-wide singleton; it keeps the Activity passed most recently to getInstance.
     */
    private static InAppBilling billing;
    private Activity context;
    
    /**
     * Defaults to true, so before initialize runs, getItemDetails and purchaseItem take the
     * NordaTia path.
     */
    private boolean isNordaTia = true;    
    /**
     * Item details keyed by Amazon SKU, replaced as a whole on each successful item-data response
     * and read by getItemDetails on the Amazon path.
     */
    HashMap<String, InAppItemDetails> amazonSkus = new HashMap<String, InAppItemDetails>();
    /**
     * Entitled Amazon receipts keyed by SKU, cleared at the start of every purchase-updates
     * response; a hit lets purchaseItem unlock without a new purchase request.
     */
    HashMap<String, Receipt> amazonPurchases = new HashMap<String, Receipt>();
    
    private InAppBilling(Activity context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call only; later calls just swap the stored Activity, so
     * later work uses whichever Activity called last.
     */
    public static InAppBilling getInstance(Activity context) {
        if(billing == null) {
            billing = new InAppBilling(context);
        } else {
            billing.context = context;
        }
        return billing;
    }

    // Uses Google Play billing when Play services are available, Amazon otherwise
    public void initialize() {
        // The result code is logged and compared with ConnectionResult.SUCCESS; any other code
        // selects the Amazon path.
        int googlePlayResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Trace.d(TAG, "The google play service result is " + googlePlayResult);
        User user = User.getInstance(context);
        List<StickerPack> packs = StoreManager.getInstance(context).getStickerPacks();
        // Product ids follow the order of the StoreManager pack list; an empty list gives an empty
        // array.
        String[] allProductIds = new String[packs.size()];
        for (int i = 0; i < allProductIds.length; i++) {
            allProductIds[i] = packs.get(i).productId;
        }
        if (googlePlayResult == ConnectionResult.SUCCESS) {
            isNordaTia = true;
            String billingPublicLicenseKey = "YOUR_BASE64_PUBLIC_LICENSE_KEY";
            NordaTia.init(context, billingPublicLicenseKey, 
                    user.userUUID, allProductIds, null, null, null);
        } else {
            isNordaTia = false;
            // Amazon results arrive asynchronously through the observer, whose onSdkAvailable
            // callback sends the item-data and purchase-updates requests.
            PurchasingManager.registerObserver(new AmazonPurchasingObserver(context));
        }
    }

    /**
     * On the NordaTia path every call makes a new wrapper around whatever NordaTia returns; on the
     * Amazon path the result stays null until onItemDataResponse has stored that SKU.
     */
    public InAppItemDetails getItemDetails(String productID) {
    	InAppItemDetails itemDetails;
        if(isNordaTia) {
            SkuDetails skuDetails = NordaTia.getItemDetails(productID);
            itemDetails = new InAppItemDetails(skuDetails);
        } else {
            itemDetails = amazonSkus.get(productID);
        }
        return itemDetails;
    }
    
    public void purchaseItem(final StickerPack pack) {
        if (isNordaTia) {            
            NordaTia.purchaseItem(
                context, pack.productId, new NordaTia.PurchaseListener() {
                    public void onItemPurchaseCompleted(String itemId, int result, 
                            Purchase purchase) {
                        // Only result code 0 leads to an unlock; any other code ends the flow here
                        // with nothing recorded.
                        if(result == 0) {
                            requestGoogleUnlock(pack, purchase);
                        }
                    }
                });
        } else {
        	// A receipt already known from purchase updates means the user is entitled, so the
        	// pack is unlocked directly instead of being bought again.
        	Receipt receipt = amazonPurchases.get(pack.productId);
            if(receipt != null) {            	
                requestAmazonUnlock(pack, receipt);
            } else {
                // Remembered so onPurchaseResponse knows which pack the asynchronous response
                // belongs to; a second request before that response overwrites it.
                currentAmazonPurchaseRequestStickerPack = pack;
                PurchasingManager.initiatePurchaseRequest(pack.productId);
            }
        }
    }

    public void purchaseFreeItem(StickerPack pack) {
        // Free packs get a fixed transaction id and the current time, with no token.
        InAppPurchaseItem purchaseItem = new InAppPurchaseItem("google_play_iap");
        purchaseItem.transactionId = "android.purchase.free";
        purchaseItem.transactionDate = new Date();
        requestUnlock(pack, purchaseItem);
    }  
    
    public void purchaseSpecialItem(StickerPack pack) {
        InAppPurchaseItem purchaseItem = new InAppPurchaseItem("google_play_iap");
        // The id embeds the pack's unlockType, so an unlockType of "x" gives "android.x".
        purchaseItem.transactionId = "android." + pack.unlockType;
        purchaseItem.transactionDate = new Date();
        
        requestUnlock(pack, purchaseItem);
    }    
    
    /**
     * A null Purchase leaves the pack locked, since there is no order id, time or token to record.
     */
    private void requestGoogleUnlock(StickerPack pack, Purchase purchase) {
        InAppPurchaseItem purchaseItem = new InAppPurchaseItem("google_play_iap");
        if(purchase != null) {
            purchaseItem.transactionId = purchase.getOrderId();
            // The Date constructor takes getPurchaseTime as milliseconds since the epoch.
            purchaseItem.transactionDate = new Date(purchase.getPurchaseTime());
            purchaseItem.transactionToken = purchase.getToken();
            requestUnlock(pack, purchaseItem);
        }
    }

    /**
     * Amazon unlocks use a fixed transaction id and the current time; the receipt's purchase token
     * is the only store data kept.
     */
    private void requestAmazonUnlock(StickerPack pack, Receipt receipt) {
        InAppPurchaseItem purchaseItem = new InAppPurchaseItem("amazon_iap");
        if(receipt != null) {
            purchaseItem.transactionId = "android.purchase.amazon";
            purchaseItem.transactionDate = new Date();
            purchaseItem.transactionToken = receipt.getPurchaseToken(); 
            requestUnlock(pack, purchaseItem);
        }
    }
    
    // Unlock endpoints
    public void requestCurrencyUnlock(StickerPack pack) {
        InAppPurchaseItem purchaseItem = new InAppPurchaseItem("google_play_iap");
        purchaseItem.transactionId = "android.currency.unlock";
        purchaseItem.transactionDate = new Date();
        requestUnlock(pack, purchaseItem);
    }
    
    public void requestShareUnlock(StickerPack pack, String socialMediaMethod) {
        InAppPurchaseItem purchaseItem = new InAppPurchaseItem("google_play_iap");
        // A socialMediaMethod of "twitter" gives the id "android.share.twitter".
        purchaseItem.transactionId = "android.share." + socialMediaMethod;
        purchaseItem.transactionDate = new Date();
        requestUnlock(pack, purchaseItem);
    }
    
    private void requestUnlock(StickerPack pack, InAppPurchaseItem purchaseItem) {
        // Start pack download if not downloaded already
        if(pack.status == 0) {
            StoreManager.getInstance(context).downloadStickerPack(context, pack.id);
        }
        
        // The price comes from the active store's details; when none are known the string "0" is
        // stored instead.
        InAppItemDetails itemDetails = getItemDetails(pack.productId);
        purchaseItem.productId = pack.productId;
        if(itemDetails != null) {
            purchaseItem.price = itemDetails.getPrice();
        } else {
            purchaseItem.price = "0";
        }
        purchaseItem.packageName = context.getApplicationContext().getPackageName();
        
        // The item is stored locally before the low-priority background syncData call is queued,
        // so the sync finds it under the same "userData" key.
        Romeo.getInstance(context).createDataItemLocally("userData", purchaseItem);

        GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                Romeo.getInstance(InAppBilling.this.context).syncData("userData");                
            }
        });

        // Each preference edit is committed synchronously; selectedPackId is set to the unlocked
        // pack and any stored selectedPackPage value is removed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putInt("selectedPackId", pack.id).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove
                ("selectedPackPage").commit();

        // Receivers of the sticker_updates action get action code 8002 with the pack id;
        // LocalBroadcastManager keeps the broadcast inside this app.
        Intent intent = new Intent();
        intent.setAction("com.mivefen.juliet.sticker_updates");
        intent.putExtra("action", 8002);
        intent.putExtra("pack", pack.id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    // Amazon specific functions
    private StickerPack currentAmazonPurchaseRequestStickerPack;    
    /**
     * Receives Amazon SDK callbacks and updates the outer object's SKU map, receipt map and
     * pending pack; it reads the outer context field, so it follows the latest Activity.
     */
    class AmazonPurchasingObserver extends PurchasingObserver {
        public AmazonPurchasingObserver(Context context) {
            super(context);
        }

        @Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            Trace.d(TAG, "GetUserIDResponse " + getUserIdResponse);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            Trace.d(TAG, "GetItemDataResponse " + itemDataResponse);
            final ItemDataResponse.ItemDataRequestStatus status = 
                    itemDataResponse.getItemDataRequestStatus();
            switch(status) {
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                case SUCCESSFUL:
                    // Both successful statuses rebuild the whole map, so SKUs missing from this
                    // response vanish from getItemDetails, while FAILED keeps the previous map.
                    amazonSkus.clear();
                    Map<String, Item> items = itemDataResponse.getItemData();
                    for (String key : items.keySet()) {
                        Item item = items.get(key);
                        Trace.d(TAG, "Found sku: " + item.getSku());
                        amazonSkus.put(item.getSku(), new InAppItemDetails(item));
                    }
                    break;                
                case FAILED:
                    Trace.d(TAG, "ItemDataRequestStatus: FAILED");                
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            Trace.d(TAG, "onPurchaseResponse " + purchaseResponse);
            final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
            Trace.d(TAG, "Status " + status);
            switch(status) {                
                case ALREADY_ENTITLED:
                    // Already entitled: receipts are fetched again from the start so
                    // amazonPurchases gains this SKU; no unlock happens in this callback.
                    PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
                    break;
                case SUCCESSFUL:
                    Receipt receipt = purchaseResponse.getReceipt();
                    if(receipt != null)
                        requestAmazonUnlock(currentAmazonPurchaseRequestStickerPack, receipt);
                    break;
                case FAILED:
                    Trace.d(TAG, "Purchase Failed");
                    break;
                case INVALID_SKU:
                    Trace.d(TAG, "Invalid sku");
                    break;
            }
            // Cleared after every status, so a later response cannot unlock this pack again.
            currentAmazonPurchaseRequestStickerPack = null;
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            Trace.d(TAG, "onPurchaseUpdatesResponse " + purchaseUpdatesResponse);
            // The map is cleared before the status check, so any status other than SUCCESSFUL
            // leaves it empty.
            amazonPurchases.clear();
            switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:                    
                    // Revoked SKUs are only logged here.
                    for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
                        Trace.d(TAG, "Revoked Sku:" + sku);
                    }                
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        // Only ENTITLED receipts are kept, keyed by SKU; other item types are
                        // skipped.
                        switch(receipt.getItemType()) {                        
                            case ENTITLED:
                                amazonPurchases.put(receipt.getSku(), receipt);
                                break;                        
                        }
                    }
                    // When more pages remain, the next request starts at the returned offset and
                    // its response comes back into this method.
                    if(purchaseUpdatesResponse.isMore()) {
                        PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
                    }
                    break;
            }
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            Trace.d(TAG, "onSdkAvailable " + isSandboxMode);
            // The set drops duplicate product ids; no item-data request is sent when there are no
            // packs, but purchase updates are requested in every case.
            Set<String> skus = new HashSet<String>();
            for (StickerPack pack : StoreManager.getInstance(InAppBilling.this.context).getStickerPacks()) {
                skus.add(pack.productId);
            }
            if(skus.size() > 0) {
                PurchasingManager.initiateItemDataRequest(skus);
            }
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        }
    }
}
