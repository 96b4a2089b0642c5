/*
 * Wraps Foursquare's venue web API: each query method builds a URL with the client credentials and
 * the v parameter, fetches it through the static get, and parses the JSON into FoursquareDetails,
 * FoursquareTips or FoursquareCategory objects. One lazily created instance holds the context, the
 * loaded category tree and a cache of single-venue lookups. Categories come from memory, then from
 * a file younger than a week, then from the network. loadCategoriesAsynchronously runs that lookup
 * on a background thread and broadcasts FOURSQUARE_UPDATES when it yields a list. get blocks until
 * the whole response body has been read.
 */
package com.mivefen.juliet.external;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.GrandCentralDispatch.Dispatchable;
import com.mivefen.juliet.core.JulietConfig;
import com.mivefen.juliet.core.JulietResponse;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareManager {

	/**
	 * Value put in the "action" extra of the FOURSQUARE_UPDATES broadcast after categories load,
	 * so receivers can tell this event apart.
	 */
	public static final int FOURSQUARE_CATEGORIES_DOWNLOADED = 1;
	public static final String																									FOURSQUARE_UPDATES				= "com.mivefen.juliet.foursquare_updates";

	/**
	 * Shared instance created on the first getInstance call; the context given on that first call
	 * is the one every method uses.
	 */
	private static FoursquareManager																							manager							= null;																																			
	private Context																												context							= null;
	/**
	 * Null until categories() builds it; findCategoryByID and searchCategories return empty
	 * results while it is null.
	 */
	private ArrayList<FoursquareCategory>																						categories						= null;
	/**
	 * Filled only by venue(), keyed by venue ID; nothing shown ever removes an entry.
	 */
	private HashMap<String, FoursquareDetails>																					venueHash						= new HashMap<String, FoursquareDetails>();
	private static final String																								TAG								= "FoursquareManager";
	private static final String																									CLIENT_ID						= "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String																									CLIENT_SECRET					= "YOUR_FOURSQUARE_CLIENT_SECRET";

	private static final String																									BASE_URL						= JulietConfig.server("https://api.foursquare.com") + "/v2/";
	private static final String																									EXPLORE_URL						= BASE_URL + "venues/explore";
	private static final String																									SEARCH_URL						= BASE_URL + "venues/search";
	private static final String																									VENUE_URL						= BASE_URL + "venues/";
	private static final String																									CATEGORIES_URL					= BASE_URL + "venues/categories";
	/**
	 * Sent as the v query parameter on every request below.
	 */
	private static final String																									validV							= "20130613";
	private static final String																									FOURSQUARE_CATEGORIES_FILE_NAME	= "foursquare_categories";

	/**
	 * Private so instances are made only through getInstance.
	 */
	private FoursquareManager(Context context) {
		this.context = context;
	}

	public static FoursquareManager getInstance(Context context) {
		if (manager == null) {
			manager = new FoursquareManager(context);
		}

		return manager;
	}
	
	/**
	 * Returns at most 15 venues near the point. On a failed request, a null body or a JSON error
	 * it returns an empty list, or the venues parsed before the error.
	 */
	public ArrayList<FoursquareDetails> search(LatLng point, String query, String category) {
		// The query and category strings are appended exactly as passed.
		final String finalUrl = SEARCH_URL + "?ll=" + point.latitude + "," + point.longitude + "&query=" + query + "&categoryId=" + category + "&limit=15&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET + "&v=" + validV;
		final ArrayList<FoursquareDetails> venues = new ArrayList<FoursquareDetails>();
		
		JulietResponse messageResponse = get(finalUrl);
		
		if (messageResponse.didSucceed()) {
			Object responseObject = messageResponse.getData();
			
			if (responseObject != null) {
				try {
					// Expects {"response":{"venues":[...]}}; a missing key throws JSONException,
					// caught below.
					JSONArray venuesObject = (new JSONObject(responseObject.toString())).getJSONObject("response").getJSONArray("venues");
					
					for (int i=0; i < venuesObject.length(); i++) {
						JSONObject venueObject = venuesObject.getJSONObject(i);
						FoursquareDetails venue = new FoursquareDetails();
						venue.updateDetails(context, venueObject);
						venues.add(venue);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return venues;
	}

	/**
	 * Only the first group's items are used. For groups [{items:[a,b]},{items:[c]}] the result is
	 * a, b.
	 */
	public ArrayList<FoursquareDetails> explore(LatLng point, String section) {
		final String finalUrl = EXPLORE_URL + "?ll=" + point.latitude + "," + point.longitude + "&section=" + section + "&limit=15&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET + "&v=" + validV;
		final ArrayList<FoursquareDetails> venues = new ArrayList<FoursquareDetails>();
		
		JulietResponse messageResponse = get(finalUrl);
		
		if (messageResponse.didSucceed()) {
			Object responseObject = messageResponse.getData();
			
			if (responseObject != null) {
				try  {
					JSONObject fullResultObject = new JSONObject(responseObject.toString());
					
					// optJSONObject and optJSONArray return null for absent keys, so groupsObject
					// is checked before use.
					JSONObject responseObject2 = fullResultObject.optJSONObject("response");
					JSONArray groupsObject = responseObject2.optJSONArray("groups");
					
					// An absent or empty groups array leaves the list empty.
					if (groupsObject != null && groupsObject.length() > 0) {
						JSONObject groupsObject1 = groupsObject.getJSONObject(0);
						JSONArray itemsObject = groupsObject1.optJSONArray("items");
						
						for (int i=0; i < itemsObject.length(); i++) {
							JSONObject item = itemsObject.optJSONObject(i);
							JSONObject venueObject = item.getJSONObject("venue");
							
							FoursquareDetails venue = new FoursquareDetails();
							venue.updateDetails(context, venueObject);
							venues.add(venue);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return venues;		
	}
	
	/**
	 * Returns the raw response, with the JSON text in getData on success, for the caller to parse.
	 * The request asks for at most 5 photos.
	 */
	public JulietResponse photos(String venueID) {
		final String finalURL = VENUE_URL + venueID + "/photos?client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET + "&v=" + validV + "&limit=5";
		JulietResponse messageResponse = get(finalURL);

		return messageResponse;
	}

	/**
	 * Fetches the venue's tips newest first and parses each item into a FoursquareTips. Errors
	 * give an empty or partial list, as in search.
	 */
	public ArrayList<FoursquareTips> tips(String venueID) {
		final String finalURL = VENUE_URL + venueID + "/tips?client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET + "&sort=recent" + "&v=" + validV;
		ArrayList<FoursquareTips> tips = new ArrayList<FoursquareTips>();
		
		JulietResponse messageResponse = get(finalURL);
		 
		if (messageResponse.didSucceed()) {
			Object responseObject = messageResponse.getData();
			
			if (responseObject != null) {
				try  {
					JSONObject fullResultObject = new JSONObject(responseObject.toString());

					JSONObject responseObject2 = fullResultObject.getJSONObject("response");
					JSONObject tipsObject3 = responseObject2.getJSONObject("tips");
					JSONArray collector = tipsObject3.getJSONArray("items");
				
					for (int i=0; i < collector.length(); i++) {					
						JSONObject item = collector.getJSONObject(i);
						FoursquareTips tipItem = new FoursquareTips();
						tipItem.updateTips(item);
						// Inserting at index i is an append, since i always equals the list's
						// current size here.
						tips.add(i, tipItem);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		}
		
		return tips;
	}
	
	/**
	 * Serves a cached venue if one exists. Otherwise it fetches and caches it. A failed fetch
	 * returns null and caches nothing, so the next call for that ID tries again.
	 */
	public FoursquareDetails venue(String venueID) {
		FoursquareDetails venue = venueHash.get(venueID);
		
		if (venue == null) {
			final String finalURL = VENUE_URL + venueID + "?client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET + "&v=" + validV;
			
			// Logs the URL without the credential parameters.
			Trace.d(TAG, "The venue url is " + VENUE_URL + venueID);
			JulietResponse messageResponse = get(finalURL);
			
			if (messageResponse.didSucceed()) {
				Object responseObject = messageResponse.getData();
				
				if (responseObject != null) {
					try {
						JSONObject fullResultObject = new JSONObject(responseObject.toString());
						JSONObject responseObject2 = fullResultObject.getJSONObject("response");
						JSONObject venueObject = responseObject2.getJSONObject("venue");

						venue = new FoursquareDetails();
						venue.updateDetails(context, venueObject);
						venueHash.put(venueID, venue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return venue;
	}
	
	/**
	 * Case-insensitive search through each top-level category, then its subcategories, before
	 * moving to the next top-level one. Returns null if categories are not loaded, the ID is null,
	 * or nothing matches.
	 */
	public FoursquareCategory findCategoryByID(String categoryID) {
		FoursquareCategory category = null;
		
		if (categories == null || categoryID == null) {
			return category;
		}

		for (int i = 0; i < categories.size(); i++) {			
			FoursquareCategory currentCategory = categories.get(i);

			if (categoryID.equalsIgnoreCase(currentCategory.getID())) {				
				category = currentCategory;
				break;
			}

			// Overwrites category on every pass; a null from the subcategory search lets the loop
			// continue, so null is returned only when no category matched.
			category = currentCategory.findSubCategoryByID(categoryID);

			if (category != null) {			
				break;
			}
		}

		return category;
	}

	/**
	 * Collects matches from every top-level category, passing that category's name down, and joins
	 * them in top-level order. Returns an empty list before categories load.
	 */
	public ArrayList<FoursquareCategory> searchCategories(String query) {
		ArrayList<FoursquareCategory> results = new ArrayList<FoursquareCategory>();

		if (categories == null) {
			return results;
		}

		for (int i = 0; i < categories.size(); i++) {
			FoursquareCategory category = categories.get(i);			
			ArrayList<FoursquareCategory> subResults = category.searchCategories(query, category.getName());
			results.addAll(subResults);
		}

		return results;
	}
	
	/**
	 * Null when the ID matches no loaded category.
	 */
	public String getCategoryIcon(String categoryID) {
		String icon = null;
		FoursquareCategory category = findCategoryByID(categoryID);
		
		if (category != null) {
			icon = category.getIcon();
		}
		
		return icon;
	}
	
	/**
	 * Broadcasts only when categories() leaves a non-null list, which may still be empty after a
	 * parse error.
	 */
	public void loadCategoriesAsynchronously() {
		GrandCentralDispatch.runInBackgroundHigh(new Dispatchable() {
			
			@Override
			public void run() {
				categories();
				
				if (categories != null) {
					Intent intent = new Intent();
					intent.setAction(FoursquareManager.FOURSQUARE_UPDATES);
					intent.putExtra("action", FOURSQUARE_CATEGORIES_DOWNLOADED);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}
		});
	}
	
	/**
	 * Lookup order: a non-empty in-memory list, then the cached file if the stored time is under a
	 * week old, then the network. With no stored time the default 0 makes the age far over a week,
	 * so the first run always goes to the network.
	 */
	public ArrayList<FoursquareCategory> categories() {
		if (categories != null && categories.size() > 0) {
			return categories;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
		final long MS_IN_A_WEEK = 7L * 24L * 60L * 60L * 1000L;
		long currentTime = System.currentTimeMillis();
		long updateCategoriesTime = settings.getLong("foursquareCategoriesInputTime", 0);

		// Use the cached categories file if it is less than a week old.
		if ((currentTime - updateCategoriesTime) < MS_IN_A_WEEK) {
			String response = JulietUtilities.readStringFromFile(context, FOURSQUARE_CATEGORIES_FILE_NAME);	
			
			// A null file read falls through to the network request below.
			if (response != null) {
				try  {
					JSONArray categoriesObject = new JSONArray(response);
	
					// Replaced before parsing, so a JSON error leaves a partial list. An empty
					// list fails the size check at the top and triggers a reload on the next call.
					categories = new ArrayList<FoursquareCategory>();
	
					for (int i = 0; i < categoriesObject.length(); i++) {
						JSONObject currentObject = categoriesObject.optJSONObject(i);
						FoursquareCategory category = new FoursquareCategory();
						category.updateCategory(currentObject);
						categories.add(category);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				return categories;
			}
		}
		
		final String finalURL = CATEGORIES_URL + "?client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET + "&v=" + validV;
		JulietResponse messageResponse = get(finalURL);

		if (messageResponse.didSucceed()) {
			Object responseObject = messageResponse.getData();

			if (responseObject != null) {
				try {
					JSONObject fullResultObject = new JSONObject(responseObject.toString());
					
					JSONObject metaObject = fullResultObject.optJSONObject("meta");
					// Defaults to 404 so a response without meta counts as a failure.
					int code = 404;
					
					if (metaObject != null) {
						code = metaObject.optInt("code");
					}
					
					if (code == 200) {
						JSONObject responseObject2 = fullResultObject.optJSONObject("response");
						JSONArray categoriesObject = responseObject2.optJSONArray("categories");
	
						categories = new ArrayList<FoursquareCategory>();
	
						for (int i = 0; i < categoriesObject.length(); i++) {
							JSONObject currentObject = categoriesObject.optJSONObject(i);
							FoursquareCategory category = new FoursquareCategory();
							category.updateCategory(currentObject);
							categories.add(category);
						}

						// Saves only the categories array, matching the JSONArray parse in the
						// file branch above. The file and timestamp are written only after a 200
						// code.
						JulietUtilities.writeStringToFile(context, FOURSQUARE_CATEGORIES_FILE_NAME, categoriesObject.toString());
						Editor editor = settings.edit();
						// The timestamp is taken after the file is written, and the one-week check
						// above measures from it.
						currentTime = System.currentTimeMillis();
						editor.putLong("foursquareCategoriesInputTime", currentTime);
						editor.commit();
					} else {
						Trace.d(TAG, "Unsuccessful Foursquare category query " + code);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}

		return categories;
	}

	
	/**
	 * Sends a GET and succeeds only on HTTP 200, with the body stored as a String in the response
	 * data. Any other code or any exception leaves the response unsucceeded with no data.
	 * Romeo.setUpSSL runs before every request.
	 */
	public static JulietResponse get(final String host) {
		JulietResponse response = new JulietResponse();
		HttpURLConnection connection = null;
		
		try {
			Romeo.setUpSSL();
			final URL url = new URL(host);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.getResponseCode();
			
			switch (connection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					Trace.d(TAG, "Basic get successful for categories");
					
                    InputStream is = connection.getInputStream();
                    // Starts at capacity 1 and grows as bytes are appended.
                    ByteArrayBuffer buffer = new ByteArrayBuffer(1);
                    
                    try {
                    	while (true) {
                    		// Reads one byte at a time until read returns -1.
                    		int curByte = is.read();
                    		
                    		if (curByte == -1) {
                    			break;
                    		} else {
                    			buffer.append(curByte);                    			
                    		}
                    	}
                    } catch (IOException e) {
                    	e.printStackTrace();
                    	// Rethrown after the finally closes the stream, so the outer catch marks
                    	// the request as failed.
                    	throw e;
                    } finally { 
                    	try { 
                    		is.close(); 
                    	} catch (IOException ignore){} 
                    }
                    
                    response.setSucceeded(true);
                    // Decodes the bytes with the platform default charset.
                    String responseString = new String(buffer.toByteArray());

                    response.setData(responseString);
					break;
					
				default:
					Trace.d(TAG, "The message response code is " + connection.getResponseCode());
					break;
			}

			if (connection != null) {
				connection.disconnect();
			}
		} catch (Exception ex) {
			// Failures are only logged; the caller sees didSucceed() return false.
			Trace.v(null, "Exception in Foursquare get(): " + ex.toString());
			
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return response;
	}

}
