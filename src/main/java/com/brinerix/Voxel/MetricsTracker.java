/*
 * Sends analytics events to Flurry. An instance collects string properties under one event name
 * and sends them with Record, while the static methods log a bare event or an error.
 */
package com.brinerix.Voxel;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class MetricsTracker {
	
	private String name;
	private Map<String, String> bundle;
	
	public MetricsTracker(String name) {
		this.name = name;
		bundle = new HashMap<String, String>();
	}
	
	public void AddProperty(String propertyName, String value) {
		// Adding the same property name twice keeps only the last value.
		bundle.put(propertyName, value);
	}
	
	public void Record() {
		FlurryAgent.logEvent(name, bundle);
	}
	
	public final static void LogMetric(String event) {
		FlurryAgent.logEvent(event);
	}
	
	public final static void LogError(String error, String description)
	{
		// Every error is tagged with the fixed source label "C Engine".
		FlurryAgent.onError(error, description, "C Engine");
	}
}
