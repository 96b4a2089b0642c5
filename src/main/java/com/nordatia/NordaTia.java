/*
 * Static entry point for in-app billing. init stores the keys and SKU lists, derives a secret if
 * none is given, and starts billing setup. Purchases go through a BillingHelper kept in a static
 * field so that handleActivityResult can forward results to it. Purchase queries read the
 * inventory when it exists, otherwise a local JSON map of SKU to flag or count. That map is kept
 * in a private file, encrypted under a per-save AES key; the key is wrapped with a password key
 * derived from secretKey and stored in default shared preferences.
 */
package com.nordatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class NordaTia {
    
    public interface InitListener {
        
        void onInitCompleted(boolean serviceAvailable, boolean subscriptionsAvailable);
        
    }
    
    public interface PurchaseListener {
        
        /**
         * Fields in an interface are implicitly public static final, so these are constants.
         */
        static int PURCHASE_OK = 0;
        static int PURCHASE_CANCELLED = 1;
        static int PURCHASE_ERROR = 6;
        
        void onItemPurchaseCompleted(String sku, int errorCode, Purchase purchase);
        
    }
    
    private static String licenseKey;
    static String secretKey;
    
    private static Context appContext;
    
    /**
     * Set by InitCallbackAdapter once setup reports back; until then the support getters return
     * null.
     */
    static boolean initialized;
    
    static boolean purchaseSupported;
    static boolean subscriptionSupported;
    
    /**
     * Raw lists of SKU strings, refilled by init and read as List<String>. The list a SKU is in
     * decides its default in loadState and which rules the public queries apply to it.
     */
    static final List nonConsumableSkus = new ArrayList();
    static final List consumableSkus = new ArrayList();
    static final List subscriptionSkus = new ArrayList();
    
    static BillingHelper billingHelper;
    static Inventory inventory;
    
    /* ********************************************************************************
     * * Local implementation details
     * ********************************************************************************/
    
    static JSONObject loadState() {
        // The file data is decrypted with a key that is itself stored encrypted under secretKey.
        // That encrypted key, its salt and IV, the algorithm choice and the file IV are all read
        // from preferences written by saveState.
        synchronized(NordaTia.class) {
            long startTime = System.currentTimeMillis();
            
            JSONObject state = null;
            
            ByteArrayOutputStream byteArrayOut = null;
            FileInputStream fileIn = null;
            try {
                // read data in memory
                fileIn = appContext.openFileInput("r6pq645334gpmv67");
                byteArrayOut = new ByteArrayOutputStream(4096);
                byte[] buffer = new byte[1024];
                while(true) {
                    int n = fileIn.read(buffer, 0, buffer.length);
                    if(n == -1) break;
                    byteArrayOut.write(buffer, 0, n);
                }
                fileIn.close();
                fileIn = null;
                
                // decode data and convert to JSON
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                byte[] enc = Base64.decode(prefs.getString("srfe3453verp96erfn", null), Base64.NO_WRAP);
                byte[] mts = Base64.decode(prefs.getString("345jgnergj45923", null), Base64.NO_WRAP);
                byte[] mtiv = Base64.decode(prefs.getString("lmwer353trer0342", null), Base64.NO_WRAP);
                // Defaults to 1 when absent; it must match the value saveState used, or a
                // different key is derived and decryption fails.
                int mtfb = prefs.getInt("23434tdvfkf3r4&54", 1);
                byte[] iv = Base64.decode(prefs.getString("343tjgerjg564f", null), Base64.NO_WRAP);
                byte[] key = AesCrypto.decryptWithPassword(secretKey, mts, mtiv, enc, mtfb);
                byte[] ser = AesCrypto.decryptWithKey(key, iv, byteArrayOut.toByteArray());
                state = new JSONObject(new String(ser, "UTF-8"));
            } catch(Exception e) {
                // ignore
            } finally {
                try {
                    if(fileIn != null) fileIn.close();
                } catch(Exception e) {
                    // ignore
                }
                
                try {
                    if(byteArrayOut != null) byteArrayOut.close();
                } catch(Exception e) {
                    // ignore
                }
            }
            
            // Any failure above, such as no file, a different secretKey or corrupt data, leaves
            // state null. A fresh map is then built with false for non-consumables and
            // subscriptions and 0 for consumables; it is not saved here.
            if(state == null) {
                state = new JSONObject();
                for(String sku : (List<String>) nonConsumableSkus) {
                    try {
                        state.putOpt(sku, false);
                    } catch(Exception e) {
                        // ignore
                    }
                }
                for(String sku : (List<String>) consumableSkus) {
                    try {
                        state.putOpt(sku, 0);
                    } catch(Exception e) {
                        // ignore
                    }
                }
                for(String sku : (List<String>) subscriptionSkus) {
                    try {
                        state.putOpt(sku, false);
                    } catch(Exception e) {
                        // ignore
                    }
                }
            }
            
            return state;
        }
    }
    
    static void saveState(JSONObject state) {
        synchronized(NordaTia.class) {
            long startTime = System.currentTimeMillis();
            
            FileOutputStream fileOut = null;
            try {
                // encrypt data and write it to file
                byte[] key = AesCrypto.generateAesKey();
                byte[] mts = AesCrypto.randomSalt();
                byte[] mtiv = AesCrypto.randomIv();
                byte[] iv = AesCrypto.randomIv();
                int mtfb = AesCrypto.detectPbeSupport();
                byte[] enc = AesCrypto.encryptWithPassword(secretKey, mts, mtiv, key, mtfb);
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                prefs.putString("srfe3453verp96erfn", Base64.encodeToString(enc, Base64.NO_WRAP));
                prefs.putString("345jgnergj45923", Base64.encodeToString(mts, Base64.NO_WRAP));
                prefs.putString("lmwer353trer0342", Base64.encodeToString(mtiv, Base64.NO_WRAP));
                prefs.putInt("23434tdvfkf3r4&54", mtfb);
                prefs.putString("343tjgerjg564f", Base64.encodeToString(iv, Base64.NO_WRAP));
                // commit writes synchronously, and the key material is stored before the file. If
                // the file write then fails, the stored key no longer matches the old file, and
                // loadState returns defaults.
                prefs.commit();
                byte[] dat = AesCrypto.encryptWithKey(key, iv, state.toString().getBytes("UTF-8"));
                fileOut = appContext.openFileOutput("r6pq645334gpmv67", Context.MODE_PRIVATE);
                fileOut.write(dat);
                fileOut.flush();
                fileOut.close();
                fileOut = null;
            } catch(Exception e) {
                // ignore
            } finally {
                try {
                    if(fileOut != null) fileOut.close();
                } catch(Exception e) {
                    // ignore
                }
            }
        }
    }
    
    /* ********************************************************************************
     * * Public API
     * ********************************************************************************/
    
    public static void init(Context ctx, String licKey, String secKey, String[] nonCons, String[] cons, String[] subs,
                            InitListener initListener) {
        // Keeping the application context rather than ctx avoids holding an Activity in a static
        // field.
        appContext = ctx.getApplicationContext();
        
        licenseKey = licKey;
        secretKey = secKey;
        
        // Each list is cleared first, so a second init replaces the SKUs rather than adding to
        // them; a null array leaves that list empty.
        nonConsumableSkus.clear();
        if(nonCons != null) nonConsumableSkus.addAll(Arrays.asList(nonCons));
        consumableSkus.clear();
        if(cons != null) consumableSkus.addAll(Arrays.asList(cons));
        subscriptionSkus.clear();
        if(subs != null) subscriptionSkus.addAll(Arrays.asList(subs));
        
        // licKey must be non-null here. For a 10-character key, the last 5 characters are hashed,
        // and the 20-byte SHA-1 digest becomes 40 uppercase hex characters with two digits per
        // byte (-1 becomes FF). If hashing fails, secretKey stays null.
        if(secKey == null) {
            // derive the secret from the second half of the license key
            String s = licKey.substring(licKey.length() / 2);
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] b = s.getBytes("UTF-8");
                md.update(b, 0, b.length);
                b = md.digest();
                StringBuilder sb = new StringBuilder();
                for(byte e : b) {
                    sb.append(String.format("%02X", e));
                }
                secretKey = sb.toString();
            } catch(Exception e) {
                // ignore
            }
        }
        
        // Setup runs on a local helper that is not stored in the static billingHelper field; the
        // adapter gets that helper together with the listener and a main-thread handler.
        Handler handler = new Handler(Looper.getMainLooper());
        BillingHelper billingHelper = new BillingHelper(ctx, licKey);
        billingHelper.enableDebugLogging(false);
        billingHelper.startSetup(new InitCallbackAdapter(initListener, billingHelper, handler));
    }
    
    /**
     * Returns null, not false, until setup has reported, so callers can tell "not yet known" from
     * "unsupported".
     */
    public static Boolean isPurchaseSupported() {
        if(!initialized) return null;
        
        return purchaseSupported;
    }
    
    public static Boolean isSubscriptionSupported() {
        if(!initialized) return null;
        
        return subscriptionSupported;
    }
    
    public static SkuDetails getItemDetails(String sku) {
        return inventory != null? inventory.getSkuDetails(sku): null;
    }
    
    public static Purchase getPurchase(String sku) {
        return inventory != null? inventory.getPurchase(sku): null;
    }
    
    /**
     * Each purchase creates a new helper and stores it statically so handleActivityResult reaches
     * the flow it started. SKUs listed as subscriptions launch as "subs" and all others as
     * "inapp", with request code 10001. If launching throws IllegalStateException, the helper is
     * disposed and cleared.
     */
    public static void purchaseItem(Activity activity, String sku, PurchaseListener purchaseListener) {
        PurchaseCallbackAdapter cb = new PurchaseCallbackAdapter(sku, purchaseListener);
        try {
            billingHelper = new BillingHelper(appContext, licenseKey);
            billingHelper.enableDebugLogging(false);
            String type = subscriptionSkus.contains(sku)? "subs": "inapp";
            billingHelper.launchPurchaseFlow(activity, sku, type, 10001, cb, secretKey);
        } catch(IllegalStateException e) {
            e.printStackTrace();
            billingHelper.dispose();
            billingHelper = null;
        }
    }
    
    /**
     * Only SKUs given as consumables are looked up; any other SKU reports 0, and each call
     * decrypts the stored state again.
     */
    public static long getConsumableItemPurchaseCount(String sku) {
        long count = 0;
        if(consumableSkus.contains(sku)) {
            JSONObject state = loadState();
            count = state.optLong(sku, 0);
        }
        
        return count;
    }
    
    /**
     * With an inventory, a SKU counts only if its purchase state is STATUS_PURCHASED; without one,
     * the stored flag is used, and SKUs not in the map read as false.
     */
    public static boolean isNonConsumableItemPurchased(String sku) {
        boolean purchased = false;
        if(inventory != null) {
            if(inventory.hasPurchase(sku)) {
                Purchase p = inventory.getPurchase(sku);
                purchased = (p.getPurchaseState() == Purchase.STATUS_PURCHASED);
            }
        } else {
            JSONObject state = loadState();
            purchased = state.optBoolean(sku, false);
        }
        
        return purchased;
    }
    
    /**
     * Unlike the non-consumable check, any purchase in the inventory counts, whatever its purchase
     * state.
     */
    public static boolean isSubscriptionPurchased(String sku) {
        boolean purchased = false;
        if(inventory != null) {
            purchased = inventory.hasPurchase(sku);
        } else {
            JSONObject state = loadState();
            purchased = state.optBoolean(sku, false);
        }
        
        return purchased;
    }
    
    public static void consumeConsumableItem(String sku) {
        if(consumableSkus.contains(sku)) {
            // The class lock is held across load, decrement and save, so two concurrent consumes
            // cannot both read the same count. loadState and saveState take the same monitor
            // again, which works because Java monitors are reentrant.
            synchronized(NordaTia.class) {
                JSONObject state = NordaTia.loadState();
                long count = state.optLong(sku, 0);
                // A count of 0 is left as it is, so the count never goes negative; a stored 3 is
                // saved as 2.
                if(count > 0) {
                    try {
                        state.putOpt(sku, --count);
                        NordaTia.saveState(state);
                    } catch(Exception e) {
                        // ignore
                    }
                }
            }
        }
    }
    
    /**
     * Returns false when no purchase flow has been started or the last launch failed.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper != null? billingHelper.handleActivityResult(requestCode, resultCode, data): false;
    }
    
}
