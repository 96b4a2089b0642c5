/*
 * Builds a tree of venue categories from JSON and searches it. updateCategory fills one node and
 * creates and fills a node for each element of "categories", repeating down the tree.
 * findSubCategoryByID walks the tree depth-first to find an id. searchCategories gathers, in
 * pre-order, every node whose name has a word starting with the search text.
 */
package com.mivefen.juliet.external;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoursquareCategory {

	private String id;
	private String name;
	private String pluralName;
	private String shortName;
	private String icon;
	/**
	 * Null when the JSON had no "categories" array; an empty list when the array was empty.
	 */
	private ArrayList<FoursquareCategory> subCategories;
	
	public void updateCategory(JSONObject jsonObject) {
		// optString returns "" for missing keys, so these fields are never null after an update.
		id = jsonObject.optString("id");
		name = jsonObject.optString("name");
		pluralName = jsonObject.optString("pluralName");
		shortName = jsonObject.optString("shortName");
		JSONObject iconObject = jsonObject.optJSONObject("icon");
		if (iconObject != null) {
			String prefix = iconObject.optString("prefix");
			String suffix = iconObject.optString("suffix");
			// The size "88" goes between the parts, for example prefix "a/" and suffix ".png" give
			// "a/88.png". Without an icon object the previous value is kept.
			icon = prefix + "88" + suffix;
		}
		JSONArray subCategoriesJSON = jsonObject.optJSONArray("categories");
		if (subCategoriesJSON != null) {
			subCategories = new ArrayList<FoursquareCategory>();
			for (int i = 0; i < subCategoriesJSON.length(); i++) {
				FoursquareCategory subCategory = new FoursquareCategory();
				JSONObject subCategoryJSON = subCategoriesJSON.optJSONObject(i);
				subCategory.updateCategory(subCategoryJSON);
				subCategories.add(subCategory);
			}
		}
		else {
			subCategories = null;
		}
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getPluralName() {
		return pluralName;
	}

	public String getShortName() {
		return shortName;
	}

	public String getIcon() {
		return icon;
	}

	public ArrayList<FoursquareCategory> getSubCategories() {
		return subCategories;
	}

	/**
	 * Searches descendants depth-first, each child before its own children, and returns the first
	 * case-insensitive match or null. This node's own id is never compared.
	 */
	public FoursquareCategory findSubCategoryByID(String id) {
		FoursquareCategory result = null;
		if (subCategories != null) {
			for (int i = 0; i < subCategories.size(); i++) {
				FoursquareCategory subCategory = subCategories.get(i);
				if (id.equalsIgnoreCase(subCategory.getID())) {
					result = subCategory;
					break;
				}
				else {
					FoursquareCategory temp = subCategory.findSubCategoryByID(id);
					if (temp != null) {
						result = temp;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Lowercases the search text with the default locale and splits the name on single spaces. A
	 * node is added at most once, and before its descendants. Example: "bar" matches "Wine Bar"
	 * through the word "bar" but not "Sidebar". An empty search matches every node, since every
	 * word starts with "".
	 */
	public ArrayList<FoursquareCategory> searchCategories(String search, String prefix) {
		ArrayList<FoursquareCategory> categoriesMatching = new ArrayList<FoursquareCategory>();
		
		search = search.toLowerCase(Locale.getDefault());
		String thisName = getName().toLowerCase(Locale.getDefault());
		String[] nameWords = thisName.split(" ");
		for (int i = 0; i < nameWords.length; i++) {
			if (nameWords[i].startsWith(search)) {
				categoriesMatching.add(this);
				break;
			}
		}
		
		if (subCategories != null) {
			for (int i = 0; i < subCategories.size(); i++) {
				FoursquareCategory subCategory = subCategories.get(i);
				ArrayList<FoursquareCategory> foundCategories = subCategory.searchCategories(search, prefix + "->" + getName());
				categoriesMatching.addAll(foundCategories);
			}
		}
		
		return categoriesMatching;
	}
}
