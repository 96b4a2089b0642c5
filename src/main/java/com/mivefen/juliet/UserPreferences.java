package com.mivefen.juliet;

import android.content.Context;

import com.mivefen.juliet.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-user preferences, stored as one JSON string in Preferences under the user's ID.
 */
public class UserPreferences {
	
	// current reference
	public static UserPreferences currentUserPreferences = null;
	
	// fields
	private Context context = null;
	private JSONObject prefs = null;
	
	// constants
	public static final String NOTIFICATION_URI = "juliet_notification_uri";
	
	private UserPreferences(Context context) {
		this.context = context;
		// read the prefs
		read();
	}
	
	/**
	 * The context from the first call is kept for the life of the instance.
	 */
	public static UserPreferences getInstance(Context context) {
		if (currentUserPreferences == null) {
			currentUserPreferences = new UserPreferences(context);
		}
		return currentUserPreferences;
	}
	
	/**
	 * prefs stays null when logged out, when nothing is stored, or when the stored JSON fails to
	 * parse.
	 */
	private void read() {
		
		this.prefs = null;
		
		// get the System Preferences object
		Preferences sysPrefs = Preferences.getInstance(this.context);
		
		// get the User object
		User user = User.GetInstance(this.context);
		
		// return if we're not logged in
		if (!user.isLoggedIn()) { 
			return;
		}
		
		// get the prefs string for this userID
		String pref = sysPrefs.getString(user.getUserID(), null);
		
		if (pref != null) {
			try {
				// read it into the prefs object
				this.prefs = new JSONObject(pref);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void write() {
		
		if (this.prefs == null) { 
			return;
		}
		
		// get the System Preferences object
		Preferences sysPrefs = Preferences.getInstance(this.context);
		
		// get the User object
		User user = User.GetInstance(this.context);
		
		if (user == null) { 
			return;
		}
		
		// Replaces the whole stored string for this user.
		sysPrefs.setString(user.getUserID(), this.prefs.toString());
	}
	
	// return a String from the User Preferences
	public String getString(String key) {
		
		String retVal = null;
		
		// Returns null when there are no prefs or the key is absent.
		if (this.prefs != null) {
			// check to see that the JSON object has this key
			if (this.prefs.has(key)) {
				try {
					// read the string
					retVal = this.prefs.getString(key);
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}
	
	// set a String for a key in User Preferences
	public void setString(String key, String value) {
		
		// Creates the object on demand, so a set works even when nothing was stored.
		if (this.prefs == null){
			// no prefs object; create one
			this.prefs = new JSONObject();
		}
		
		try {
			this.prefs.put(key, value);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		// write the prefs
		this.write();
		// refresh pref
		this.read();
	}
}
