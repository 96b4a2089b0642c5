/*
 * Holds one venue's details read from Foursquare venue JSON by updateDetails, with plain getters
 * and setters for later changes. It derives several values: a comma-joined address, a LatLng,
 * miles kept in step with metres, and photo URLs sized for the screen density. The hasPrice and
 * hasRating flags tell a missing value apart from zero.
 */
package com.mivefen.juliet.external;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoursquareDetails {
	
	private String id;
	private String name;
	private String categoryID;
	private String categoriesName;
	/**
	 * Not read from JSON. setDistanceInMetres also updates distanceInMiles, but setDistanceInMiles
	 * alone leaves the metres untouched.
	 */
	private float distanceInMetres;
	private double distanceInMiles;
	private String address;
	private String city;
	private String state;
	private String country;
	private double latitude;
	private double longitude;
	private int price;
	/**
	 * True only when the JSON had a "price" object or a "rating" key, or after the matching
	 * setter; price and rating mean nothing without it.
	 */
	private boolean hasPrice = false;
	private double rating;
	private boolean hasRating = false;
	private String hoursStatus;
	private String url;
	private String canonicalUrl;
	private String phoneNumber;
	private String menuUrl;
	private int tipCount;
	/**
	 * Starts empty so getPhotoUrls is non-null before any update; replaced only when the JSON has
	 * a "photos" object.
	 */
	private ArrayList<String> photoUrls = new ArrayList<String>();
	
	/**
	 * id, canonicalUrl, name and url become null when missing. Each nested section (contact, menu,
	 * tips, location, hours, price, categories, photos) is written only when present, so on a
	 * reused object a missing section keeps its earlier values.
	 */
	public void updateDetails(Context context, JSONObject jsonObject) {
		id = jsonObject.optString("id", null);
		canonicalUrl = jsonObject.optString("canonicalUrl", null);
		name = jsonObject.optString("name", null);
		url = jsonObject.optString("url", null);
		if (jsonObject.has("rating")) {
			hasRating = true;
			// optDouble gives NaN when the value is not a number.
			rating = jsonObject.optDouble("rating");
		}
		JSONObject contactJSON = jsonObject.optJSONObject("contact");
		if (contactJSON != null) {
			phoneNumber = contactJSON.optString("formattedPhone", null);
		}
		JSONObject menuJSON = jsonObject.optJSONObject("menu");
		if (menuJSON != null) {
			menuUrl = menuJSON.optString("mobileUrl", null);
		}
		JSONObject tips = jsonObject.optJSONObject("tips");
		if (tips != null) {
			tipCount = tips.optInt("count");
		}
		JSONObject locationJSON = jsonObject.optJSONObject("location");
		if (locationJSON != null) {
			address = locationJSON.optString("address", null);
			city = locationJSON.optString("city", null);
			state = locationJSON.optString("state", null);
			country = locationJSON.optString("country", null);
			// Missing "lat" or "lng" give NaN. Without a location object both stay at their
			// earlier value, 0.0 on a new object.
			latitude = locationJSON.optDouble("lat");
			longitude = locationJSON.optDouble("lng");
		}
		JSONObject hoursJSON = jsonObject.optJSONObject("hours");
		if (hoursJSON != null) {
			// Without a fallback, optString gives "" when "status" is missing.
			hoursStatus = hoursJSON.optString("status");
		}
		JSONObject priceJSON = jsonObject.optJSONObject("price");
		if (priceJSON != null) {
			hasPrice = true;
			price = priceJSON.optInt("tier");
		}
		
		JSONArray categoriesJSON = jsonObject.optJSONArray("categories");
		// Only entries marked primary are taken; if several are, the last one wins, and if none
		// is, the category fields are unchanged.
		if (categoriesJSON != null) {
			for (int i = 0; i < categoriesJSON.length(); i++) {
				JSONObject categoryJSON = categoriesJSON.optJSONObject(i);
				boolean primary = categoryJSON.optBoolean("primary");
				if (primary) {
					categoriesName = categoryJSON.optString("name");
					categoryID = categoryJSON.optString("id");
				}
			}
		}
				
		JSONObject photosObject = jsonObject.optJSONObject("photos");
		if (photosObject != null) {
			photoUrls = new ArrayList<String>();
			JSONArray groupsArray = photosObject.optJSONArray("groups");
			
			// Only the first photo group is used.
			JSONObject indexObject = (groupsArray != null) ? groupsArray.optJSONObject(0) : null;
			if (indexObject != null) {
				JSONArray jsonArray = indexObject.optJSONArray("items");
				DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
				// The size is 200x100 density-independent pixels turned into pixels. At density
				// 2.0 it is 400x200, so each URL is prefix + "400x200" + suffix, and at most 6
				// photos are kept.
				int photoWidth = (int)(200 * displaymetrics.density);
				int photoHeight = (int)(100 * displaymetrics.density);
				for (int i=0; i<jsonArray.length() && i < 6; i++) {
					JSONObject photoObject = jsonArray.optJSONObject(i);
					String prefix = photoObject.optString("prefix");
					String suffix = photoObject.optString("suffix");
					if ((prefix != null) && (suffix != null)) {
						String url = prefix + photoWidth + "x" + photoHeight +suffix;
						photoUrls.add(url);
					}
					
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public String getCategoryID() {
		return categoryID;
	}
		
	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * Joins whichever of address, city and state are non-null with ", "; country is left out.
	 * Example: address null, city "Austin", state "TX" gives "Austin, TX"; all null gives "".
	 */
	public String getFullAddress() {
		String address = "";
		if (this.address != null) {
			address = this.address;
		}
		if (city != null) {
			// Checked against "" rather than null, so an empty street address does not leave a
			// leading ", ".
			if (!address.equals("")) {
				address = address + ", ";
			}
			address = address + city;
		}
		if (state != null) {
			if (!address.equals("")) {
				address = address + ", ";
			}
			address = address + state;
		}
		
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public LatLng getLatLng() {
		// A new object on each call; gives (0, 0) when no location was parsed into a new object.
		return new LatLng(latitude, longitude);
	}

	public String getCategoriesName() {
		return categoriesName;
	}

	public void setCategoriesName(String categoriesName) {
		this.categoriesName = categoriesName;
	}

	public float getDistanceInMetres() {
		return distanceInMetres;
	}
	
	/**
	 * Example: 1000 m times 0.00062137 gives 0.62137 miles.
	 */
	public void setDistanceInMetres(float distanceInMetres) {
		this.distanceInMetres = distanceInMetres;
		// Convert metres to miles
		setDistanceInMiles(distanceInMetres * 0.00062137);
	}
	
	public double getDistanceInMiles() {
		return distanceInMiles;
	}
	
	public void setDistanceInMiles(double distanceInMiles) {
		this.distanceInMiles = distanceInMiles;
	}	

	/**
	 * The price tier; meaningful only when hasPrice() is true.
	 */
	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setHasPrice(boolean hasPrice) {
		this.hasPrice = hasPrice;
	}

	public boolean hasPrice() {
		return hasPrice;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public void setHasRating(boolean hasRating) {
		this.hasRating = hasRating;
	}

	public boolean hasRating() {
		return hasRating;
	}
	
	public String getHoursStatus() {
		return hoursStatus;
	}

	public void setHoursStatus(String hoursStatus) {
		this.hoursStatus = hoursStatus;
	}
	
	public String getWebsiteURL() {
		return url;
	}

	public void setWebsiteURL(String websiteURL) {
		this.url = websiteURL;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String getMenuURL() {
		return menuUrl;
	}

	public void setMenuURL(String menuURL) {
		this.menuUrl = menuURL;
	}

	public String getCanonicalUrl() {
		return canonicalUrl;
	}

	public void setCanonicalUrl(String canonicalUrl) {
		this.canonicalUrl = canonicalUrl;
	}

	public int getTipCount() {
		return tipCount;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public ArrayList<String> getPhotoUrls() {
		// Returns the internal list itself, so the caller's changes affect this object.
		return photoUrls;
	}

}
