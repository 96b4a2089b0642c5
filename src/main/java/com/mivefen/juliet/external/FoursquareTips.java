/*
 * Holds one tip parsed from a Foursquare tip JSON object: its creation time in seconds, its text,
 * the author's names and a 36x36 avatar URL. Setters allow filling the fields by hand as well.
 */
package com.mivefen.juliet.external;

import org.json.JSONObject;

public class FoursquareTips {

	private long																																createdAt;
	private String																																tipText		= null;
	private String																																firstName	= null;
	private String																																lastName	= null;
	private String																																imageUrl	= null;

	public void updateTips(JSONObject jsonObject) {
		// optLong gives 0 when the key is absent.
		createdAt = jsonObject.optLong("createdAt");
		tipText = jsonObject.optString("text");
		// Name and image fields stay null when the tip has no user object.
		JSONObject userObject = jsonObject.optJSONObject("user");
		
		if (userObject != null) {
			firstName = userObject.optString("firstName");
			lastName = userObject.optString("lastName");
			
			// User image.
			JSONObject photoObject = userObject.optJSONObject("photo");

			if (photoObject != null) {
				String prefix = photoObject.optString("prefix");
				String suffix = photoObject.optString("suffix");
				
				if (prefix != null && suffix != null) {
					// The size token goes between the two parts: prefix P and suffix S give
					// P36x36S.
					imageUrl = prefix + "36x36" + suffix;
				}
			}
		}
	}
	
	public long getCreatedAt() {
		// Converts the stored seconds to milliseconds, e.g. 1,500 becomes 1,500,000.
		return createdAt * 1000L;
	}

	/**
	 * Stored unchanged, so a value set here is also multiplied by 1000 when read.
	 */
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public String getTipText() {
		return tipText;
	}

	public void setTipText(String tipText) {
		this.tipText = tipText;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getImageURL() {
		return imageUrl;
	}
	
	public String getFullName() {
		// Returns firstName alone only while lastName is null; otherwise the two names joined by a
		// space.
		return lastName == null ? firstName : firstName + " " + lastName;
	}
}
