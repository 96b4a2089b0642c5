/*
 * Keeps the "what's new" news list, cached in a file, with its version saved in the default shared
 * preferences. The constructor restores only the version, and getItems loads the cached file
 * lazily on its first call. refresh fetches the manifest on a background thread, parses it with
 * fromJson, caches it, marks new or updated items unseen in BadgeManager and broadcasts
 * ACTION_WHATS_NEW_UPDATED. fromJson drops hidden items and items whose Android restrictions
 * exclude this device or app version, then sorts the rest newest first.
 */
package com.mivefen.juliet.core.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatsNewManager{
    private static WhatsNewManager instance;

    private Context context;

    private List<WhatsNewItem> items;

    private float version = VERSION_UNKNOWN;
    private boolean isRefreshing;

    private WhatsNewManager(Context context){
        this.context = context.getApplicationContext();
        // Restores the saved version, so fromJson keeps rejecting manifests older than the last
        // one accepted.
        this.version = PreferenceManager.getDefaultSharedPreferences(context).getFloat(WHATS_NEW_VERSION_PREFERENCE, VERSION_UNKNOWN);
    }

    public static WhatsNewManager getInstance(Context context){
        if(instance == null){
            instance = new WhatsNewManager(context);
        }

        return instance;
    }

    public float getVersion(){
        return version;
    }

    /**
     * Loads the cached file only while items is null. Failures are swallowed and null is returned.
     * The cached file's version matches the saved preference, so the version check passes on
     * reload.
     */
    public List<WhatsNewItem> getItems(){
        if(items == null){
            try{
                String json;

                synchronized(this){
                    json = JulietUtilities.readStringFromFile(context, WHATS_NEW_FILE_NAME);
                }

                fromJson(json);
            }catch(Exception e){ }
        }

        return items;
    }

    /**
     * Skipped while another refresh is running. The flag is cleared in finally.
     */
    public void refresh(){
        if(!isRefreshing){
            isRefreshing = true;

            GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable(){
                @Override
                public void run(){
                    try{
                        ArrayList<WhatsNewItem> oldItems = null;
                        Map<String, WhatsNewItem> oldItemsHashmap;

                        // Calling getItems here loads the cached list first, so items from an
                        // earlier session count as old and are not badged as new.
                        if(getItems() != null){
                            oldItems = new ArrayList<WhatsNewItem>(items);
                        }else{
                            oldItems = new ArrayList<WhatsNewItem>();
                        }

                        oldItemsHashmap = new HashMap<String, WhatsNewItem>(oldItems.size());

                        for(WhatsNewItem item : oldItems){
                            oldItemsHashmap.put(item.id, item);
                        }

                        String json = (String) Romeo.getInstance(context).basicGet(JulietConfig.WHATS_NEW_MANIFEST_URL).getData();

                        // An older manifest throws here, so nothing is written or broadcast.
                        fromJson(json);

                        synchronized(WhatsNewManager.this){
                            JulietUtilities.writeStringToFile(context, WHATS_NEW_FILE_NAME, json);
                        }

                        long currentTimestamp = System.currentTimeMillis() / 1000l;

                        for(WhatsNewItem item : items){
                            WhatsNewItem oldItem = oldItemsHashmap.get(item.id);

                            // An item whose updatedAt grew is marked unseen. An unknown item is
                            // marked unseen only if it was updated within TWO_WEEKS_SECONDS: 3
                            // days ago is 259200 s, under 1209600.
                            if(oldItem != null && item.updatedAt > oldItem.updatedAt){
                                BadgeManager.getInstance(context).setItemSeen(5, item.id, false);
                            }

                            if(oldItem == null && (currentTimestamp - item.updatedAt) < TWO_WEEKS_SECONDS){
                                BadgeManager.getInstance(context).setItemSeen(5, item.id, false);
                            }
                        }

                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_WHATS_NEW_UPDATED));
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                        isRefreshing = false;
                    }
                };
            });
        }
    }

    /**
     * After reset, items is an empty list rather than null, so getItems returns it without
     * reloading the file. The next refresh accepts a manifest of any version.
     */
    public void reset(){
        this.version = VERSION_UNKNOWN;

        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(WHATS_NEW_VERSION_PREFERENCE).commit();

        context.deleteFile(WHATS_NEW_FILE_NAME);

        if(items != null){
            items.clear();
        }
    }

    /**
     * Builds the filtered and sorted list, then saves the version and assigns items last.
     */
    private void fromJson(String jsonString) throws Exception{
        JSONObject json = new JSONObject(jsonString);

        float version = (float)json.optDouble("version");

        if(version < this.version){
            throw new Exception("WhatsNew manifest older than the current one!");
        }

        JSONArray jsonNewsArray = json.optJSONArray("news");
        List<WhatsNewItem> items = new ArrayList<WhatsNewItem>(jsonNewsArray.length());

        int deviceAPI = Build.VERSION.SDK_INT;
        // The device API level and the app version code are checked against each item's Android
        // restrictions.
        int appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        for(int i = 0; i < jsonNewsArray.length(); i++){
            JSONObject jsonItem = jsonNewsArray.getJSONObject(i);
            WhatsNewItem item = new WhatsNewItem();
            item.id = jsonItem.optString("id");
            item.title = jsonItem.optString("title");
            item.subtitle = jsonItem.optString("subtitle");
            item.url = jsonItem.optString("url");
            item.imageUrl = jsonItem.optString("image_url");
            item.updatedAt = jsonItem.optLong("updated_ts");
            item.hidden = jsonItem.optBoolean("hidden");

            boolean isAPIOk = true;
            boolean isAppVersionOk = true;

            JSONObject jsonRestrictions = jsonItem.optJSONObject("restrictions");

            if(jsonRestrictions != null){
                JSONObject jsonAndroidRestrictions = jsonRestrictions.optJSONObject("android");

                if(jsonAndroidRestrictions != null){
                    // Hidden flags combine by OR: the Android flag can hide an item but never
                    // unhide one.
                    if(!item.hidden){
                        item.hidden = jsonAndroidRestrictions.optBoolean("hidden");
                    }

                    // optInt gives 0 for a missing bound, and the checks below treat 0 as no
                    // limit.
                    item.minOSVersion = jsonAndroidRestrictions.optInt("min_os_version");
                    item.maxOSVersion = jsonAndroidRestrictions.optInt("max_os_version");
                    item.minAppVersion = jsonAndroidRestrictions.optInt("min_app_version");
                    item.maxAppVersion = jsonAndroidRestrictions.optInt("max_app_version");

                    // For example, min_os_version 21 on an API 19 device makes isAPIOk false. A
                    // max bound is checked only when the min bound passed.
                    if(item.minOSVersion > 0){
                        isAPIOk = deviceAPI >= item.minOSVersion;
                    }

                    if(item.maxOSVersion > 0 && isAPIOk){
                        isAPIOk = deviceAPI <= item.maxOSVersion;
                    }

                    if(item.minAppVersion > 0){
                        isAppVersionOk = appVersionCode >= item.minAppVersion;
                    }

                    if(item.maxAppVersion > 0 && isAppVersionOk){
                        isAppVersionOk = appVersionCode <= item.maxAppVersion;
                    }
                }
            }

            if(item.hidden || !isAPIOk || !isAppVersionOk){
                // Items that are hidden or restricted are always marked as seen
                BadgeManager.getInstance(context).setItemSeen(5, item.id, true);
            }else{
                items.add(item);
            }
        }

        // Sorts newest updatedAt first, treating -1 as Long.MAX_VALUE so such items lead: 100, -1,
        // 300 sort to -1, 300, 100.
        Collections.sort(items, new Comparator<WhatsNewItem>(){
            @Override
            public int compare(WhatsNewItem lhs, WhatsNewItem rhs){
                long lhsValue = lhs.updatedAt;
                long rhsValue = rhs.updatedAt;

                if(lhsValue == -1){
                    lhsValue = Long.MAX_VALUE;
                }

                if(rhsValue == -1){
                    rhsValue = Long.MAX_VALUE;
                }

                return lhsValue > rhsValue ? -1 : (lhsValue < rhsValue ? 1 : 0);
            }
        });

        this.version = version;

        // commit writes the preference synchronously, before the new list is published.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(WHATS_NEW_VERSION_PREFERENCE, this.version).commit();

        this.items = items;
    }

    /**
     * Plain holder filled by fromJson. The restriction fields stay 0 when the item has no Android
     * restrictions.
     */
    public static class WhatsNewItem{
        public String id;
        public String title;
        public String subtitle;
        public String url;
        public String imageUrl;
        public long updatedAt;
        public boolean hidden;

        public int minOSVersion;
        public int maxOSVersion;
        public int minAppVersion;
        public int maxAppVersion;
    }

    public static final float VERSION_UNKNOWN = -1.0f;

    private static final String WHATS_NEW_FILE_NAME = "whats_new";
    private static final String WHATS_NEW_VERSION_PREFERENCE = "whats_new_version";
    /**
     * 14 days in seconds: 60*60*24*7*2 = 1209600.
     */
    private static final long TWO_WEEKS_SECONDS = 60 * 60 * 24 * 7 * 2l;

    /**
     * Broadcast at the end of a successful refresh.
     */
    public static final String ACTION_WHATS_NEW_UPDATED = "intent.action.WHATS_NEW_UPDATED";
}
