/*
 * Keeps a map of named strings for each user as one JSON object, stored as a single string in
 * Preferences under the user's userID. One instance is cached in a static field. read loads the
 * JSON only while the user is logged in. setString changes one key, writes the whole object back,
 * then reloads it.
 */
package com.mivefen.juliet.core;

import android.content.Context;

import com.mivefen.juliet.core.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {
    public static final String NOTIFICATION_URI = "juliet_notification_uri";

    public static UserPreferences currentUserPreferences;

    private JSONObject prefs;
    private Context context;

    private UserPreferences(Context context) {
        this.context = context;
        read();
    }

    /**
     * Built with the first context passed in; later calls ignore their argument.
     */
    public static UserPreferences getInstance(Context context) {
        if (currentUserPreferences == null) {
            currentUserPreferences = new UserPreferences(context);
        }
        return currentUserPreferences;
    }

    /**
     * prefs stays null when the user is logged out, nothing is stored, or the stored text is not
     * valid JSON, so getString then returns null.
     */
    private void read() {
        prefs = null;
        Preferences preferences = Preferences.getInstance(context);
        User user = User.getInstance(context);
        if (user.isLoggedIn()){
            String prefsString = preferences.getString(user.userID,null);
            if (prefsString != null) {
                try {
                    prefs = new JSONObject(prefsString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing while prefs is null; otherwise it saves under the current userID without
     * checking the login state.
     */
    private void write() {
        if (prefs != null) {
            Preferences preferences = Preferences.getInstance(context);
            User user = User.getInstance(context);
            if (user != null){
                preferences.setString(user.userID, prefs.toString());
            }
        }
    }

    public String getString(String name) {
        String result = null;
        if (prefs != null && prefs.has(name)) {
            try {
                result = prefs.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setString(String name, String value) {
        if (prefs == null) {
            prefs = new JSONObject();
        }
        try {
            prefs.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        write();
        // Reloading right after the write means that for a logged-out user prefs becomes null
        // again.
        read();
    }
}
