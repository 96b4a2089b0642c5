/*
 * Tracks which item ids are unseen, grouped by item type, and derives five badge counts from those
 * groups. setItemSeen adds or removes an id. It then recomputes the badge for that type's group
 * and the side-menu total, sends local broadcasts, and rewrites the whole state to a private file.
 * The constructor reads that file back once, when the singleton is first created. reset clears
 * memory and deletes the file but sends no broadcast.
 */
package com.mivefen.juliet.core.manager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgeManager {
    public static final String ACTION_BADGE_DATES_UPDATED = "intent.action.BADGE_DATES_UPDATED";
    public static final String ACTION_BADGE_LISTS_UPDATED = "intent.action.BADGE_LISTS_UPDATED";
    public static final String ACTION_BADGE_STORE_UPDATED = "intent.action.BADGE_STORE_UPDATED";
    public static final String ACTION_BADGE_WHATS_NEW_UPDATED = "intent.action.BADGE_WHATS_NEW_UPDATED";

    public static final String ACTION_BADGE_SIDE_MENU_UPDATED = "intent.action.BADGE_SIDE_MENU_UPDATED";

    /**
     * Indexes into badgeCounts; index 0, the side-menu badge, holds the sum of the other four.
     */
    public static final int BADGE_DATES = 1;
    public static final int BADGE_LISTS = 2;
    public static final int BADGE_STORE = 3;
    public static final int BADGE_WHATS_NEW = 4;
    public static final int BADGE_SIDE_MENU = 0;

    public static final int TYPE_DATE = 0;
    public static final int TYPE_TODO = 1;
    public static final int TYPE_TODO_LIST = 2;
    public static final int TYPE_STICKER = 3;
    public static final int TYPE_STICKER_PACK = 4;
    public static final int TYPE_WHATS_NEW_ITEM = 5;

    private static final String BADGES_FILE_NAME = "badges";

    private static BadgeManager instance;

    private final SparseArray<Set<String>> unseenItemIdsByType = new SparseArray<Set<String>>(6);
    private final int[] badgeCounts = new int[5]; // count for each of 5 badges.
    /**
     * One Intent is reused for every broadcast; notifyListeners only changes its action.
     */
    private final Intent intent = new Intent();
    private Context context;

    /**
     * Stores the application context, not the caller's, since the instance lives in a static
     * field.
     */
    public static BadgeManager getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new BadgeManager(appContext);
        }
        return instance;
    }

    /**
     * id must be one of the BADGE_ values 0 to 4, the length of badgeCounts.
     */
    public int getBadgeCount(int id) {
        return badgeCounts[id];
    }

    /**
     * An id counts as seen unless it is in its type's unseen set, so ids that were never marked
     * and types that were never used both count as seen.
     */
    public boolean isItemSeen(int itemType, String id) {
        Set<String> unseenIds = unseenItemIdsByType.get(itemType);
        return unseenIds == null || !unseenIds.contains(id);
    }

    public void setItemSeen(int itemType, String id, boolean isSeen) {
        // Only types 0 to 5 are accepted; any other type is ignored without error.
        if (itemType != TYPE_DATE && itemType != TYPE_TODO && itemType != TYPE_TODO_LIST && itemType != TYPE_STICKER && itemType != TYPE_STICKER_PACK && itemType != TYPE_WHATS_NEW_ITEM) {
            // Check if the type is valid.
            return;
        }
        Set<String> unseenIds = unseenItemIdsByType.get(itemType);
        if (unseenIds == null) {
            unseenIds = new HashSet<String>(5);
            unseenItemIdsByType.put(itemType, unseenIds);
        }
        // Comparing sizes tells whether the add or remove changed anything; repeating a call with
        // the same state sends no broadcast and writes nothing.
        int sizeBefore = unseenIds.size();
        if (isSeen) {
            unseenIds.remove(id);
        } else {
            unseenIds.add(id);
        }
        int sizeAfter = unseenIds.size();
        if (sizeAfter != sizeBefore) {
            if (itemType == TYPE_DATE) {
                Set<String> dateIds = unseenItemIdsByType.get(TYPE_DATE);
                badgeCounts[BADGE_DATES] = (dateIds != null ? dateIds.size() : 0);
                notifyListeners(ACTION_BADGE_DATES_UPDATED);
            } else if (itemType == TYPE_TODO || itemType == TYPE_TODO_LIST) {
                Set<String> todoIds = unseenItemIdsByType.get(TYPE_TODO);
                Set<String> todoListIds = unseenItemIdsByType.get(TYPE_TODO_LIST);
                badgeCounts[BADGE_LISTS] = (todoIds != null ? todoIds.size() : 0) + (todoListIds != null ? todoListIds.size() : 0);
                notifyListeners(ACTION_BADGE_LISTS_UPDATED);
            } else if (itemType == TYPE_STICKER || itemType == TYPE_STICKER_PACK) {
                Set<String> stickerIds = unseenItemIdsByType.get(TYPE_STICKER);
                Set<String> stickerPackIds = unseenItemIdsByType.get(TYPE_STICKER_PACK);
                badgeCounts[BADGE_STORE] = (stickerIds != null ? stickerIds.size() : 0) + (stickerPackIds != null ? stickerPackIds.size() : 0);
                notifyListeners(ACTION_BADGE_STORE_UPDATED);
            } else if(itemType == TYPE_WHATS_NEW_ITEM){
                Set<String> whatsNewIds = unseenItemIdsByType.get(TYPE_WHATS_NEW_ITEM);
                badgeCounts[BADGE_WHATS_NEW] = (whatsNewIds != null ? whatsNewIds.size() : 0);
                notifyListeners(ACTION_BADGE_WHATS_NEW_UPDATED);
            }
            // Recomputed after each change so that it stays the sum of the four group counts;
            // side-menu listeners get a second broadcast after the group one.
            badgeCounts[BADGE_SIDE_MENU] = badgeCounts[BADGE_DATES] + badgeCounts[BADGE_LISTS] + badgeCounts[BADGE_STORE] + badgeCounts[BADGE_WHATS_NEW];
            notifyListeners(ACTION_BADGE_SIDE_MENU_UPDATED);

            // The whole state is written again on each change, on the calling thread.
            persist(context);
        }
    }

    /**
     * Listeners are not told that the counts dropped to zero.
     */
    public void reset() {
        unseenItemIdsByType.clear();
        for (int i = 0; i < badgeCounts.length; i++) {
            badgeCounts[i] = 0;
        }
        context.deleteFile(BADGES_FILE_NAME);
    }

    private BadgeManager(Context context) {
        this.context = context;
        // Load badge state from (private internal) storage
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(BADGES_FILE_NAME);
            byte[] buf = new byte[4096];
            int bytes;
            while ((bytes = fis.read(buf)) != -1) {
                baos.write(buf, 0, bytes);
            }
            // A missing file on first run, bad JSON or a missing key all end in the catch;
            // anything loaded before the failure stays, so counts can be set while the item sets
            // are only partly loaded.
            JSONObject json = new JSONObject(baos.toString("UTF-8"));
            JSONArray badges = json.getJSONArray("badges");
            // Expects at most five entries, as persist writes; a longer array throws and stops the
            // load.
            for (int i = 0; i < badges.length(); i++) {
                badgeCounts[i] = badges.getInt(i);
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonType = items.getJSONObject(i);
                Set<String> ids = new HashSet<String>();
                JSONArray idArray = jsonType.getJSONArray("ids");
                for (int j = 0; j < idArray.length(); j++) {
                    ids.add(idArray.getString(j));
                }
                unseenItemIdsByType.put(jsonType.getInt("type"), ids);
            }
        } catch (Exception e) {
            // Failed to load badges from storage - oh well.
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Writes {"badges":[five counts],"items":[{"type":t,"ids":[...]}, ...]}, the format the
     * constructor reads back.
     */
    private void persist(Context context) {
        FileOutputStream fos = null;
        try {
            JSONObject json = new JSONObject();
            JSONArray badges = new JSONArray();
            for (int i = 0; i < badgeCounts.length; i++) {
                badges.put(i, badgeCounts[i]);
            }
            json.put("badges", badges);
            JSONArray items = new JSONArray();
            for (int i = 0; i < unseenItemIdsByType.size(); i++) {
                int type = unseenItemIdsByType.keyAt(i);
                Set<String> ids = unseenItemIdsByType.get(type);
                JSONArray idArray = new JSONArray();
                for (String id : ids) {
                    idArray.put(id);
                }
                JSONObject jsonType = new JSONObject();
                jsonType.put("type", type);
                jsonType.put("ids", idArray);
                items.put(i, jsonType);
            }
            json.put("items", items);
            // MODE_PRIVATE replaces the previous file contents.
            fos = context.openFileOutput(BADGES_FILE_NAME, Context.MODE_PRIVATE);
            fos.write(json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // Failed to persist badges - oh well.
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    private void notifyListeners(String action) {
        // The broadcast carries only the action, with no extras, so a receiver that needs the
        // number must call getBadgeCount.
        intent.setAction(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
