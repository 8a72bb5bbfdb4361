package com.sylefen.embeddedagent;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON representation of an event tracked by the agent.
 */
class AgentEvent extends JSONObject {
	
	/**
	 * Constructor
	 * 
	 * @param config Holds the configuration for the agent and is used here to include {@code TIME_OFFSET}
	 * @param eventName The name of the event
	 * @param tags The tags describing the event
	 * @param userInfo Extra user defined information
	 * @param coordinates The location the event occurred
	 * @throws JSONException is there was an issue
	 */
	public AgentEvent(Map<Integer, String> config, String eventName, List<String> tags, Map<String, String> userInfo, double[] coordinates) throws JSONException {
		// The userinfo is added after the base constructor has filled in the other fields.
		this(config, eventName, tags, coordinates);
		// Adding userInfo is dependent on the 
		// other method being called beforehand.
		if(userInfo != null){
			put("userinfo", new JSONObject(userInfo));
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param config Holds the configuration for the agent and is used here to include {@code TIME_OFFSET}
	 * @param eventName The name of the event
	 * @param tags The tags describing the event
	 * @param coordinates The location the event occurred
	 * @throws JSONException is there was an issue
	 */
	public AgentEvent(Map<Integer, String> config, String eventName, List<String> tags, double[] coordinates) throws JSONException {
		long currentTimestamp = System.currentTimeMillis();
		// Setting up timestamps.
		put("start_time", AgentEnvironmentHelper.longToDate(currentTimestamp));
		// The epoch time is shifted by the stored server offset so times agree with the server
		// clock.
		long timestampOffset = AgentConfigHelper.getSafeEpochOffset(config);
		// Seconds, not milliseconds, e.g. 1,700,000,000,123 ms with offset 5 gives 1,700,000,005.
		put("start_time_epoch", (currentTimestamp / 1000L) + timestampOffset);
		// Adding name to event
		put("name", eventName);
		// Creating pseudo-unique UUID for the event
		put("uuid", AgentSessionHelper.generateUUID());
		if(coordinates != null) {
			//adding the location
			put("location_lat", coordinates[0]);
			put("location_long", coordinates[1]);
		}
		// Add tags only if some were sent in
		if(tags != null) {
			put("tags", new JSONArray(tags));
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param json The JSON to copy the event from
	 */
	public AgentEvent(JSONObject json){
		Iterator<String> jsonIterator = json.keys();
		while (jsonIterator.hasNext()) {
			String key = jsonIterator.next();	
			try  {
				// Values are copied by reference, so nested objects and arrays are shared with the
				// source.
				put(key, json.get(key));
			} catch (JSONException e) {
				Log.w("EA", "Normal behavior: Exception caught trying init AgentEvent", e);
			}
		}
	}
	
	/**
	 * Add more tags to the event after it has already been created.
	 * 
	 * @param tags (List<String>) The list of tags to add
	 */
	public void addTags(List<String> tags) {
		// Tags are appended to the existing array instead of replacing it.
		JSONArray jsonTags = getTags(); 
		if (jsonTags == null) {
			jsonTags = new JSONArray();
		}
		// A null list throws NullPointerException here.
		for (String tag : tags) {
			jsonTags.put(tag);
		}
		try {
			put("tags", jsonTags);
		} catch (JSONException e) {
			Log.w("EA", "Normal behavior: Exception caught trying addTags AgentEvent", e);
		}
	}
	
	/**
	 * Returns the latitude where the event occurred
	 * 
	 * @return The latitude where the event occurred
	 */
	public double getLat() {
		// NaN tells callers that no location was recorded.
		double ret = Double.NaN;
		try {
			ret = getDouble("location_lat");
		} catch (JSONException e) {}
		return ret;
	}
	
	/**
	 * Returns the longitude where the event occurred
	 * 
	 * @return The longitude where the event occurred
	 */
	public double getLong() {
		double ret = Double.NaN;
		try {
			ret = getDouble("location_long");
		} catch (JSONException e) {}
		return ret;
	}
	
	/**
	 * Returns the name of the event
	 * 
	 * @return The name of the event, or null if not set
	 */
	public String getName() {
		String ret = null;
		try {
			ret = getString("name");
		} catch (JSONException e) {}
		return ret;
	}
	
	/**
	 * Returns the start time in milliseconds
	 * 
	 * @return The start time in milliseconds, or -1 if invalid state
	 */
	public long getStartTime() {
		long ret = -1;
		try {
			// The constructors never set "start_time_raw", so events built by them return -1
			// unless the key was copied in from JSON.
			ret = getLong("start_time_raw");
		} catch (JSONException e) {}
		return ret;
	}
	
	/**
	 * Returns the tags for the event
	 * 
	 * @return The JSONArray of tags, or null if not set
	 */
	public JSONArray getTags() {
		JSONArray ret = null;
		try {
			ret = getJSONArray("tags");
		} catch (JSONException e) {}
		return ret;
	}
	
	/**
	 * Returns the UUID of the event
	 * 
	 * @return The string representing the UUID
	 */
	public String getUuid() {
		String ret = null;
		try {
			ret = getString("uuid");
		} catch (JSONException e) {}
		return ret;
	}
}
