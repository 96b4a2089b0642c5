/*
 * Keeps the sticker store manifest in memory and in a cached file, and downloads sticker pack
 * archives. The singleton loads the cached manifest in its constructor. refresh fetches a fresh
 * manifest on a background thread, parses it with fromJson, caches it, flags new or changed packs
 * in BadgeManager and broadcasts ACTION_STORE_UPDATED. fromJson replaces the pack list and
 * recomputes the visible list, which is also recomputed when the shared-data broadcast arrives.
 * downloadStickerPack streams a zip into a per-pack folder and sets the pack's status to 1 while
 * working, then to 2 on success or back to 0 on failure.
 */
package com.mivefen.juliet.core.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.Sticker;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.UnlockItem;
import com.mivefen.juliet.core.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreManager{
    private static StoreManager instance;

    private Context context;

    /**
     * fromJson replaces stickerPacks with a new list rather than editing it, and
     * updateVisiblePacks does the same for visibleStickerPacks, so a list a caller got earlier
     * from a getter stays the older snapshot.
     */
    private ArrayList<StickerPack> stickerPacks, visibleStickerPacks;
    /**
     * Unlike the pack lists, banners is cleared and refilled in place by fromJson, so a caller
     * holding this list sees the change.
     */
    private ArrayList<String> banners;

    private LocalBroadcastManager localBroadcastManager;
    private LocalBroadcastReceiver localBroadcastReceiver;

    /**
     * Version of the manifest last accepted. fromJson rejects any manifest with a lower version,
     * and VERSION_UNKNOWN (-1) lets the first one through.
     */
    private float version = VERSION_UNKNOWN;

    /**
     * Stops refresh from starting a second background fetch. The refresh task clears it in its
     * finally block, whether or not the fetch worked.
     */
    private boolean isRefreshing;

    private StoreManager(Context context){
        // Keeps the application context, so the singleton holds no reference to the caller's
        // shorter-lived context.
        this.context = context.getApplicationContext();

        this.stickerPacks = new ArrayList<StickerPack>();
        this.visibleStickerPacks = new ArrayList<StickerPack>();
        this.banners = new ArrayList<String>();

        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastReceiver = new LocalBroadcastReceiver();

        // Any failure here is swallowed, such as no cached file yet or one that fails to parse.
        // The lists then stay empty and the version stays VERSION_UNKNOWN until a refresh
        // succeeds.
        try{
            String json;

            // The cached file is read under the instance lock, the same lock refresh holds while
            // writing it, so this read does not overlap that write.
            synchronized(this){
                json = JulietUtilities.readStringFromFile(context, STORE_FILE_NAME);
            }

            fromJson(json);
        }catch(Exception e){
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivefen.juliet.action.SHARED_DATA_UPDATED");
        // Visibility depends on the user's unlock items, so the visible packs are recomputed
        // whenever the shared-data action is broadcast.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized StoreManager getInstance(Context context){
        if(instance == null){
            instance = new StoreManager(context);
        }

        return instance;
    }

    public float getVersion(){
        return version;
    }

    public ArrayList<StickerPack> getStickerPacks(){
        return stickerPacks;
    }

    public ArrayList<StickerPack> getVisibleStickerPacks(){
        return visibleStickerPacks;
    }

    public ArrayList<String> getBanners(){
        return banners;
    }

    /**
     * Scans the list in order and returns the first pack with this id, or null when none matches.
     */
    public StickerPack getPackById(int id){
        if(stickerPacks != null){
            synchronized(stickerPacks){
                for(StickerPack stickerPack: stickerPacks){
                    if(stickerPack.id == id){
                        return stickerPack;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Compares productId ignoring case, so "Pack_A" finds a pack stored as "pack_a". Returns the
     * first match, or null.
     */
    public StickerPack getPackByProductId(String productID){
        if(stickerPacks != null){
            synchronized(stickerPacks){
                for(StickerPack stickerPack : stickerPacks){
                    if(stickerPack.productId.equalsIgnoreCase(productID)){
                        return stickerPack;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the pack by id and returns the sticker's toString text, or null if the pack or the
     * sticker is missing. The loop has no early exit, so with duplicate ids the last match wins.
     */
    public String getStickerMessage(int packID, int stickerID){
        StickerPack selectedPack = null;
        if(stickerPacks != null){
            synchronized(stickerPacks){
                for(StickerPack stickerPack: stickerPacks){
                    if(stickerPack.id == packID){
                        selectedPack = stickerPack;
                    }
                }
            }
        }

        if(selectedPack != null){
            Sticker sticker = selectedPack.getStickerById(stickerID);
            return sticker != null ? sticker.toString() : null;
        }
        return null;
    }

    /**
     * Collects into a new list the packs whose status is 2, the value downloadStickerPack sets
     * after a complete extraction.
     */
    public ArrayList<StickerPack> getDownloadedStickerPacks(){
        ArrayList<StickerPack> downloadedStickerPacks = new ArrayList<StickerPack>();

        synchronized(stickerPacks){
            for(StickerPack stickerPack : stickerPacks){
                if(stickerPack.status == 2){
                    downloadedStickerPacks.add(stickerPack);
                }
            }
        }

        return downloadedStickerPacks;
    }

    @Override
    public String toString(){
        return String.valueOf(version)+", "+stickerPacks;
    }

    /**
     * Stores the delegate and passes it to every current pack. fromJson passes it to each pack it
     * creates, so packs loaded later receive it too.
     */
    public void setDelegate(Delegate delegate){
        this.delegate = delegate;

        if(stickerPacks != null){
            synchronized(stickerPacks){
                for(StickerPack stickerPack : stickerPacks){
                    stickerPack.setDelegate(this.delegate);
                }
            }
        }
    }

    /**
     * Does nothing if a refresh is already running. Otherwise the work runs on a low-priority
     * background thread.
     */
    public void refresh(){
        if(!isRefreshing){
            isRefreshing = true;

            GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable(){
                @Override
                public void run(){
                    try{
                        // Snapshot of the packs, keyed by id, taken before fromJson swaps in the
                        // new list, so each new pack can be compared with the one it replaces.
                        ArrayList<StickerPack> oldStickerPacks = new ArrayList<StickerPack>(stickerPacks);
                        SparseArray<StickerPack> oldStickerPacksHash = new SparseArray<StickerPack>(oldStickerPacks.size());

                        for(StickerPack stickerPack : oldStickerPacks){
                            oldStickerPacksHash.put(stickerPack.id, stickerPack);
                        }

                        String json = (String) Romeo.getInstance(context).basicGet(JulietConfig.STORE_MANIFEST_URL).getData();

                        // Throws if the fetched manifest is older than the current version. The
                        // catch then skips the file write, the badges and the broadcast.
                        fromJson(json);

                        synchronized(StoreManager.this){
                            // The fetched JSON is cached only after it has parsed, so the
                            // constructor reloads this same manifest on the next start.
                            JulietUtilities.writeStringToFile(context, STORE_FILE_NAME, json);
                        }

                        // Product ids the user has unlocked. A new pack that is already unlocked
                        // gets no badge.
                        Vector<UnlockItem> unlockItems = User.getInstance(context).unlockItems;
                        HashSet<String> unlockedProductIds = new HashSet<String>(unlockItems != null ? unlockItems.size() : 0);

                        if(unlockItems != null){
                            synchronized(unlockItems){
                                for(UnlockItem unlockItem : unlockItems){
                                    unlockedProductIds.add(unlockItem.productId);
                                }
                            }
                        }

                        long currentTimestamp = System.currentTimeMillis() / 1000L;

                        for(StickerPack stickerPack : stickerPacks){
                            StickerPack oldStickerPack = oldStickerPacksHash.get(stickerPack.id);

                            // A known pack with a higher version is downloaded again and, if
                            // visible, has its badge marked unseen. For example, pack 7 going from
                            // version 2 to 3 triggers both.
                            if(oldStickerPack != null && stickerPack.version > oldStickerPack.version){
                                downloadStickerPack(context, stickerPack.id);

                                Trace.v(null, "Re-downloading pack "+stickerPack.name+" as version has changed from "+oldStickerPack.version+" to "+stickerPack.version);

                                if(stickerPack.visible){
                                    BadgeManager.getInstance(context).setItemSeen(4, "sticker_pack_"+stickerPack.id, false);
                                }
                            }

                            // A pack missing from the old snapshot is badged when it was added
                            // less than TWO_MONTHS_SECONDS ago. For example, added 10 days ago
                            // gives 864000 s, under 5184000, so a visible pack that is not
                            // unlocked is marked unseen.
                            if(oldStickerPack == null && (currentTimestamp - stickerPack.addedAt) < TWO_MONTHS_SECONDS && !unlockedProductIds.contains(stickerPack.productId)){
                                if(stickerPack.visible){
                                    BadgeManager.getInstance(context).setItemSeen(4, "sticker_pack_"+stickerPack.id, false);
                                }
                            }
                        }

                        // Recomputes visibility once more before ACTION_STORE_UPDATED tells
                        // listeners the store changed.
                        updateVisiblePacks();

                        Intent storeUpdatedIntent = new Intent(ACTION_STORE_UPDATED);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(storeUpdatedIntent);
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                        isRefreshing = false;
                    }
                }
            });
        }
    }

    /**
     * Clears the in-memory state and deletes the cached file. With the version back at
     * VERSION_UNKNOWN, the next manifest is accepted whatever its version.
     */
    public void reset(){
        version = VERSION_UNKNOWN;
        context.deleteFile(STORE_FILE_NAME);
        stickerPacks.clear();
        visibleStickerPacks.clear();
        banners.clear();
    }

    /**
     * A pack is visible when its visible flag is set or its productId is among the user's unlock
     * items, so a hidden pack the user owns still shows. The result is built in a new list that
     * replaces visibleStickerPacks.
     */
    private void updateVisiblePacks(){
        ArrayList<StickerPack> visiblePacks = new ArrayList<StickerPack>();

        if(stickerPacks != null){
            Vector<UnlockItem> unlockItems = User.getInstance(context).unlockItems;
            HashSet<String> unlockedProductIds = new HashSet<String>(unlockItems != null ? unlockItems.size() : 0);

            if(unlockItems != null){
                synchronized(unlockItems){
                    for(UnlockItem unlockItem : unlockItems){
                        unlockedProductIds.add(unlockItem.productId);
                    }
                }
            }

            for(int i = 0;i < stickerPacks.size();i++){
                StickerPack stickerPack = stickerPacks.get(i);

                if(stickerPack.visible || unlockedProductIds.contains(stickerPack.productId)){
                    visiblePacks.add(stickerPack);
                }
            }
        }

        visibleStickerPacks = visiblePacks;
    }

    /**
     * Parses the manifest into a new pack list and refills the banner list, then assigns the
     * version and packs together at the end.
     */
    private void fromJson(String jsonString) throws Exception{
        JSONObject json = new JSONObject(jsonString);

        float version = (float)json.optDouble("version");

        // Equal versions pass. For example, with 3.0 stored, a 2.5 manifest throws here, before
        // any list or badge is touched.
        if(version < this.version){
            throw new Exception("Store manifest older than the current one!");
        }

        long time = System.currentTimeMillis();

        ArrayList<StickerPack> stickerPacks = new ArrayList<StickerPack>();
        JSONArray jsonStickerPacksArray = json.optJSONArray("packs");

        if(jsonStickerPacksArray != null){
            for(int i = 0; i < jsonStickerPacksArray.length(); i++){
                JSONObject jsonStickerPack = jsonStickerPacksArray.getJSONObject(i);
                StickerPack stickerPack = new StickerPack(context, jsonStickerPack);
                stickerPack.setDelegate(delegate);

                stickerPacks.add(stickerPack);

                if (!stickerPack.visible) {
                    // Hidden packs are always marked as seen
                    BadgeManager.getInstance(context).setItemSeen(
                            4,
                            "sticker_pack_" + stickerPack.id,
                            true);
                }
            }
        }

        boolean isOptimized = false;
        // Picks the higher-resolution banner key when WebP is supported or the screen density is
        // above 1.5.
        if (Core.isWebpSupported || context.getResources().getDisplayMetrics().density > 1.5f) {
            isOptimized = true;
        }

        banners.clear();
        JSONArray jsonBannersArray = json.optJSONArray("banners");

        if(jsonBannersArray != null){
            for(int i = 0; i < jsonBannersArray.length(); i++){
                JSONObject jsonBanner = jsonBannersArray.getJSONObject(i);
                JSONObject jsonJpg = jsonBanner.optJSONObject("jpg");
                // Reads the "2x" or "1.5x" url from the banner's "jpg" object. If that is absent
                // or empty, it falls back to the banner's own "1x" field, and a banner with no url
                // at all is skipped.
                String url = jsonJpg != null ? jsonJpg.optString(isOptimized ? "2x" : "1.5x") : "";

                if(url == null || url.length() == 0){
                    url = jsonBanner.optString("1x");
                }

                if(url != null && url.length() > 0){
                    banners.add(url);
                }
            }
        }

        Trace.d(null, "Time to read store JSON "+(System.currentTimeMillis() - time));

        // Version and packs are assigned only after parsing has finished, so a parse failure above
        // leaves the earlier version and pack list in place.
        this.version = version;
        this.stickerPacks = stickerPacks;

        updateVisiblePacks();
    }

    /**
     * Returns at once if the pack's status is 1 or 2, so a pack that is downloading or already
     * downloaded is not queued again.
     */
    public void downloadStickerPack(final Context context, final int packId){
        StickerPack pack = getInstance(context).getPackById(packId);

        if(pack.status == 2 || pack.status == 1){
            return;
        }

        GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable(){
            @Override
            public void run(){
                long t1 = System.currentTimeMillis();

                StickerPack pack = getInstance(context).getPackById(packId);

                // Status is checked again on the background thread and set to 1 before any network
                // work starts.
                if(pack.status == 0){
                    pack.setStatus(1);

                    ZipInputStream zis = null;
                    OutputStream os = null;

                    // Files land in filesDir/stickers/<packId>/, for example stickers/12/ for pack
                    // 12.
                    String stickerPackFolderPath = context.getFilesDir()+File.separator+"stickers"+File.separator+packId+File.separator;

                    try{
                        String urlPackDownload = pack.downloadURL;
                        Trace.d(null, "Sticker pack download url is "+urlPackDownload);

                        File stickerPackFolder = new File(stickerPackFolderPath);
                        stickerPackFolder.delete();
                        stickerPackFolder.mkdirs();

                        URL urlPack = new URL(urlPackDownload);
                        HttpURLConnection connection = (HttpURLConnection) urlPack.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        zis = new ZipInputStream(new BufferedInputStream(connection.getInputStream()));
                        ZipEntry ze;

                        // One 2048-byte buffer is reused for every entry.
                        final int BUFFER = 2048;
                        byte data[] = new byte[BUFFER];

                        int count;

                        // Canonical form of the pack folder with a trailing separator. Each
                        // entry's resolved path must start with it.
                        String stickerPackFolderCanonicalPath = stickerPackFolder.getCanonicalPath()+File.separator;

                        while((ze = zis.getNextEntry()) != null){
                            String filename = ze.getName();

                            Trace.d(null, "Unzipping "+filename);

                            // Strip the image extensions from the stored file names
                            filename = filename.replace(".png", "").replace(".webp", "");

                            // Skip entries that would end up outside the pack folder
                            if(!new File(stickerPackFolderPath+filename).getCanonicalPath().startsWith(stickerPackFolderCanonicalPath)){
                                // For example, an entry named ../../x resolves above the pack
                                // folder and is passed over.
                                zis.closeEntry();
                                continue;
                            }

                            // Directory entries only create folders and are never written to.
                            if(ze.isDirectory()){
                                File fmd = new File(stickerPackFolderPath+filename);

                                if(!fmd.isDirectory()){
                                    fmd.mkdirs();
                                }

                                continue;
                            }

                            // Each file entry is streamed to its stripped name. For example,
                            // "smile.png" becomes "smile", and every ".png" or ".webp" in the name
                            // is removed, not just the last one.
                            os = new BufferedOutputStream(new FileOutputStream(stickerPackFolderPath+filename), data.length);

                            while((count = zis.read(data)) != -1){
                                os.write(data, 0, count);
                            }

                            os.flush();
                            os.close();

                            zis.closeEntry();
                        }

                        // Status 2 is set only after every entry has been read, then the
                        // sticker_updates broadcast notifies listeners.
                        pack.setStatus(2);

                        Intent intent = new Intent();
                        intent.setAction("com.mivefen.juliet.sticker_updates");
                        intent.putExtra("action", 8001);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }catch(Exception e){
                        e.printStackTrace();

                        // On failure the status returns to 0, so a later call to
                        // downloadStickerPack can try again.
                        new File(stickerPackFolderPath).delete();

                        pack.setStatus(0);
                    }finally{
                        // A stream that was never opened is still null here, and the empty catches
                        // absorb the exception its close throws.
                        try{ os.close(); }catch(Exception e){}
                        try{ zis.close(); }catch(Exception e){}
                    }

                    long t2 = System.currentTimeMillis();

                    Trace.v(null, "Pack downloaded in "+(t2 - t1)+" milliseconds");
                }
            }
        });
    }

    /**
     * Receives the shared-data action registered in the constructor.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if("com.mivefen.juliet.action.SHARED_DATA_UPDATED".equalsIgnoreCase(action)){
                updateVisiblePacks();
            }
        }
    }

    /**
     * Given to every pack through setDelegate and fromJson. Its method takes a pack id and a
     * status.
     */
    public interface Delegate{
        public void didChangeStatus(int stickerPackId, int status);
    }

    private Delegate delegate;

    public static final float VERSION_UNKNOWN = -1.0f;

    private static final String STORE_FILE_NAME = "store";
    /**
     * 60 days in seconds: 60*60*24*60 = 5184000, compared with the seconds since a pack's addedAt.
     */
    private static final long TWO_MONTHS_SECONDS = 60 * 60 * 24 * 60l;

    /**
     * Broadcast at the end of a successful refresh.
     */
    public static final String ACTION_STORE_UPDATED = "intent.action.STORE_UPDATED";
}
