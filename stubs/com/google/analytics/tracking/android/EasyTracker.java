/*
 * Stand-in for the analytics service's tracker (Google Analytics v3 is not served): it sends nothing anywhere,
 * it keeps the hits it is given, in order, and logs each one.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker _instance;
	private final List<Map<String, String>> _hits = new ArrayList<Map<String, String>>();

	/**
	 * The context is ignored in this stub, unlike the library, which uses it to set the tracker
	 * up.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (_instance == null) {
			_instance = new EasyTracker();
		}
		return _instance;
	}

	public void activityStart(Activity activity) {
		send(activityHit("activityStart", activity));
	}

	public void activityStop(Activity activity) {
		send(activityHit("activityStop", activity));
	}

	public synchronized void send(Map<String, String> hit) {
		System.out.println("EasyTracker hit: " + hit);
		_hits.add(hit);
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(_hits);
	}

	private static Map<String, String> activityHit(String type, Activity activity) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("type", type);
		hit.put("activity", activity.getClass().getName());
		return hit;
	}
}
