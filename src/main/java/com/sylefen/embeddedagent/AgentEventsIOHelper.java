/*
 * Persists two JSON objects of events keyed by uuid: active timed events, and finished events
 * awaiting resend. Each is stored as a single string written through AgentIOHelper.writeObject.
 * Loads never return null, because a missing, empty or unparsable file yields an empty object.
 * Each write is followed by a broadcast naming which store changed.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class AgentEventsIOHelper extends AgentIOHelper {
	private static final String EMBEDDED_AGENT_ACTIVE_TIMED_EVENTS_FILE = "EmbeddedAgentActiveTimedEvents";

	private static final String EMBEDDED_AGENT_FINISHED_TIMED_EVENTS_FILE = "EmbeddedAgentFinishedTimedEvents";

	public static JSONObject loadActiveTimedEvents(Context context) {
		return loadEvents(context, EMBEDDED_AGENT_ACTIVE_TIMED_EVENTS_FILE);
	}

	private static JSONObject loadEvents(Context context, String fileName) {
		JSONObject toReturn;
		try {
			String jsonEvents = (String) loadObject(context, fileName);
			// loadObject returns null for a missing or empty file, which becomes an empty object
			// rather than an error.
			toReturn = (jsonEvents == null) ? new JSONObject() : new JSONObject(jsonEvents);
		} catch (JSONException e) {
			Log.w("EA", "Normal behavior: Exception caught trying loadEvents", e);
			toReturn = new JSONObject();
		}
		return toReturn;
	}

	public static JSONObject loadFinishedEvents(Context context) {
		return loadEvents(context, EMBEDDED_AGENT_FINISHED_TIMED_EVENTS_FILE);
	}

	public static void writeActiveTimedEvents(Context context, JSONObject events) {
		writeEvents(context, events, AgentEventHelper.ACTIVE_TIMED_EVENT_ACTION, EMBEDDED_AGENT_ACTIVE_TIMED_EVENTS_FILE);
	}

	private static void writeEvents(Context context, JSONObject events, String intentAction, String fileName) {
		// The whole store is replaced on every write, so callers must load it, change it and write
		// it back.
		writeObject(context, fileName, events.toString());
		Intent intent = new Intent();
		intent.setAction(intentAction);
		context.sendBroadcast(intent);
	}

	public static void writeFinishedEvents(Context context, JSONObject events) {
		writeEvents(context, events, AgentEventHelper.FINISHED_EVENT_ACTION, EMBEDDED_AGENT_FINISHED_TIMED_EVENTS_FILE);
	}

}
