/*
 * Persists agent configuration through the inherited loadObject and writeObject under three names.
 * The flat map is stored as a JSON object with stringified integer keys, each group under
 * "EmbeddedAgentConfigGroup_" plus its name, and the group list as a JSON array. Loads fall back
 * to an empty map, null or an empty array instead of throwing. Each write broadcasts
 * BROADCAST_ACTION so listeners can reload.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AgentConfigIOHelper extends AgentIOHelper {

	/**
	 * Every path returns a map: an absent or unreadable store, or malformed JSON, gives an empty
	 * map, so callers see missing keys as null.
	 */
	public static HashMap<Integer, String> loadConfig(Context context) {
		String jsonString;
		try {
			jsonString = (String)loadObject(context, "EmbeddedAgentConfig");
		}
		catch (Exception e) {
			jsonString = null;
		}
		
		HashMap<Integer, String> configHashMap;
		if (jsonString != null) {
			try {
				final JSONObject json = new JSONObject(jsonString);
				configHashMap = new HashMap<Integer, String>();
				for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
		            // Reverses writeConfig's key encoding, for example "13" back to API_URL.
		            Integer key = Integer.valueOf(iterator.next());
		            configHashMap.put(key, (String) json.get(key.toString()));
		        }
			} catch (JSONException e) {
				System.err.println("Error converting JSON to map, returning empty map");
				configHashMap = new HashMap<Integer, String>();
			}
		}
		else {
			configHashMap = new HashMap<Integer, String>();
		}
		return configHashMap;
	}
	
	public static JSONObject loadConfigGroup(Context context, String groupName) {
		JSONObject j;
		try {
			// The group name forms part of the storage name, so writes and loads must use the same
			// name; any failure, including nothing stored, yields null.
			String jsonString = (String)loadObject(context, "EmbeddedAgentConfigGroup_" + groupName);
			j = new JSONObject(jsonString);
		}
		catch (Exception e) {
			j = null;
		}
		return j;
	}
	
	public static JSONArray loadConfigGroups(Context context) {
		JSONArray j;
		try {
			String jsonString = (String)loadObject(context, "EmbeddedAgentConfigGroups");
			j = new JSONArray(jsonString);
		}
		catch (Exception e) {
			// Failure gives an empty array rather than null, so callers can iterate without a
			// check.
			j = new JSONArray();
		}
		return j;
	}

	/**
	 * On JSONException nothing is written and no broadcast is sent.
	 */
	public static void writeConfig(Context context, Map<Integer, String> configHashMap) {
		final JSONObject json = new JSONObject();
		final Iterator<Integer> iterator = configHashMap.keySet().iterator();
		try {
			while (iterator.hasNext()) {
				Integer key = iterator.next();
				json.put(key.toString(), configHashMap.get(key));
			}
			// The broadcast follows the write, so it announces only data already passed to
			// writeObject.
			writeObject(context, "EmbeddedAgentConfig", json.toString());
			
			// notify listeners that the configuration changed
			Intent intent = new Intent();
			intent.setAction(AgentConfigHelper.BROADCAST_ACTION);
			context.sendBroadcast(intent);
		} catch (JSONException e) {
			System.err.println("Error converting map to JSON, not writing file");
		}
	}
	
	/**
	 * Replaces the whole stored group. It sends the same broadcast action as the main config, so
	 * receivers cannot tell which store changed.
	 */
	public static void writeConfigGroup(Context context, JSONObject json, String groupName) {
		writeObject(context, "EmbeddedAgentConfigGroup_" + groupName, json.toString());
		
		// notify listeners that the configuration changed
		Intent intent = new Intent();
		intent.setAction(AgentConfigHelper.BROADCAST_ACTION);
		context.sendBroadcast(intent);
	}
	
	public static void writeConfigGroups(Context context, JSONArray json) {
		writeObject(context, "EmbeddedAgentConfigGroups", json.toString());
		
		// notify listeners that the configuration changed
		Intent intent = new Intent();
		intent.setAction(AgentConfigHelper.BROADCAST_ACTION);
		context.sendBroadcast(intent);
	}
}
