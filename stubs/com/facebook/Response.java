// Stand-in for the Facebook SDK 3.x Response (not available here): carries the local error, and no graph object.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final Exception error;

	Response(Exception error) {
		this.error = error;
	}

	public Exception getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return null;
	}

	@Override
	public String toString() {
		return "Response{error: " + error + "}";
	}
}
