/*
 * Reverse-geocodes a coordinate with Google's geocoding JSON API. It fills an Address with
 * locality, admin area and country code from the first result. Up to three attempts are made, with
 * a 500 ms pause after each exception. Any response that parses ends the loop, and with no results
 * the method returns null.
 */
package com.mivefen.juliet.external;

import android.location.Address;
import android.util.Log;

import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.Trace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleManager {
	private static final String TAG = GoogleManager.class.getSimpleName();
	
	public static Address getAddressFromCoordinates(double latitude, double longitude) {
		Address address = null;
		// A success sets this to 3 to leave the loop, and each exception adds 1, so there are at
		// most three attempts.
		int errorCount = 0;
		
		do {
			InputStream is = null;
			ByteArrayOutputStream baos = null;
			
			try {
				URL urlObj = new URL(JulietConfig.server("https://maps.googleapis.com") + "/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false");
				URLConnection conn = urlObj.openConnection();
				// 10-second limits on connecting and on each read.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				is = conn.getInputStream();
				baos = new ByteArrayOutputStream(4*1024);
				// Reads in 2 KB chunks into a buffer that starts at 4 KB and grows as needed.
				byte[] chunk = new byte[2 * 1024];
				
				while (true) {
					int result = is.read(chunk);
					
					if (result == -1) {
						break;
					}
					
					baos.write(chunk, 0, result);
				}
				
				JSONObject jsonObj = new JSONObject(baos.toString("UTF-8"));
				JSONArray results = jsonObj.getJSONArray("results");
				
				// An empty results array leaves address null, but the attempt still counts as a
				// success.
				if (results.length() > 0) {
					JSONObject result = results.getJSONObject(0);
					JSONArray addressObjects = result.getJSONArray("address_components");
					address = new Address(Locale.ENGLISH);
					
					for (int i=0; i < addressObjects.length(); i++) {
						JSONObject addressObject = (JSONObject)addressObjects.get(i);
						JSONArray type = addressObject.getJSONArray("types");
						
						// Only the first entry of each component's types array is examined.
						if (type.getString(0).equals("locality")) {
							address.setLocality(addressObject.optString("long_name"));
						} else if (type.getString(0).equals("administrative_area_level_2")) { // fallback when no locality is given
							// A level-2 name fills locality only while it is unset; a later
							// "locality" component still overwrites it.
							if (address.getLocality() == null) {
								address.setLocality(addressObject.optString("long_name"));
							}
						}
						
						if (type.getString(0).equals("administrative_area_level_1")) {
							address.setAdminArea(addressObject.optString("short_name"));
						}
						
						if (type.getString(0).equals("country")) {
							address.setCountryCode(addressObject.optString("short_name"));
						}
					}
				} 
				
				Trace.d(TAG, "Basic geo get successful at lat:" + latitude + " and lon:" + longitude);
				errorCount = 3;
			} catch (Exception ex) {
				Log.v(null, "Exception in get(): " + ex.toString());
				
				errorCount++;
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			} finally {
				// Each close is guarded separately because a failure before the stream or buffer
				// was created leaves it null.
				try {
					is.close();
				} catch (Exception ex) {
				}
				
				try {
					baos.close();
				} catch (Exception ex) {
				}
			}
		} while (errorCount < 3);
		
		return address;
	}
}
