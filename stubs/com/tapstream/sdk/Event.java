// Stand-in for the Tapstream SDK's Event (not available here): no-op, as events are not sent.
package com.tapstream.sdk;

public class Event {
	public Event(String name, boolean oneTimeOnly) {
	}

	public void addPair(String key, Object value) {
	}
}
