/*
 * Stand-in for the analytics service's hit builder (Google Analytics v3 is not served): it gives an event's
 * fields as a map for the EasyTracker stand-in.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> _fields = new LinkedHashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		// The keys here are plain names, whereas the library's builder uses field parameters such
		// as &ec.
		builder._fields.put("type", "event");
		builder._fields.put("category", category);
		builder._fields.put("action", action);
		builder._fields.put("label", label);
		builder._fields.put("value", String.valueOf(value));
		return builder;
	}

	public Map<String, String> build() {
		return _fields;
	}
}
