/*
 * Holds the signed-in account's profile, its paired partner and its invite pool as one
 * process-wide instance, and keeps that instance in step with preferences and the server.
 * GetInstance builds the instance, then Sync reads preferences and either replays the stored
 * "user" JSON through UpdateUser or falls back to separate keys, and init then allocates the item
 * vectors and has Romeo load stored shared data. UpdateUser stores the incoming JSON, applies it
 * to the singleton through getUserFromJSON, fires Tapstream events on a first pairing and
 * broadcasts when the stored text changes. Settings edits are sent to the server on a background
 * thread through Romeo.UpdateUserData. getUserFromJSON, putSettings and both settings threads lock
 * the same instance so the settings object is not changed while it is being serialised.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.tapstream.sdk.Event;
import com.tapstream.sdk.Tapstream;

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
 * The constructor is private; besides the singleton, it also builds the partner in other and each
 * invite-pool entry, and those extra instances are never stored in _user.
 */
public class User {

    /////////////////////////////// Class Variables ////////////////////////////////
    private static User _user = null;

    ///////////////////////////// Instance Variables ///////////////////////////////
    private String userID = null;
    /**
     * Read from the "uuid" key; UpdateUser hashes it with SHA-1 to match the "_register"
     * preference before reporting a pairing.
     */
    private String userUUID = null;
    private String email = null;
    private String name = null;
    private String gender = null;
    private String phoneNumber = null;
    private String photoURL = null;
    /**
     * Taken as the string form of whatever the "c2dmToken" JSON value is, so a numeric token also
     * arrives as text.
     */
    private String c2dmToken = null;
    private String lastInvite = null;
    /**
     * Only invites whose "hidden" field is 0 are kept; becomes null when the JSON has no
     * "invitePool" key.
     */
    private ArrayList<User> invitePool = null;
    private GregorianCalendar birthdate = null;
    private GregorianCalendar anniversary = null;
    /**
     * Loaded from preferences in Sync, not from the user JSON, so it survives UpdateUser calls.
     */
    private String authenticationToken = null;
    private String deviceKey = null;
    /**
     * Non-null means paired; isPaired and UpdateUser's pairing and unpairing checks rely on this
     * field alone.
     */
    private String pairID = null;
    /**
     * Can come from the JSON "secretKey" field, but Sync then overwrites it with the "password"
     * preference.
     */
    private String password = null;
    /**
     * Set to "0" when the JSON has no "lastAck" key.
     */
    private String lastAck = null;
    private boolean isLoggedIn = false;
    /**
     * Public and never set in this class; it starts false for each new instance, including one
     * created after logout.
     */
    public boolean isPasscodeChecked = false;
    /**
     * Partner's profile; created once on the first "other" payload and then refreshed in place.
     */
    private User other = null;

    private String invitationVideo = null;
    private String musicStatus = null;

    /**
     * Starts at -1 until setStatus is called.
     */
    private int status = -1;
    /**
     * Unlike most fields, a JSON without "isOnline" leaves the previous value in place.
     */
    private boolean isOnline = false;
    
    /**
     * Becomes an empty array rather than null when the JSON has no "c2dmData" key; gcmData follows
     * the same rule.
     */
    private JSONArray c2dmData = null;
    private JSONArray gcmData = null;

    private String lastInviteVideo = null;
    private String lastInviteLocalVideo = null;
    
    /**
     * Server-side settings object; the "tz" entry holds the device's UTC offset in minutes, stored
     * as a string.
     */
    private JSONObject settings = null;

    ///////////////////////////////// Vectors //////////////////////////////////////

    private Vector<DateItem> dateItems = null;
    /**
     * The five item vectors are null until init runs; callers of the getters get null before that.
     */
    private Vector<TodoItem> todoItems = null;
    private Vector<TodoListItem> todoListItems = null;
    private Vector<InAppPurchaseItem> inAppPurchaseItems = null;
    private Vector<UnlockItem> unlockItems = null;
    
    /**
     * Context passed to the first GetInstance call; it is kept for the life of the singleton and
     * passed on to every partner and invite instance.
     */
    private final Context context;
    private static String TAG = "User";
    /**
     * Used only to send the "com.mivefen.juliet.user_updates" broadcast from UpdateUser.
     */
    private final LocalBroadcastManager localBroadcastManager;
    /////////////////////////// Class Methods //////////////////////////////////////

