/*
 * Keeps the signed-in user's profile, pair partner, invite pool, shared item lists and settings in
 * one process-wide instance that is created on first use. GetInstance builds that instance and
 * restores it from Preferences through Sync. Sync uses the stored "user" JSON through UpdateUser
 * when it exists, and older individual keys otherwise. init then creates empty item vectors and
 * queues a background load through Romeo. Server JSON flows through UpdateUser into
 * getUserFromJSON, which overwrites fields, rebuilds the invite pool and deletes stale cached
 * invite videos; UpdateUser also persists the JSON, fires pairing analytics and broadcasts
 * changes. putSettings and updateSettingsIfNeeded push settings to the server on background
 * threads, and setLoggedIn(false) wipes stored keys and drops the shared instance so the next
 * GetInstance starts over.
 */
package com.mivefen.juliet.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.tapstream.sdk.Event;
import com.tapstream.sdk.Tapstream;
import com.mivefen.juliet.Analytics;
import com.mivefen.juliet.GrandCentralDispatch;
import com.mivefen.juliet.JulietUtilities;
import com.mivefen.juliet.PollingService;
import com.mivefen.juliet.Preferences;
import com.mivefen.juliet.Romeo;
import com.mivefen.juliet.Trace;
import com.mivefen.juliet.core.JulietConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current signed in user information; the shared instance is obtained through GetInstance.
 */
public class User {
    private static String TAG = "User";

    /**
     * Partner account. UpdateUser fills it from the "other" JSON object, and Sync fills it from
     * the other* preference keys only when a pairID was stored.
     */
    private User other;

    private String userID;
    /**
     * A non-null value means paired (see isPaired). UpdateUser compares the value before and after
     * parsing to detect pairing and unpairing.
     */
    private String pairID;

    private String userUUID;

    private String name;
    private String email;
    private String gender;
    private String lastInvite;
    private String lastInviteVideo;

    private String photoURL;
    private String c2dmToken;
    private String authenticationToken;
    private String password;
    private GregorianCalendar birthdate;

    private GregorianCalendar anniversary;
    private String lastInviteLocalVideo;

    /**
     * Users built from the "invitePool" array entries whose "hidden" value is 0. It is null when
     * the last parsed JSON had no "invitePool" key.
     */
    private ArrayList<User> invitePool;
    private String deviceKey;

    private String invitationVideo;
    /**
     * getUserFromJSON sets c2dmData and gcmData to empty arrays rather than null when their keys
     * are missing.
     */
    private JSONArray c2dmData;
    private JSONArray gcmData;
    /**
     * Set to "0", not null, when the JSON has no "lastAck".
     */
    private String lastAck;
    /**
     * Starts at -1 from the constructor; nothing in this class changes it except setStatus.
     */
    private int status;

    private boolean isOnline;
    /**
     * Server-side settings object; "tz" holds the UTC offset in minutes as text. Background tasks
     * read and write it while holding this object's monitor, the same lock used by the
     * synchronized methods.
     */
    private JSONObject settings;
    private String phoneNumber;
    private boolean isLoggedIn;

    // specific for UI (activities or other kind of views) check
    public boolean isPasscodeChecked;

    // TODO: check these fields use (+it doesn't belong to the local user info)
    private String musicStatus;

    /**
     * Used for Preferences, the app files directory, Romeo and the local broadcaster. Partner and
     * invite-pool User objects get the same context.
     */
    private final Context context;
    private final LocalBroadcastManager localBroadcastManager;



    /**
     * These five vectors are created empty by init and then filled by the Romeo background load;
     * the setters replace them wholesale.
     */
    private Vector<DateItem> dateItems;
    private Vector<TodoItem> todoItems;
    private Vector<TodoListItem> todoListItems;
    private Vector<InAppPurchaseItem> inAppPurchaseItems;
    private Vector<UnlockItem> unlockItems;


