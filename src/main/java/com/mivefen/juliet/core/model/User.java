/*
 * Keeps the signed-in account's profile, and its partner's profile in a nested instance, as one
 * shared object per process, and keeps it in step with the Preferences store and the server.
 * Startup rebuilds the instance from the stored JSON snapshot or from older single keys, then
 * starts a background load of the shared item lists. Server replies go through UpdateUser, which
 * saves the raw JSON, refreshes fields through getUserFromJSON, reacts to pairing changes and
 * broadcasts a local update when the payload changed. Changes to settings, location and time zone
 * are pushed back through Romeo.updateUserData. Logging out wipes the stored keys and drops the
 * shared instance.
 */
package com.mivefen.juliet.core.model;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.core.Analytics;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.manager.WhatsNewManager;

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
 * Fields are public and read and written directly by callers. Only a few methods synchronize on
 * the instance: getUserFromJSON, putSettings and the settings block in updateSettingsIfNeeded.
 */
public class User {
    private static String TAG = "User";
    public static final String SETTING_HIDE_EXPIRED_EVENTS = "hide_expired_events";
    public static final String DEVICE_WEB = "web";

    public String email, name, gender, userID, lastInvite, lastInviteVideo, lastAck, lastInviteLocalVideo;
	public String userUUID, c2dmToken, phoneNumber, deviceKey, authenticationToken;
    public String invitationVideo, photoURL, walletPhotoURL, musicStatus, device;
	public GregorianCalendar birthdate, anniversary;
	/**
	 * Partner profile, set only on the shared instance. It is filled from the "other" JSON or from
	 * the older stored keys when a pairID exists.
	 */
	public User other;
	/**
	 * Pending invites. Each entry's userID is also the file name of its cached invitation video.
	 */
	public ArrayList<User> invitePool;
    /**
     * These five lists are created empty in init and then filled in the background by
     * Romeo.loadLocalSharedAndUserData.
     */
    public Vector<DateItem> dateItems;
    public Vector<TodoItem> todoItems;
    public Vector<TodoListItem> todoListItems;
    public Vector<InAppPurchaseItem> inAppPurchaseItems;
    public Vector<UnlockItem> unlockItems;
    public boolean isOnline, isPasscodeChecked;
    /**
     * Starts at -1 in the constructor, and nothing in this class sets it afterwards.
     */
    public int status;
    public JSONArray c2dmData, gcmData, admData;
    public JSONObject location, settings, appSettings;
    
    /**
     * Non-null exactly when the account is paired, as reported by isPaired. getUserFromJSON resets
     * it to null whenever the JSON lacks "pairID".
     */
    private String pairID;
    private String password;
    private boolean isLoggedIn = false;
    private final LocalBroadcastManager localBroadcastManager;
	private final Context context;
	/**
	 * The shared instance. getInstance creates it, and setLoggedIn(false) clears it, so the next
	 * getInstance builds a fresh one from the cleared preferences.
	 */
	private static User user;