    private User(Context context) {
        this.context = context;
        this.status = -1;
        // LocalBroadcastManager delivers only inside this app's process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }
    
    /**
     * If even one vector is null, all five are replaced with empty ones before Romeo reloads
     * stored data; if all five exist, nothing happens.
     */
    private void init() {
        if(dateItems == null || todoItems == null || todoListItems == null || inAppPurchaseItems == null || unlockItems == null) {
            
            Trace.s("Initializing shared and user generic data items");
            
            dateItems = new Vector<DateItem>();
            todoItems = new Vector<TodoItem>();
            todoListItems = new Vector<TodoListItem>();
            inAppPurchaseItems = new Vector<InAppPurchaseItem>();
            unlockItems = new Vector<UnlockItem>();
            
            //load stored global settings
            Romeo.getInstance(context).loadLocalSharedAndUserData();
        }
    }
    
    /**
     * The method is not synchronized, so two threads calling it at once could each build an
     * instance.
     */
    public static User GetInstance(Context context) {
        if (_user == null) {
            // _user must be assigned before Sync runs, because UpdateUser applies JSON only to a
            // non-null _user; in the reverse order, the stored JSON would be saved but never
            // loaded into fields.
            _user = new User(context);
            _user.Sync();
            _user.init();
        }
        
        return _user;
    }

    /**
     * Sends the current UTC offset to the server only when the stored "tz" is missing or differs.
     */
    public void updateSettingsIfNeeded() {
        TimeZone timezone = TimeZone.getDefault();
        // get the time zone offset in minutes
        int offset = timezone.getOffset(new Date().getTime()) / 1000 / 60;
        boolean needs_update = false;
        if(settings == null) {
            needs_update = true;
        } else if(!settings.has("tz")) {
            needs_update = true;
        } else {
            try {
                // "tz" is stored as a string such as "210", and getInt converts a numeric string;
                // if the value cannot be read, the exception is logged and no update is sent.
                int pref_offset = settings.getInt("tz");
                if(pref_offset != offset) {
                    needs_update = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!needs_update)
            return;
        // The network call runs off the caller's thread, so the method returns before the server
        // has the new offset.
        new Thread() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // Locks the same monitor as getUserFromJSON and putSettings, so the settings
                    // object is not replaced or edited while it is copied into params.
                    synchronized (User.this) {
                        if(settings == null) {
                            settings = new JSONObject();
                        }
                        settings.remove("tz");
                        // Stored as a string, for example "210", which is the form the comparison
                        // above reads back.
                        settings.put("tz", "" + offset);
                        params.put("settings", settings.toString());
                    }
                    // Called outside the lock so a slow request does not block other settings
                    // changes.
                    Romeo.getInstance(context).UpdateUserData(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    ///////////////////////////// Getters/Setters /////////////////////////////////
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

    public boolean isPaired() {
        return (pairID != null);
    }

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

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
        // The new token is written to the "authenticationToken" preference at once, so Sync
        // reloads it on the next start.
        Preferences pref = Preferences.getInstance(context);
        pref.setString("authenticationToken", this.authenticationToken);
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
     * Takes milliseconds, whereas the JSON "birthdate" value in getUserFromJSON is in seconds and
     * is multiplied by 1000; both use a GMT calendar.
     */
    public void setBirthdate(long milliSeconds) {
        GregorianCalendar greg = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        greg.setTimeInMillis(milliSeconds);
        birthdate = greg;
    }

    public void setAnniversary(long milliSeconds) {
        GregorianCalendar greg = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        greg.setTimeInMillis(milliSeconds);
        anniversary = greg;
    }

    public void setLastInvite(String lastInvite) {
        this.lastInvite = lastInvite;
    }

    public String getLastInvite() {
        return lastInvite;
    }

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

    public void setPassword(String password) {
        this.password = password;
        // Writing null here is how logout clears the stored "password" preference.
        Preferences pref = Preferences.getInstance(context);
        pref.setString("password", this.password);
    }

    public String getC2dmToken() {
        return c2dmToken;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * false clears every listed preference key and drops the singleton; true records this account
     * in "lastActiveUserID".
     */
    public void setLoggedIn(boolean isLoggedIn) {
        setLoggedInInternal(isLoggedIn);

        Preferences pref = Preferences.getInstance(context);
        // "loggedIn" is written before any key is removed, so it reads false even after a logout.
        pref.setBoolean("loggedIn", this.isLoggedIn);
        // "deviceKey" and "lastActiveUserID" are not in this list, so they survive a logout.
        if (!isLoggedIn) {
            Trace.d(TAG, "Logged out");
            pref.remove("security");
            pref.remove("security_require");
            pref.remove("user_passcode");
            pref.remove("sticker_manifest");
            pref.remove("sticker_manifest_sync_time");
            pref.remove("user");
            pref.remove("authenticationToken");
            pref.remove("userID");
            pref.remove("pairID");
            pref.remove("lastInvite");
            pref.remove("c2dmToken");
            pref.remove("name");
            pref.remove("gender");
            pref.remove("otherUserID");
            pref.remove("otherName");
            pref.remove("otherGender");
            pref.remove("otherPhotoURL");
            pref.remove("invitePool");
            pref.remove("invitePoolName");
            pref.remove("invitePoolVideo");
            pref.remove("backwardDone");
            // Clears the stored password before the instance is released.
            setPassword(null);
            // Fields on this object are left as they are, so code still holding a reference sees
            // stale data; the next GetInstance builds a fresh instance from the cleared
            // preferences.
            _user = null;
        } else {
            // userID may still be null here, in which case null is stored.
            pref.setString("lastActiveUserID", userID);
        }
    }

    private void setLoggedInInternal(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }
    
    //save the json
    public void UpdateUser(JSONObject updates) {
        // oldJSON defaults to "" when nothing is stored, so the first save always differs and
        // triggers the broadcast below.
        Preferences pref = Preferences.getInstance(context);
        String oldJSON = pref.getString("user", "");
        
        // The JSON is saved even if no singleton exists yet; it is then applied by Sync on the
        // next GetInstance.
        pref.setString("user", updates.toString());

        // Updates go to the singleton even when this method is called on another instance such as
        // other or an invite entry.
        if (User._user != null) {
            // pairID is captured before and after the update to tell a new pairing from an
            // unpairing.
            String preUserPairID = _user.pairID;
            String newuserPairID = null;
            User._user.getUserFromJSON(updates);
            newuserPairID = _user.pairID;
            
            // Report the pairing to Tapstream
            if (preUserPairID == null && newuserPairID != null) {
                // "_register" holds the expected SHA-1 of this user's UUID; both events fire only
                // when the hashes match, ignoring case.
                String __register = pref.getString("_register", null);
                String sha1 = JulietUtilities.sha1Hash(_user.userUUID);
                if (sha1 != null && __register != null) {
                    if (sha1.equalsIgnoreCase(__register)) {
                        Event event = new Event("COUPLE_ANDROID_PAIR", false);
                        event.addPair("UserUUIDSHA1", sha1);
                        Tapstream.getInstance().fireEvent(event);
                        
                        Event event1 = new Event("COUPLE_PAIR", false);
                        event1.addPair("UserUUIDSHA1", sha1);
                        Tapstream.getInstance().fireEvent(event1);
                        // The key is removed after firing, so a later pairing on this device does
                        // not report the events again.
                        pref.remove("_register");
                    }
                }
            } else if (preUserPairID != null && newuserPairID == null) {
                // On unpairing, "backwardDone" is cleared through preferences obtained with the
                // context from PollingService.getInstance(), not with this.context.
                Context context = PollingService.getInstance();
                pref = Preferences.getInstance(context);
                pref.remove("backwardDone");
            }

            if (updates != null && updates.has("other")) {
                try {
                    // "other" is read as a string and parsed again, so both a nested object and a
                    // JSON-encoded string are accepted.
                    String otherData = updates.getString("other");
                    JSONObject other = new JSONObject(otherData);
                    if (_user.other == null) {
                        // The partner is created once and then refreshed in place, so references
                        // other code holds to it stay current.
                        _user.other = new User(this.context);
                    }
                    _user.other.getUserFromJSON(other);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Listeners get action 1001 only when the saved text differs. Re-saving
            // identical JSON is silent.
            if (!oldJSON.equals(updates.toString())) {
                Intent intent = new Intent();
                intent.setAction("com.mivefen.juliet.user_updates");
                intent.putExtra("action", 1001);
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * The parameter _user shadows the static singleton field, so every _user inside this method
     * means the incoming JSON.
     */
    public synchronized void getUserFromJSON(JSONObject _user) {
        if (_user == null) {
            Trace.d(TAG, "The Json data to update the user is null");
        } else {
            // A JSONException stops parsing at the field that failed; fields set before it keep
            // their new values and later ones keep their old values.
            try {
                // userID, uuid, userName and secretKey are overwritten only when present; most
                // later keys reset their field to null or a default when absent.
                if (_user.has("userID")) {
                    String data = _user.getString("userID");
                    this.userID = data;
                }
                if(_user.has("uuid")) {
                    String data = _user.getString("uuid");
                    this.userUUID = data;
                }
                if (_user.has("phoneNumber")) {
                    String data = _user.getString("phoneNumber");
                    this.phoneNumber = data;
                } else {
                    this.phoneNumber = null;
                }
                if (_user.has("userName")) {
                    String data = _user.getString("userName");
                    this.name = data;
                }
                // optString returns "" rather than null when "gender" is absent, so gender is
                // never null after this call.
                this.gender = _user.optString("gender");
                if (_user.has("secretKey")) {
                    String data = _user.getString("secretKey");
                    this.password = data;
                }

                // Only the part before '?' is compared: "p/a.jpg?v=1" and "p/a.jpg?v=2" keep the
                // cache, while "p/a.jpg?.." and "p/b.jpg?.." clear it; if either URL has no '?',
                // the cache is never cleared.
                if (_user.has("photo")) {
                    String photo = _user.getString("photo");
                    String oldFileName = null;
                    String newFileName = null;
                    if (photo != null) {
                        int index = photo.indexOf('?');
                        if (index != -1) {
                            newFileName = photo.substring(0, index);
                        }
                    }
    
                    if (this.photoURL != null) {
                        int index = this.photoURL.indexOf('?');
                        if (index != -1) {
                            oldFileName = this.photoURL.substring(0, index);
                        }
                    }
    
                    if (oldFileName != null && newFileName != null) {
                        if (!newFileName.equalsIgnoreCase(oldFileName)) {
                            LargeLoader loader = LargeLoader.getInstance(context);
                            // userID here already holds the value from this same JSON, because it
                            // is set above before the photo is handled.
                            loader.clearCache(userID);
                        }
                    }
                    this.photoURL = photo;
                } else {
                    this.photoURL = null;
                }

                if (_user.has("c2dmToken")) {
                    String c2dmToken = _user.get("c2dmToken").toString();
                    this.c2dmToken = c2dmToken;
                } else {
                    this.c2dmToken = null;
                }
                
                if (_user.has("c2dmData")) {
                    this.c2dmData = _user.getJSONArray("c2dmData");
                } else {
                    this.c2dmData = new JSONArray();
                }
                
                if (_user.has("gcmData")) {
                    this.gcmData = _user.getJSONArray("gcmData");
                } else {
                    this.gcmData = new JSONArray();
                }
                
                // The JSON value is in seconds, so 86,400 becomes 86,400,000 ms, which is 2
                // January 1970 00:00 GMT.
                if (_user.has("birthdate")) {
                    Long birthdate = _user.getLong("birthdate");
                    GregorianCalendar greg = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    greg.setTimeInMillis(birthdate * 1000);
                    this.birthdate = greg;
                } else {
                    this.birthdate = null;
                }

                if (_user.has("anniversary")) {
                    Long anniversary = _user.getLong("anniversary");
                    GregorianCalendar greg = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    greg.setTimeInMillis(anniversary * 1000);
                    this.anniversary = greg;
                } else {
                    this.anniversary = null;
                }

                if (_user.has("lastInvite")) {
                    String data = _user.getString("lastInvite");
                    this.lastInvite = data;
                } else {
                    this.lastInvite = null;
                }
                
                if(_user.has("lastInviteVideo")) {
                    String data = _user.getString("lastInviteVideo");
                    this.lastInviteVideo = data;
                } else {
                    this.lastInviteVideo = null;
                }

                if (_user.has("lastAck")) {
                    String data = _user.getString("lastAck");
                    this.lastAck = data;
                } else {
                    this.lastAck = "0";
                }

                if (_user.has("email")) {
                    String data = _user.getString("email");
                    this.email = data;
                } else {
                    this.email = null;
                }

                if (_user.has("pairID")) {
                    String data = _user.getString("pairID");
                    this.pairID = data;
                } else {
                    this.pairID = null;
                }

                if (_user.has("videoFile")) {
                    String data = _user.getString("videoFile");
                    this.invitationVideo = data;
                } else {
                    this.invitationVideo = null;
                }
                
                if(_user.has("settings")) {
                    this.settings = _user.getJSONObject("settings");
                } else {
                    this.settings = null;
                }

                if (_user.has("invitePool")) {

                    JSONArray inv = (JSONArray) _user.get("invitePool");
                    if (invitePool == null) {
                        invitePool = new ArrayList<User>();
                    }
                    
                    // A new list is built and swapped in at the end, so invitePool still holds the
                    // previous entries while they are compared.
                    ArrayList<User> newInvitePool = new ArrayList<User>();

                    for (int i = 0; i < inv.length(); i++) {

                        // only invites explicitly marked as not hidden are taken
                        boolean proceed = false;

                        JSONObject invite = inv.getJSONObject(i);

                        // An invite without a "hidden" key is skipped just like one with a
                        // non-zero value.
                        if (invite.has("hidden")) {
                            int hidden = invite.getInt("hidden");

                            if (hidden == 0) {
                                proceed = true;
                            }
                        }

                        if (proceed) {
                            User newInvite = new User(context);
                            newInvite.getUserFromJSON(invite);
                            if (invitePool != null) {
                                // Entries are matched by userID ignoring case; each match whose
                                // video path before '?' changed loses its cached files.
                                for (int idx = 0; idx < invitePool.size(); idx++) {
                                    User usr = invitePool.get(idx);
                                    if (usr.getUserID()
                                            .equalsIgnoreCase(newInvite.getUserID())) {
                                        String oldFileName = null;
                                        String newFileName = null;
                                        if (newInvite.getInvitationVideo() != null) {
                                            int index = newInvite.getInvitationVideo().indexOf('?');
                                            if (index != -1) {
                                                newFileName = newInvite.getInvitationVideo().substring(0, index);
                                            }
                                        }
                                        if (usr.getInvitationVideo() != null) {
                                            int index = usr.getInvitationVideo().indexOf('?');
                                            if (index != -1) {
                                                oldFileName = usr.getInvitationVideo().substring(0, index);
                                            }
                                        }
                                        if (oldFileName != null && newFileName != null) {
                                            if (!newFileName.equalsIgnoreCase(oldFileName)) {
                                                File f = context.getFilesDir();
                                                // The cached video is <filesDir>/<userID>.mp4, for
                                                // example files/42.mp4; the thumbnail name just
                                                // appends "thumb", giving files/42.mp4thumb.
                                                String fileName = f.getAbsolutePath() + File.separator + usr.getUserID() + ".mp4";
                                                File inviteVideoFile = new File(fileName);
                                                if(inviteVideoFile.exists()) {
                                                    inviteVideoFile.delete();
                                                }
                                                fileName += "thumb";
                                                File invImg = new File(fileName);
                                                if(invImg.exists()) {
                                                    invImg.delete();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            newInvitePool.add(newInvite);
                        }

                    }
                    
                    // Old entries missing from the new list are dropped without deleting their
                    // cached files; files are deleted for every old entry only when the key is
                    // absent altogether.
                    this.invitePool = newInvitePool;
                    
                } else {
                    // With no "invitePool" key, each previous invite's cached video and thumbnail
                    // are deleted and the pool becomes null.
                    if(invitePool != null) {
                        for (int idx = 0; idx < invitePool.size(); idx++) {
                            User usr = invitePool.get(idx);
                            File f = context.getFilesDir();
                            String fileName = f.getAbsolutePath() + File.separator + usr.getUserID() + ".mp4";
                            File inviteVideoFile = new File(fileName);
                            if(inviteVideoFile.exists()) {
                                inviteVideoFile.delete();
                            }
                            fileName += "thumb";
                            File invImg = new File(fileName);
                            if(invImg.exists()) {
                                invImg.delete();
                            }
                        }
                    }
                    this.invitePool = null;
                }

                if (_user.has("isOnline")) {
                    this.isOnline = _user.getBoolean("isOnline");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    //load the data from shared pref
    public void Sync() {
        Preferences pref = Preferences.getInstance(context);
        try {
            
            // A stored JSON copy takes priority; the individual keys are read only when no JSON is
            // stored.
            String data = pref.getString("user", null);
            if (data != null) {
                // Because GetInstance has already set _user, this applies the JSON to this
                // instance, rewrites the same text to "user" and broadcasts if the re-serialised
                // text differs.
                UpdateUser(new JSONObject(data));
            } else {
                this.userID = pref.getString("userID", null);
                this.pairID = pref.getString("pairID", null);
                this.lastInvite = pref.getString("lastInvite", null);
                this.c2dmToken = pref.getString("c2dmToken", null);
                this.name = pref.getString("name", null);
                this.gender = pref.getString("gender", null);
    
                // A partner is built from the "other*" keys only when a pairID is stored.
                if (this.pairID != null) {
                    this.other = new User(this.context);
                    this.other.userID = pref.getString("otherUserID", null);
                    this.other.name = pref.getString("otherName", null);
                    this.other.gender = pref.getString("otherGender", null);
                    this.other.photoURL = pref.getString("otherPhotoURL", null);
                }
    
                // The fallback keys hold at most one invite, which becomes a one-element pool.
                String invitePool = pref.getString("invitePool", null);
                if (invitePool != null) {
                    User user = new User(this.context);
                    user.setUserID(invitePool);
                    user.setName(pref.getString("invitePoolName", null));
                    user.setInvitationVideo(pref.getString("invitePoolVideo", null));
                    ArrayList<User> invitations = new ArrayList<User>();
                    invitations.add(user);
                    this.invitePool = invitations;
                }
            }
            
            // These values are read on both paths, so they override anything the JSON set; the
            // "password" preference replaces any "secretKey" value applied above.
            this.authenticationToken = pref.getString("authenticationToken", null);
            this.deviceKey = pref.getString("deviceKey", null);

            setLoggedInInternal(pref.getBoolean("loggedIn", false));
            this.password = pref.getString("password", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void Print() {
        Trace.d(TAG, "------------------------------------------------------");
        Trace.d(TAG, "name - " + name);
        Trace.d(TAG, "gender - " + gender);
        Trace.d(TAG, "email - " + email);
        Trace.d(TAG, "userID - " + userID);
        Trace.d(TAG, "c2dmToken - " + c2dmToken);
        Trace.d(TAG, "lastInvite - " + lastInvite);
        Trace.d(TAG, "invitePool - " + invitePool);
        // Only whether the token and device key are present is logged, never their values.
        Trace.d(TAG, "authenticationToken - " + (authenticationToken == null ? null : "<set>"));
        Trace.d(TAG, "deviceKey - " + (deviceKey == null ? null : "<set>"));
        Trace.d(TAG, "pairID - " + pairID);
        Trace.d(TAG, "isLoggedIn - " + isLoggedIn);
        Trace.d(TAG, "birthdate - " + birthdate);
        Trace.d(TAG, "anniversary - " + anniversary);
        Trace.d(TAG, "other - " + other);
        Trace.d(TAG, "------------------------------------------------------");
    }

    @Override
    public String toString() {
        // Falls back to "Unknown" so lists of users show a label even when no name is known.
        return (name == null ? "Unknown" : name);
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
        Preferences pref = Preferences.getInstance(context);
        // Persisted at once like the authentication token; logout does not remove this key.
        pref.setString("deviceKey", this.deviceKey);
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
        return lastInviteLocalVideo;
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
     * Checks the singleton without creating it; it returns false after a logout until GetInstance
     * is called again.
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
        return musicStatus;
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
    
    public Object getSettings(String key) {
        // Returns null both when there are no settings and when the key is absent.
        return (settings == null ? null : settings.opt(key));
    }
    
    /**
     * The local settings are changed at once, and the whole settings object is then sent only if
     * the value really changed.
     */
    public synchronized void putSettings(String key, Object value) {
        if(settings == null) {
            settings = new JSONObject();
        }
        boolean needs_update = false;
        Object old = settings.opt(key);
        // A null value deletes the key, which counts as a change only if a value was there before.
        if(value == null) {
            settings.remove(key);
        } else {
            try {
                settings.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(old == null && value != null) {
            needs_update = true;
        }
        if(old != null && value == null) {
            needs_update = true;
        }
        // Non-string values are compared by reference, so an equal but separate object still
        // counts as a change; strings equal ignoring case, such as "ON" and "on", do not.
        if(old != null && value != null && old != value) {
            needs_update = true;
            if (old instanceof String && value instanceof String && ((String)old).equalsIgnoreCase((String)value))
                needs_update = false;
        }
        if(!needs_update)
            return;
        new Thread() {
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                // The snapshot is taken when the thread runs, so it includes any later changes
                // made by then.
                synchronized (User.this) {
                    if(settings == null) {
                        settings = new JSONObject();
                    }
                    params.put("settings", settings.toString());
                }
                // Posts the full settings object, not just the changed key, and gives no result
                // back to the caller.
                Romeo.getInstance(context).UpdateUserData(params);
            }
        }.start();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