    /**
     * Private so that outside code reaches the shared user only through GetInstance. Inside this
     * class it also builds the partner and invite-pool entries, which are never registered as the
     * shared instance.
     */
    private User(Context context) {
        this.context = context;
        status = -1;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Runs the body when any one of the five vectors is null, and then replaces all five,
     * including any that already existed. Callers see empty vectors until the queued
     * loadLocalSharedAndUserData finishes on the low-priority queue.
     */
    private void init() {
        if (dateItems == null || todoItems == null || todoListItems == null || inAppPurchaseItems == null || unlockItems == null) {
            Trace.s("Initializing shared and user generic data items");
            dateItems = new Vector<DateItem>();
            todoItems = new Vector<TodoItem>();
            todoListItems = new Vector<TodoListItem>();
            inAppPurchaseItems = new Vector<InAppPurchaseItem>();
            unlockItems = new Vector<UnlockItem>();
            GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
                @Override
                public void run() {
                    Romeo.getInstance(context).loadLocalSharedAndUserData();
                }
            });
        }
    }

    /**
     * Synchronized on the class, so only one thread can create the shared instance. Later calls
     * return it without touching Preferences again until logout clears it.
     */
    public static synchronized User GetInstance(Context context) {
        if (_user == null) {
            _user = new User(context);
            // The assignment above must come first, because UpdateUser, which Sync calls when
            // stored JSON exists, works on _user and does nothing while it is null.
            _user.Sync();
            _user.init();
        }

        return _user;
    }

    /**
     * Sends the device's current UTC offset to the server only when settings are missing, lack
     * "tz", or hold a different number. If reading "tz" throws, the exception is printed and no
     * update is sent.
     */
    public void updateSettingsIfNeeded() {
        TimeZone tz = TimeZone.getDefault();
        // Milliseconds to whole minutes with integer division. For example, a +3:30 zone gives
        // 12,600,000 / 1000 / 60 = 210, and a -5:00 zone gives -300.
        final int offset = tz.getOffset(new Date().getTime())/1000/60;
        boolean needUpdate = false;
        if (settings == null) {
            needUpdate = true;
        } else {
            if (settings.has("tz")) {
                try {
                    int tzOffset = settings.getInt("tz");
                    if (tzOffset != offset) {
                        needUpdate = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                needUpdate = true;
            }
        }
        if (needUpdate) {
            GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
                @Override
                public void run() {
                    try {
                        final HashMap<String, String> paramsUpdateReg = new HashMap<String, String>();
                        // Mutating and serialising settings under the same lock as getUserFromJSON
                        // and putSettings keeps a concurrent server parse from swapping the object
                        // mid-write. The network call below runs after the lock is released.
                        synchronized (User.this) {
                            if (settings == null) {
                                settings = new JSONObject();
                            }
                            settings.remove("tz");
                            // The offset is stored as text, such as "210", while the comparison
                            // above reads it back with getInt.
                            settings.put("tz", ""+offset);
                            paramsUpdateReg.put("settings", settings.toString());
                        }
                        // The whole settings object is sent as JSON text under the single
                        // parameter "settings", not just the "tz" entry.
                        Romeo.getInstance(context).UpdateUserData(paramsUpdateReg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    public String getEmail() {
        return email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getUserID() {
        return userID;
    }
    public String getUserUUID() {
        return userUUID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * True whenever a pairID is held, whether it came from parsed JSON or from the stored "pairID"
     * key in Sync.
     */
    public boolean isPaired() {
        return pairID != null;
    }

    /**
     * Returns the live vector held by this object, so additions by callers change the user's data
     * directly.
     */
    public Vector<DateItem> getDateItems() {
        return dateItems;
    }

    public void setDateItems(Vector<DateItem> dateItems) {
        this.dateItems = dateItems;
    }

    public Vector<TodoItem> getTodoItems() {
        return todoItems;
    }

    public void setTodoItems(Vector<TodoItem> todoItems) {
        this.todoItems = todoItems;
    }

    public Vector<TodoListItem> getTodoListItems() {
        return todoListItems;
    }

    public void setTodoListItems(Vector<TodoListItem> todoListItems) {
        this.todoListItems = todoListItems;
    }

    public Vector<InAppPurchaseItem> getInAppPurchaseItems() {
        return inAppPurchaseItems;
    }

    public void setInAppPurchaseItems(Vector<InAppPurchaseItem> inAppPurchaseItems) {
        this.inAppPurchaseItems = inAppPurchaseItems;
    }

    public Vector<UnlockItem> getUnlockItems() {
        return unlockItems;
    }

    public void setUnlockItems(Vector<UnlockItem> unlockItems) {
        this.unlockItems = unlockItems;
    }


    public String getAuthenticationToken() {
        return authenticationToken;
    }

    /**
     * Also persists the token under "authenticationToken", which Sync reads back on the next
     * start.
     */
    public void setAuthenticationToken(String authenticationToken) {

        this.authenticationToken = authenticationToken;
        Preferences preferences = Preferences.getInstance(context);
        preferences.setString("authenticationToken", this.authenticationToken);
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public GregorianCalendar getBirthdate() {
        return birthdate;
    }

    public GregorianCalendar getAnniversary() {
        return anniversary;
    }


    /**
     * Takes milliseconds and builds a GMT calendar. getUserFromJSON instead receives seconds and
     * multiplies them by 1000 before this same conversion.
     */
    public void setBirthdate(long milliSeconds) {
        GregorianCalendar tmpCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        tmpCal.setTimeInMillis(milliSeconds);
        this.birthdate = tmpCal;
    }

    public void setAnniversary(long milliSeconds) {
        GregorianCalendar tmpCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        tmpCal.setTimeInMillis(milliSeconds);
        this.anniversary = tmpCal;
    }


    public void setLastInvite(String lastInvite) {
        this.lastInvite = lastInvite;
    }

    public String getLastInvite() {
        return lastInvite;
    }

    /**
     * May be null: it is never set when no pool was parsed or stored, and it is set to null when
     * the JSON lacks "invitePool".
     */
    public ArrayList<User> getInvitePool() {
        return invitePool;
    }

    public User getOther() {
        return other;
    }

    public String getPairID() {
        return pairID;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Persists under "password". Sync reads that key last, so it overrides any "secretKey" taken
     * from the stored user JSON.
     */
    public void setPassword(String password) {
        this.password = password;
        Preferences preferences = Preferences.getInstance(context);
        preferences.setString("password", this.password);
    }

    public String getC2dmToken() {
        return c2dmToken;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Persists the flag first. On logout it removes every stored user key and the "store_manifest"
     * file. On login it records the current userID as "lastActiveUserID", which may be null if no
     * ID is loaded yet.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        setLoggedInInternal(isLoggedIn);
        Preferences preferences = Preferences.getInstance(context);

        preferences.setBoolean("loggedIn", this.isLoggedIn);
        if (!this.isLoggedIn) {
            Trace.d(TAG, "Logged out");

            preferences.remove("security");
            preferences.remove("security_require");
            preferences.remove("user_passcode");
            // Deletes the file from the app's private files directory; its sync time key is
            // removed on the next line.
            context.deleteFile("store_manifest");
            preferences.remove("store_manifest_sync_time");
            preferences.remove("user");
            preferences.remove("authenticationToken");
            preferences.remove("userID");
            preferences.remove("pairID");
            preferences.remove("lastInvite");
            preferences.remove("c2dmToken");
            preferences.remove("name");
            preferences.remove("gender");
            preferences.remove("otherUserID");
            preferences.remove("otherName");
            preferences.remove("otherGender");
            preferences.remove("otherPhotoURL");
            preferences.remove("invitePool");
            preferences.remove("invitePoolName");
            preferences.remove("invitePoolVideo");
            preferences.remove("backwardDone");
            // These calls run on this instance before the shared one is released. They also write
            // the cleared token and password through Preferences.
            setAuthenticationToken(null);
            setPassword(null);
            // Later GetInstance calls build a fresh user from the now-cleared Preferences, and
            // isExists returns false. Callers that still hold this object keep its remaining
            // fields.
            _user = null;
        } else {
            preferences.setString("lastActiveUserID", userID);
        }
    }

    /**
     * Sets only the field without writing Preferences, so Sync can restore the stored flag without
     * rewriting it.
     */
    private void setLoggedInInternal(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    /**
     * The shared instance. It is assigned only in GetInstance and cleared only by a logout through
     * setLoggedIn(false).
     */
    static private User _user = null;
    /**
     * Works on the shared instance _user, not necessarily this object. The JSON is saved as "user"
     * in the background in any case, but parsing, pairing analytics and the broadcast happen only
     * while a shared instance exists.
     */
    public void UpdateUser(final JSONObject jsonData) {
        Preferences preferences = Preferences.getInstance(context);
        // The previous stored text is captured before the asynchronous write replaces it. The
        // broadcast check below compares against the old value, not the one being written.
        final String oldJsonData = preferences.getString("user", "");

        GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
            @Override
            public void run() {
                Preferences.getInstance(context).setString("user", jsonData.toString());
            }
        });

        if (_user != null) {
            // Read before parsing so that the null-to-value and value-to-null pairing transitions
            // can be detected afterward.
            final String oldPairID = _user.pairID;
            _user.getUserFromJSON(jsonData);

            String newPairID = _user.pairID;

            if (oldPairID == null && newPairID != null) {
                GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
                    @Override
                    public void run() {
                        // pair new user
                        String sha1Reg = Preferences.getInstance(context).getString("_register", null);
                        // Analytics fire only when the SHA-1 of the user's UUID matches the hash
                        // stored under "_register", ignoring case. Removing "_register" afterward
                        // means a later pairing does not fire the events again.
                        String sha1 = JulietUtilities.sha1Hash(_user.userUUID);
                        if (sha1 != null && sha1Reg != null) {
                            if (sha1.equalsIgnoreCase(sha1Reg)) {
                                Event event = new Event("COUPLE_ANDROID_PAIR", false);
                                event.addPair("UserUUIDSHA1", sha1);
                                // Called before each event so Tapstream is set up even if this is
                                // the first analytics use in the process.
                                Analytics.initTapStreamIfNeeded(context);
                                Tapstream.getInstance().fireEvent(event);

                                Event event1 = new Event("COUPLE_PAIR", false);
                                event1.addPair("UserUUIDSHA1", sha1);
                                Analytics.initTapStreamIfNeeded(context);
                                Tapstream.getInstance().fireEvent(event1);

                                Preferences.getInstance(context).remove("_register");
                            }
                        }
                    }
                });
            } else if (oldPairID != null && newPairID == null) {
                // Unpairing clears "backwardDone", using the polling service's instance as the
                // context for Preferences.
                Preferences.getInstance(PollingService.getInstance()).remove("backwardDone");
            }
            if (jsonData != null && jsonData.has("other")) {
                try {
                    // The "other" value is read as text and parsed again into its own object. The
                    // existing partner object is reused when present, so fields that
                    // getUserFromJSON keeps when their keys are absent (ID, UUID, name, secret
                    // key, online flag) carry over.
                    JSONObject otherJsonData = new JSONObject(jsonData.getString("other"));
                    if (_user.other == null) {
                        _user.other = new User(context);
                    }
                    _user.other.getUserFromJSON(otherJsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Queued on the high-priority queue, separate from the low-priority persistence task
            // above. The broadcast goes through LocalBroadcastManager, so only receivers inside
            // this app process get it.
            GrandCentralDispatch.dispatchAsyncHighPriority(new Runnable() {
                @Override
                public void run() {
                    // Listeners get action 1001 only when the new JSON text differs from the
                    // stored text.
                    if (!oldJsonData.equals(jsonData.toString())) {
                        Intent intent = new Intent();
                        intent.setAction("com.mivefen.juliet.user_updates");
                        intent.putExtra("action", JulietConfig.USER_UPDATED);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            });
        }
    }

    /**
     * Synchronized on this user, matching the settings tasks' lock. Missing "userID", "uuid",
     * "userName", "secretKey" and "isOnline" keep their previous values, while most other missing
     * keys reset to null or a default. A JSONException stops parsing midway, so fields handled
     * earlier keep their new values.
     */
    public synchronized void getUserFromJSON(JSONObject jsonData) {
        if (jsonData == null) {
            Trace.d(TAG, "The Json data to update the user is null");
            return;
        }

        try {
            if (jsonData.has("userID")) {
                userID = jsonData.getString("userID");
            }
            if (jsonData.has("uuid")) {
                userUUID = jsonData.getString("uuid");
            }
            if (jsonData.has("phoneNumber")) {
                phoneNumber = jsonData.getString("phoneNumber");
            } else {
                phoneNumber = null;
            }
            if (jsonData.has("userName")) {
                name = jsonData.getString("userName");
            }
            // optString yields an empty string, not null, when "gender" is absent.
            gender = jsonData.optString("gender");

            if (jsonData.has("secretKey")) {
                password = jsonData.getString("secretKey");
            }

            if (jsonData.has("photo")) {
                photoURL = jsonData.getString("photo");
            } else {
                photoURL = null;
            }

            if (jsonData.has("c2dmToken")) {
                // Reads the value through get and toString, so a numeric token is accepted as well
                // as a string.
                c2dmToken = jsonData.get("c2dmToken").toString();
            } else {
                c2dmToken = null;
            }
            if (jsonData.has("c2dmData")) {
                c2dmData = jsonData.getJSONArray("c2dmData");
            } else {
                c2dmData = new JSONArray();
            }

            if (jsonData.has("gcmData")) {
                gcmData = jsonData.getJSONArray("gcmData");
            } else {
                gcmData = new JSONArray();
            }


            if (jsonData.has("birthdate")) {
                // The server sends seconds. For example, 86400 becomes 86,400,000 ms, which is 2
                // January 1970 in the GMT calendar.
                Long milliSeconds = jsonData.getLong("birthdate");
                GregorianCalendar tmpCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                tmpCal.setTimeInMillis(milliSeconds * 1000);
                this.birthdate = tmpCal;
            } else {
                birthdate = null;
            }

            if (jsonData.has("anniversary")) {

                Long milliSeconds = jsonData.getLong("anniversary");
                GregorianCalendar tmpCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                tmpCal.setTimeInMillis(milliSeconds * 1000);
                this.anniversary = tmpCal;
            } else {
                anniversary = null;
            }
            if (jsonData.has("lastInvite")) {
                lastInvite = jsonData.getString("lastInvite");
            } else {
                lastInvite = null;
            }
            if (jsonData.has("lastInviteVideo")) {
                lastInviteVideo = jsonData.getString("lastInviteVideo");
            } else {
                lastInviteVideo = null;
            }
            if (jsonData.has("lastAck")) {
                lastAck = jsonData.getString("lastAck");
            } else {
                lastAck = "0";
            }
            if (jsonData.has("facetime")) {
                email = jsonData.getString("facetime");
            } else {
                email = null;
            }
            if (jsonData.has("pairID")) {
                pairID = jsonData.getString("pairID");
            } else {
                pairID = null;
            }
            if (jsonData.has("videoFile")) {
                invitationVideo = jsonData.getString("videoFile");
            } else {
                invitationVideo = null;
            }
            if (jsonData.has("settings")) {
                settings = jsonData.getJSONObject("settings");
            } else {
                settings = null;
            }

            // Rebuilds the pool from the array while keeping the previous list, which is used to
            // detect changed invitation videos for the same user.
            if (jsonData.has("invitePool")) {
                JSONArray dataArray = (JSONArray) jsonData.get("invitePool");

                if (invitePool == null) {
                    invitePool = new ArrayList<User>();
                }

                // older invite pool to compare against
                ArrayList<User> older = invitePool;
                // new invite pool, filled below
                ArrayList<User> invites = new ArrayList<User>();

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dateJson = dataArray.getJSONObject(i);

                    // An entry is included only when "hidden" exists and equals 0, so entries
                    // without a "hidden" key are skipped too.
                    if (dateJson.has("hidden") && dateJson.getInt("hidden") == 0) {
                        // creating object to be saved
                        User newInvitePoolUser = new User(context);
                        // Each entry is parsed by the same method, so an entry's missing fields
                        // take the defaults described above.
                        newInvitePoolUser.getUserFromJSON(dateJson);

                        if(older != null) {
                            for (int j = 0; j < older.size(); j++) {
                                String olderInviteVideo = null, newInviteVideo = null;
                                User olderInviteUser = older.get(j);

                                // Old and new entries are matched by userID, ignoring case.
                                if (olderInviteUser.getUserID().equalsIgnoreCase(newInvitePoolUser.getUserID())) {
                                    if (newInvitePoolUser.getInvitationVideo() != null) {
                                        // Keeps only the part before '?', so "clip.mp4?t=1"
                                        // becomes "clip.mp4". A video without '?' leaves the value
                                        // null, and then no cache deletion happens.
                                        int index = newInvitePoolUser.getInvitationVideo().indexOf('?');
                                        if (index != -1) {
                                            newInviteVideo = newInvitePoolUser.getInvitationVideo().substring(0, index);
                                        }
                                    }

                                    if (olderInviteUser.getInvitationVideo() != null) {
                                        int firstIndex = olderInviteUser.getInvitationVideo().indexOf('?');
                                        if (firstIndex != -1) {
                                            olderInviteVideo = olderInviteUser.getInvitationVideo().substring(0, firstIndex);
                                        }
                                    }

                                    // Cached files are deleted only when both videos have a query
                                    // part and their paths differ. A change only after '?' keeps
                                    // the cache.
                                    if (olderInviteVideo != null && newInviteVideo != null && !newInviteVideo.equalsIgnoreCase(olderInviteVideo)) {
                                        // removing old cached file, in case its a new file
                                        File filesDir = context.getFilesDir();
                                        // The cache is named after the old entry's userID:
                                        // "<filesDir>/<userID>.mp4", with the thumbnail at the
                                        // same path plus "thumb".
                                        String fileName = filesDir.getAbsolutePath() + File.separator + olderInviteUser.getUserID() + ".mp4";
                                        File cachedVideoFile = new File(fileName);
                                        if( cachedVideoFile.exists()) {
                                            cachedVideoFile.delete();
                                        }

                                        String thumbName = fileName + "thumb";
                                        File cachedThumbFile = new File(thumbName);
                                        if (cachedThumbFile.exists()) {
                                            cachedThumbFile.delete();
                                        }
                                    }
                                }
                            }
                        }

                        invites.add(newInvitePoolUser);
                    }
                }
                // Users absent from the new array drop out of the pool here. Their cached files
                // are removed only in the branch below, when the whole key is missing.
                invitePool = invites;

            } else {
                // nulling object
                if (invitePool != null) {
                    // With no "invitePool" key, every previous entry's cached video and thumbnail
                    // are deleted before the pool is set to null.
                    for (int i = 0; i < invitePool.size(); i++) {
                        User olderInviteUser = invitePool.get(i);

                        // removing cached files of the old invite
                        File filesDir = context.getFilesDir();
                        String fileName = filesDir.getAbsolutePath() + File.separator + olderInviteUser.getUserID() + ".mp4";
                        File cachedVideoFile = new File(fileName);
                        if( cachedVideoFile.exists()) {
                            cachedVideoFile.delete();
                        }

                        String thumbName = fileName + "thumb";
                        File cachedThumbFile = new File(thumbName);
                        if (cachedThumbFile.exists()) {
                            cachedThumbFile.delete();
                        }
                    }
                }
                invitePool = null;
            }

            // Unlike most fields, the online flag keeps its last value when the key is missing.
            if (jsonData.has("isOnline")) {
                isOnline = jsonData.getBoolean("isOnline");
            }
        } catch (JSONException e) {
            // The exception is only printed. Callers get no signal that parsing stopped partway
            // through.
            e.printStackTrace();
        }
    }

    /**
     * Restores state from Preferences. Stored "user" JSON takes precedence over the older
     * individual keys. The token, device key, login flag and password are always read afterward
     * from their own keys.
     */
    public void Sync() {
        Preferences preferences = Preferences.getInstance(context);
        try {
            String jsonDataString = preferences.getString("user", null);
            if (jsonDataString != null) {
                // Goes through UpdateUser, so the shared instance is filled. The same text is
                // written back to "user", and the broadcast fires only if the reparsed text
                // differs from the stored text.
                UpdateUser(new JSONObject(jsonDataString));
            } else {
                userID = preferences.getString("userID", null);
                pairID = preferences.getString("pairID", null);
                lastInvite = preferences.getString("lastInvite", null);
                c2dmToken = preferences.getString("c2dmToken", null);
                name = preferences.getString("name", null);
                gender = preferences.getString("gender", null);

                // The partner is built only when a pairID was stored, and it gets just ID, name,
                // gender and photo.
                if (pairID != null) {
                    other = new User(context);
                    other.userID = preferences.getString("otherUserID", null);
                    other.name = preferences.getString("otherName", null);
                    other.gender = preferences.getString("otherGender", null);
                    other.photoURL = preferences.getString("otherPhotoURL", null);
                }

                // The older format held at most one invite, which becomes a one-element pool.
                String inviteID = preferences.getString("invitePool", null);
                if (inviteID != null) {
                    User user = new User(context);
                    user.setUserID(inviteID);
                    user.setName(preferences.getString("invitePoolName", null));
                    user.setInvitationVideo(preferences.getString("invitePoolVideo", null));

                    ArrayList<User> invites = new ArrayList<User>();
                    invites.add(user);

                    invitePool = invites;
                }
            }

            authenticationToken = preferences.getString("authenticationToken", null);
            deviceKey = preferences.getString("deviceKey", null);
            // Uses the internal setter so restoring the flag does not write it back or run the
            // logout cleanup.
            setLoggedInInternal(preferences.getBoolean("loggedIn", false));
            // Set last, so a stored "password", or null when none is stored, replaces any
            // "secretKey" parsed from the JSON above.
            password = preferences.getString("password", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the main fields to the debug trace between divider lines. The pool and partner appear
     * through toString, which shows names.
     */
    public void Print() {
        Trace.d(TAG, "------------------------------------------------------");

        Trace.d(TAG, "name - " + name);
        Trace.d(TAG, "gender - " + gender);
        Trace.d(TAG, "email - " + email);
        Trace.d(TAG, "userID - " + userID);
        Trace.d(TAG, "c2dmToken - " + c2dmToken);
        Trace.d(TAG, "lastInvite - " + lastInvite);
        Trace.d(TAG, "invitePool - " + invitePool);
        Trace.d(TAG, "authenticationToken - " + authenticationToken);
        Trace.d(TAG, "deviceKey - " + deviceKey);
        Trace.d(TAG, "pairID - " + pairID);
        Trace.d(TAG, "isLoggedIn - " + isLoggedIn);
        Trace.d(TAG, "birthdate - " + birthdate);
        Trace.d(TAG, "anniversary - " + anniversary);
        Trace.d(TAG, "other - " + other);

        Trace.d(TAG, "------------------------------------------------------");
    }

    @Override
    public String toString() {
        // Shown wherever a User is turned into text, including the invite pool list printed by
        // Print.
        return name == null ? "Unknown" : name;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    /**
     * Persisted under "deviceKey" so Sync can restore it on the next GetInstance.
     */
    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
        Preferences preferences = Preferences.getInstance(context);
        preferences.setString("deviceKey", this.deviceKey);
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getLastInviteVideo() {
        return lastInviteVideo;
    }

    public void setLastInviteVideo(String lastInviteVideo) {
        this.lastInviteVideo = lastInviteVideo;
    }

    public String getLastInviteLocalVideo() {
        return this.lastInviteLocalVideo;
    }

    public void setLastInviteLocalVideo(String lastInviteLocalVideo) {
        this.lastInviteLocalVideo = lastInviteLocalVideo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * False before the first GetInstance and again after a logout clears the shared instance.
     */
    public static boolean isExists() {
        return _user != null;
    }

    public String getInvitationVideo() {
        return invitationVideo;
    }

    public void setInvitationVideo(String invitationVideo) {
        this.invitationVideo = invitationVideo;
    }

    public String getMusicStatus() {
        return this.musicStatus;
    }

    public void setMusicStatus(String musicStatus) {
        this.musicStatus = musicStatus;
    }

    public JSONArray getC2dmData() {
        return c2dmData;
    }

    public void setC2dmData(JSONArray c2dmData) {
        this.c2dmData = c2dmData;
    }

    public JSONArray getGcmData() {
        return gcmData;
    }

    public void setGcmData(JSONArray gcmData) {
        this.gcmData = gcmData;
    }

    public String getLastAck() {
        return lastAck;
    }

    public void setLastAck(String lastAck) {
        this.lastAck = lastAck;
    }

    /**
     * Returns null both when no settings object exists and when the key is absent.
     */
    public Object getSettings(String name) {
        return settings == null ? null : settings.opt(name);
    }

    /**
     * Applies the change locally first, then queues a server update only when the value changed.
     * Two strings that differ only in case count as unchanged, even though the new value has
     * already replaced the old one. Other objects are compared by reference, so distinct but equal
     * instances count as a change.
     */
    public synchronized void putSettings(final String name, Object value) {
        if (settings == null) {
            settings = new JSONObject();
        }
        final Object oldValue = settings.opt(name);
        if (value == null) {
            // A null value removes the key rather than storing a JSON null.
            settings.remove(name);
        } else {
            try {
                settings.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean needUpdate = false;

        if (oldValue == null && value != null) {
            needUpdate = true;
        }
        if (oldValue != null && value == null) {
            needUpdate = true;
        }
        if (oldValue != null && value != null) {
            if (oldValue != value) {
                needUpdate = true;

                if (oldValue instanceof String && value instanceof String) {
                    String oldValueString = (String) oldValue;
                    String valueString = (String) value;
                    if (oldValueString.equalsIgnoreCase(valueString)) {
                        needUpdate = false;
                    }
                }
            }
        }

        if (needUpdate) {
            GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
                @Override
                public void run() {
                    final HashMap<String, String> paramsUpdateReg = new HashMap<String, String>();
                    // The snapshot is taken when the task runs, so it includes any settings
                    // changes made after this call was queued.
                    synchronized (User.this) {
                        if (settings == null) {
                            settings = new JSONObject();
                        }

                        paramsUpdateReg.put("settings", settings.toString());
                    }
                    // The network update runs outside the lock, so other threads can use the user
                    // while it is in flight.
                    Romeo.getInstance(context).UpdateUserData(paramsUpdateReg);
                }
            });


        }
    }

    /**
     * Null when the last parsed JSON had no "phoneNumber" key.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