    /**
     * Private, so outside code gets the account through getInstance, while this class also builds
     * spare instances for the partner and invite entries. Those spare instances never run Sync or
     * init.
     */
    private User(Context context) {
        this.context = context;
        status = -1;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Called once from getInstance, after Sync. If any of the five lists is missing, all five are
     * replaced with empty ones and the disk load is queued, so readers see empty lists until that
     * background job fills them.
     */
    private void init() {
        if (dateItems == null || todoItems == null || todoListItems == null || inAppPurchaseItems == null || unlockItems == null) {
            Trace.s("Initializing shared and user generic data items");
            dateItems = new Vector<DateItem>();
            todoItems = new Vector<TodoItem>();
            todoListItems = new Vector<TodoListItem>();
            inAppPurchaseItems = new Vector<InAppPurchaseItem>();
            unlockItems = new Vector<UnlockItem>();

            GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    // local shared data load
                    Romeo.getInstance(context).loadLocalSharedAndUserData();
                }
            });
        }
    }

	/**
	 * Synchronized, so two threads asking at once cannot each build an instance.
	 */
	public synchronized static User getInstance(Context context) {
		if (user == null) {
			// Uses the application context so that the long-lived instance does not hold onto the
			// caller's Activity or Service. The static field is assigned before Sync runs because
			// UpdateUser, which Sync calls, works on the static instance rather than on this.
			user = new User(context.getApplicationContext());
			user.Sync();
            user.init();
		}
		return user;
	}

    /**
     * Sends the device's current UTC offset in minutes to the server when the stored settings lack
     * it or hold a different value. For example, UTC+5:30 gives 19,800,000 ms / 1000 / 60 = 330.
     */
    public void updateSettingsIfNeeded() {
        // make sure tz update if tz is changing
        boolean shouldUpdate = false;
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(new Date().getTime()) / 1000 / 60;
        if (settings == null) {
            shouldUpdate = true;
        } else {
            // A settings object that has no "tz" key counts as out of date and triggers an update.
            if (settings.has("tz")) {
                try {
                    // The value is stored as a string below, and org.json's getInt parses a
                    // numeric string such as "330", so an unchanged offset compares as equal.
                    int currentOffset = settings.getInt("tz");
                    if (currentOffset != offset) {
                        shouldUpdate = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                shouldUpdate = true;
            }
        }

        if (shouldUpdate) {
            try {
                HashMap<String, String> data = new HashMap<String, String>();
                // The settings are changed and serialized under the same lock that putSettings and
                // getUserFromJSON use, so the text sent is a consistent snapshot.
                synchronized (this) {
                    if (settings == null) {
                        settings = new JSONObject();
                    }
                    settings.remove("tz"); //remove, if exists
                    settings.put("tz", ""+offset); // re-add with new value
                    data.put("settings", settings.toString());
                }
                // Sends the whole settings object, not just "tz", so any other keys already set
                // are sent along with it.
                Romeo.getInstance(context).updateUserData(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateLocation(Address location) {
        // A null address clears the location: an empty JSON object is stored and sent to the
        // server.
        if (location == null) {
            HashMap<String, String> data  = new HashMap<String, String>();
            this.location = new JSONObject();
            data.put("location", this.location.toString());
            Romeo.getInstance(this.context).updateUserData(data);
        } else {
            boolean shouldUpdate = false;

            if (this.location == null) {
                shouldUpdate = true;
            } else {
                if (location != null) {
                    // Sends an update only when the stored city, state or country differs from the
                    // Address's locality, admin area or country code. The same applies when none
                    // of the three keys is present at all.
                    if (this.location.has("city") || this.location.has("state") || this.location.has("country")) {
                        String city = this.location.optString("city", "");
                        String state = this.location.optString("state", "");
                        String country = this.location.optString("country", "");
                        if (!city.equals(location.getLocality()) || !state.equals(location.getAdminArea()) || !country.equals(location.getCountryCode())) {
                            shouldUpdate = true;
                        }
                    } else {
                        shouldUpdate = true;
                    }
                }
            }

            // The stored object is replaced rather than edited, so any other keys it held are
            // dropped before it is sent.
            if (shouldUpdate && location != null) {
                try {
                    HashMap<String, String> data  = new HashMap<String, String>();
                    this.location = new JSONObject();
                    this.location.put("city", location.getLocality());
                    this.location.put("state", location.getAdminArea());
                    this.location.put("country", location.getCountryCode());
                    data.put("location", this.location.toString());
                    Romeo.getInstance(this.context).updateUserData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isPaired() {
        return pairID != null;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    /**
     * Saves the token to Preferences as well as the field, so Sync can read it back on the next
     * start. Passing null stores null.
     */
    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
        Preferences preferences = Preferences.getInstance(context);
        preferences.setString("authenticationToken", this.authenticationToken);
    }

    public GregorianCalendar getBirthdate() {
        return birthdate;
    }

    public GregorianCalendar getAnniversary() {
        return anniversary;
    }

    /**
     * Takes milliseconds, unlike getUserFromJSON, which reads seconds from the JSON. The calendar
     * is pinned to GMT so the date does not shift with the device's time zone.
     */
    public void setBirthdate( long milliSeconds) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(milliSeconds);
        birthdate = cal;
    }

    public void setAnniversary( long milliSeconds) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(milliSeconds);
        anniversary = cal;
    }

    public ArrayList<User> getInvitePool() {
        return invitePool;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Saved under "password". Sync reads this key after the JSON snapshot, so this value wins over
     * any "secretKey" in the stored JSON.
     */
    public void setPassword(String password) {
        this.password = password;
        Preferences preferences = Preferences.getInstance(context);
        preferences.setString("password", this.password);
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Saves the flag first. On logout it then removes every account key it lists, resets the
     * store, what's-new and badge managers, and drops the shared instance.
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
            preferences.remove("archive");
            StoreManager.getInstance(context).reset();
            WhatsNewManager.getInstance(context).reset();
            BadgeManager.getInstance(context).reset();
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
            preferences.remove("hasArchivedItems");
            // These clear the stored token and password through this instance before the static
            // instance is cleared on the next line.
            setAuthenticationToken(null);
            setPassword(null);
            // After this line, callers still holding the old reference keep a stale object. Only
            // getInstance gives them the fresh one.
            user = null;
            // The tutorial flag lives in the default SharedPreferences, not in the Preferences
            // wrapper, so it has to be cleared separately.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("TutorialDone").commit();
        } else {
            // On login, the current userID is recorded as the last active account.
            preferences.setString("lastActiveUserID", userID);
        }
    }

    private void setLoggedInInternal(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    /**
     * Only the shared static instance is updated, whichever instance this is called on. If no
     * shared instance exists, the JSON is only saved.
     */
    public void UpdateUser(JSONObject result) {
        // always store user data
        final String oldJsonData = Preferences.getInstance(context).getString("user", "");
        final String jsonDataString = result.toString();
        // The old stored string was read above, before this background write, so the later
        // broadcast check compares against the data as it was before this call.
        GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                Preferences.getInstance(context).setString("user", jsonDataString);
            }
        });
        // oldPairID and newPairID show whether this update paired or unpaired the account.
        if (user != null) {
            String oldPairID = user.pairID;
            user.getUserFromJSON(result);
            String newPairID = user.pairID;
            if (oldPairID == null && newPairID != null) {
                // paired
                // conversion event
                GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                    @Override
                    public void run() {
                        // The conversion events fire only when the SHA-1 of this account's UUID
                        // matches the hash stored under "_register". If either value is missing,
                        // nothing is logged.
                        String registeredUUID = Preferences.getInstance(context).getString("_register", null);
                        String uuidSHA1 = JulietUtilities.sha1Hash(user.userUUID);
                        if (uuidSHA1 != null && registeredUUID != null && uuidSHA1.equalsIgnoreCase(registeredUUID)) {
                            Analytics.logConversionEvent(context, "COUPLE_ANDROID_PAIR", "UserUUIDSHA1", uuidSHA1);
                            Analytics.logConversionEvent(context, "COUPLE_PAIR", "UserUUIDSHA1", uuidSHA1);
                            // remove the stored hash to avoid duplicated event fire
                            Preferences.getInstance(context).remove("_register");
                        }
                    }
                });
            } else if (oldPairID != null && newPairID == null) {
                // user unpaired
                Preferences.getInstance(PollingService.getInstance()).remove("backwardDone");
            }

            // result is already known to be non-null here, because result.toString() was called
            // above.
            if (result != null && result.has("other")) {
                try {
                    // The partner's data is read as text and parsed into its own JSONObject.
                    JSONObject cUser = new JSONObject(result.getString("other"));
                    // The existing partner object is reused, so anything already holding
                    // user.other sees the new values.
                    if (user.other == null) {
                        user.other = new User(context);
                    }
                    user.other.getUserFromJSON(cUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // When Sync calls this during startup, the stored string and the new one come from the
            // same preference, so they match and no broadcast is sent.
            GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    // The broadcast goes out only when the serialized payload differs.
                    // Re-applying identical data sends nothing.
                    if (!oldJsonData.equals(jsonDataString)) {
                        //Send Intent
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
     * Synchronized on the instance, so settings are not swapped out while putSettings edits them.
     * Some fields change only when their key is present: userID, uuid, userName, secretKey and
     * isOnline. Most others are reset to null, or to an empty array, when their key is missing. If
     * a JSONException occurs partway, the fields already set keep their new values and the rest
     * keep their old ones.
     */
    public synchronized void getUserFromJSON(JSONObject user) {
        if (user == null) {
            Trace.d(TAG, "The Json data to update the user is null");
        } else {
            try {
                String value;
                if (user.has("userID")) {
                    value = user.getString("userID");
                    userID = value;
                }

                if (user.has("uuid")) {
                    value = user.getString("uuid");
                    userUUID = value;
                }

                // Missing keys such as phoneNumber clear the old value, so the JSON is treated as
                // the full current state for these fields.
                if (user.has("phoneNumber")) {
                    value = user.getString("phoneNumber");
                    phoneNumber = value;
                } else {
                    phoneNumber = null;
                }

                if (user.has("userName")) {
                    value = user.getString("userName");
                    name = value;
                }

                // optString returns an empty string, not null, when "gender" is absent.
                gender = user.optString("gender");

                // The JSON key "secretKey" fills the password field, but only this field.
                // Preferences are not written here.
                if (user.has("secretKey")) {
                    value = user.getString("secretKey");
                    password = value;
                }

                if (user.has("photo")) {
                    value = user.getString("photo");
                    photoURL = value;
                } else {
                    photoURL = null;
                }

                if (user.has("walletPhoto")) {
                    walletPhotoURL = user.getString("walletPhoto");
                } else {
                    walletPhotoURL = null;
                }

                // get().toString() accepts a token the server sends as a number or an object as
                // well as a string.
                if (user.has("c2dmToken")) {
                    value = user.get("c2dmToken").toString();
                    c2dmToken = value;
                } else {
                    c2dmToken = null;
                }

                if (user.has("c2dmData")) {
                    c2dmData = user.getJSONArray("c2dmData");
                } else {
                    c2dmData = new JSONArray();
                }

                if (user.has("gcmData")) {
                    gcmData = user.getJSONArray("gcmData");
                } else {
                    gcmData = new JSONArray();
                }

                if (user.has("admData")) {
                    admData = user.getJSONArray("admData");
                } else {
                    admData = new JSONArray();
                }

                // The JSON holds seconds. For example, 86400 becomes 86,400,000 ms, which is 2
                // January 1970 at 00:00 GMT.
                if (user.has("birthdate")) {
                    Long birthdate = user.getLong("birthdate");
                    GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    cal.setTimeInMillis(birthdate * 1000);
                    this.birthdate = cal;
                } else {
                    this.birthdate = null;
                }

                if (user.has("anniversary")) {
                    Long anniversary = user.getLong("anniversary");
                    GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    cal.setTimeInMillis(anniversary * 1000);
                    this.anniversary = cal;
                } else {
                    this.anniversary = null;
                }

                if (user.has("lastInvite")) {
                    value = user.getString("lastInvite");
                    lastInvite = value;
                } else {
                    lastInvite = null;
                }

                if (user.has("lastInviteVideo")) {
                    value = user.getString("lastInviteVideo");
                    lastInviteVideo = value;
                } else {
                    lastInviteVideo = null;
                }

                // A missing lastAck defaults to the string "0", not null.
                if (user.has("lastAck")) {
                    value = user.getString("lastAck");
                    lastAck = value;
                } else {
                    lastAck = "0";
                }

                // The "facetime" key fills the email field.
                if (user.has("facetime")) {
                    value = user.getString("facetime");
                    email = value;
                } else {
                    email = null;
                }

                if (user.has("pairID")) {
                    value = user.getString("pairID");
                    pairID = value;
                } else {
                    pairID = null;
                }

                if (user.has("videoFile")) {
                    value = user.getString("videoFile");
                    invitationVideo = value;
                } else {
                    invitationVideo = null;
                }

                if (user.has("settings")) {
                    settings = user.getJSONObject("settings");
                } else {
                    settings = null;
                }

                if (user.has("appSettings")) {
                    appSettings = user.getJSONObject("appSettings");
                    if (appSettings != null) {
                        // check latest version to proceed further
                        float whatsNewVersion = (float) appSettings.optDouble("whatsNewVersion");
                        WhatsNewManager whatsNewManager = WhatsNewManager.getInstance(context);
                        // optDouble returns NaN when a version key is missing, and NaN > x is
                        // false, so a missing version never triggers a refresh of either manager.
                        if (whatsNewVersion > whatsNewManager.getVersion()) {
                            Trace.d(null, "WhatsNew version updated from " + whatsNewManager.getVersion() + " to " + whatsNewVersion + ". Refreshing items.");
                            whatsNewManager.refresh();
                        }
                        float stickersVersion = (float) appSettings.optDouble("stickersVersion");
                        StoreManager storeManager = StoreManager.getInstance(context);
                        if (stickersVersion > storeManager.getVersion()) {
                            Trace.d(null, "Store version updated from " + storeManager.getVersion() + " to " + stickersVersion + ". Refreshing items.");
                            storeManager.refresh();
                        }
                    }
                } else {
                    appSettings = null;
                }

                // optJSONObject returns null when "location" is absent or is not an object, so the
                // location is cleared in that case.
                location = user.optJSONObject("location");

                // The pool is rebuilt from scratch on every update. Old entries are used only to
                // decide which cached videos to delete.
                if (user.has("invitePool")) {
                    JSONArray invites;

                    invites = (JSONArray) user.get("invitePool");
                    if (invitePool == null) {
                        invitePool = new ArrayList<User>();
                    }
                    ArrayList<User> newInvitePool = new ArrayList<User>();

                    for (int i = 0; i < invites.length(); i++) {
                        JSONObject invite = invites.getJSONObject(i);
                        // Only invites that have "hidden" equal to 0 are kept. An invite that
                        // lacks the key is dropped, just like one marked hidden.
                        if (invite.has("hidden") && invite.getInt("hidden") == 0) {
                            User inviteUser = new User(context);
                            inviteUser.getUserFromJSON(invite);
                            // invitePool was made non-null above, so each kept invite is always
                            // compared with every old entry.
                            if (invitePool != null) {
                                for (int j = 0; j < invitePool.size(); j++) {
                                    User u = invitePool.get(j);
                                    if (u.userID.equalsIgnoreCase(inviteUser.userID)) {
                                        String newVideo = null, oldVideo = null;
                                        if (inviteUser.invitationVideo != null) {
                                            // Video URLs are compared without their query string.
                                            // For example, "v1.mp4?sig=1" and "v1.mp4?sig=2" both
                                            // reduce to "v1.mp4", so the cache is kept. A URL with
                                            // no '?' reduces to null and never causes a deletion.
                                            int index = inviteUser.invitationVideo.indexOf('?');
                                            if (index != -1) {
                                                newVideo = inviteUser.invitationVideo.substring(0, index);
                                            }
                                        }
                                        if (u.invitationVideo != null) {
                                            int index = u.invitationVideo.indexOf('?');
                                            if (index != -1) {
                                                oldVideo = u.invitationVideo.substring(0, index);
                                            }
                                        }
                                        // When the base URL changed, the cached video
                                        // "<userID>.mp4" and its "<userID>.mp4thumb" thumbnail are
                                        // deleted so the new video is fetched again.
                                        if (oldVideo != null && newVideo != null && !newVideo.equalsIgnoreCase(oldVideo)) {
                                            File videoDirectory = context.getExternalFilesDir(null);

                                            String localVideoPath = videoDirectory.getAbsolutePath() + File.separator + u.userID + ".mp4";
                                            File tmpF = new File(localVideoPath);
                                            if (tmpF.exists()) {
                                                tmpF.delete();
                                            }
                                            String localVideoThumbPath = localVideoPath + "thumb";
                                            File tmpFThumb = new File(localVideoThumbPath);
                                            if (tmpFThumb.exists()) {
                                                tmpFThumb.delete();
                                            }
                                        }
                                    }
                                }
                            }
                            newInvitePool.add(inviteUser);
                        }
                    }

                    invitePool = newInvitePool;
                } else if (invitePool != null) {
                    // If the JSON has no "invitePool" at all, every cached invite video and
                    // thumbnail is deleted and the pool is cleared.
                    for (int j = 0; j < invitePool.size(); j++) {
                        User u = invitePool.get(j);
                        File videoDirectory = context.getExternalFilesDir(null);

                        String localVideoPath = videoDirectory.getAbsolutePath() + File.separator + u.userID + ".mp4";
                        File tmpF = new File(localVideoPath);
                        if (tmpF.exists()) {
                            tmpF.delete();
                        }
                        String localVideoThumbPath = localVideoPath + "thumb";
                        File tmpFThumb = new File(localVideoThumbPath);
                        if (tmpFThumb.exists()) {
                            tmpFThumb.delete();
                        }
                    }
                    invitePool = null;
                }

                // isOnline keeps its previous value when the key is absent.
                if (user.has("isOnline")) {
                    isOnline = user.getBoolean("isOnline");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The full JSON snapshot under "user" is preferred. If it is absent, the profile is rebuilt
     * from older single keys, which provide fewer fields and at most one invite.
     */
    public void Sync() {
        Preferences preferences = Preferences.getInstance(context);

        try {
            String jsonString = preferences.getString("user", null);
            if (jsonString != null) {
                JSONObject json = new JSONObject(jsonString);
                // UpdateUser applies this JSON to the static instance, which is this one, because
                // getInstance assigns the static field before calling Sync.
                UpdateUser(json);
            } else {
                userID = preferences.getString("userID", null);
                pairID = preferences.getString("pairID", null);
                lastInvite = preferences.getString("lastInvite", null);
                c2dmToken = preferences.getString("c2dmToken", null);
                name = preferences.getString("name", null);
                gender = preferences.getString("gender", null);

                // The partner is rebuilt from the stored keys only when a pairID was stored.
                if (pairID != null) {
                    other = new User(context);
                    other.userID = preferences.getString("otherUserID", null);
                    other.name = preferences.getString("otherName", null);
                    other.gender = preferences.getString("otherGender", null);
                    other.photoURL = preferences.getString("otherPhotoURL", null);
                }

                // The older storage format keeps a single invite, with its ID under "invitePool"
                // and its name and video under separate keys.
                String invitePool = preferences.getString("invitePool", null);
                if (invitePool != null) {
                    User user = new User(context);
                    user.userID = invitePool;
                    user.name = preferences.getString("invitePoolName", null);
                    user.invitationVideo = preferences.getString("invitePoolVideo", null);
                    ArrayList<User> users = new ArrayList<User>();
                    users.add(user);
                    this.invitePool = users;
                }
            }
            // Credentials, the device key and the login flag are always read from their own keys,
            // after the snapshot is applied. So the stored password here replaces any value set
            // from "secretKey".
            authenticationToken = preferences.getString("authenticationToken", null);
            deviceKey = preferences.getString("deviceKey", null);
            setLoggedInInternal(preferences.getBoolean("loggedIn", false));
            password = preferences.getString("password", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Writes a debug dump of the main fields to the trace log. The partner and invite entries are
     * printed through toString, which shows their names.
     */
    public void print() {
        Trace.d(TAG, "------------------------------------------------------");
        Trace.d(TAG, "name - " + name);
        Trace.d(TAG, "gender - " + gender);
        Trace.d(TAG, "email - " + email);
        Trace.d(TAG, "userID - " + userID);
        Trace.d(TAG, "c2dmToken - " + c2dmToken);
        Trace.d(TAG, "lastInvite - " + lastInvite);
        Trace.d(TAG, "invitePool - " + invitePool);
        // secrets are only reported as present or absent
        Trace.d(TAG, "authenticationToken - " + (authenticationToken != null ? "<set>" : null));
        Trace.d(TAG, "deviceKey - " + (deviceKey != null ? "<set>" : null));
        Trace.d(TAG, "pairID - " + pairID);
        Trace.d(TAG, "isLoggedIn - " + isLoggedIn);
        Trace.d(TAG, "birthdate - " + birthdate);
        Trace.d(TAG, "anniversary - " + anniversary);
        Trace.d(TAG, "other - " + other);
        Trace.d(TAG, "------------------------------------------------------");
    }
	
	/**
	 * Returns the display name, or "Unknown" when the name is null. The invite pool and partner
	 * lines in print rely on this.
	 */
	public String toString() {
		return name == null ? "Unknown" : name;
	}

    /**
     * Saved to Preferences so that Sync restores it on the next start.
     */
    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
        Preferences preferences = Preferences.getInstance(context);
        preferences.setString("deviceKey", this.deviceKey);
    }

    /**
     * Reports whether the shared instance exists without creating one, for example after logout
     * has cleared it.
     */
    public static boolean isExists() {
        return user != null;
    }

    /**
     * Returns null when there are no settings or when the key is missing.
     */
    public Object getSettings(String key) {
        return settings == null ? null : settings.opt(key);
    }

    /**
     * A null value removes the key. A sync to the server is queued only if the key was added,
     * removed or changed.
     */
    public synchronized void putSettings(String key, final Object value) {
        if (settings == null) {
            settings = new JSONObject();
        }

        // The previous value is captured before the update, because put overwrites it in place.
        Object currentSetting = settings.opt(key);
        if (value == null) {
            settings.remove(key);
        } else {
            try {
                settings.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // check if required sync to server
        boolean needSyncToServer = false;
        if (currentSetting == null && value != null) {
            needSyncToServer = true;
        }
        if (currentSetting != null && value == null) {
            needSyncToServer = true;
        }
        // Change is first judged by reference, so two distinct objects with equal values count as
        // changed. The exception is strings, which are compared ignoring case, so replacing "On"
        // with "on" does not sync.
        if (currentSetting != null && value != null && currentSetting != value) {
            needSyncToServer = true;
            if (currentSetting instanceof String && value instanceof String) {
                if (((String) currentSetting).equalsIgnoreCase((String) value)) {
                    needSyncToServer = false;
                }
            }
        }

        if (needSyncToServer) {
            // The task serializes settings when it runs, not when it was queued, so it sends
            // whatever state exists by then, including later edits.
            GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Locks the same monitor as the synchronized methods, so the settings are not
                    // read while putSettings or getUserFromJSON changes them.
                    synchronized (User.this) {
                        if (settings == null) {
                            settings = new JSONObject();
                        }

                        map.put("settings", settings.toString());
                    }
                    Romeo.getInstance(context).updateUserData(map);
                }
            });
        }
    }
}
