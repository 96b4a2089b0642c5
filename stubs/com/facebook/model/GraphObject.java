// Stand-in for the Facebook SDK 3.x GraphObject (not available here).
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();
}
