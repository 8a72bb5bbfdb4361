/*
 * Stores two JSON log arrays and an unhandled-exception flag as serialized objects in private
 * files. Loads fall back to an empty array on any failure, so callers never get null. Writing the
 * main logs broadcasts a logging-updated action, but writing the private logs does not.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

class AgentLogIOHelper extends AgentIOHelper {

	private static final String EMBEDDED_AGENT_LOGS = "EmbeddedAgentLogs";
	private static final String EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED = "EmbeddedAgentHasCaughtUnhandled";
	private static final String EMBEDDED_AGENT_PRIVATE_LOGS = "EmbeddedAgentPrivateLogs";
	
	private static void doIntent(Context context) {
		context.sendBroadcast(getIntent());	
	}
	
	private static Intent getIntent() {
		Intent intent = new Intent();
		intent.setAction("com.sylefen.embeddedagent.LOGGING_UPDATED");
		return intent;
	}

	public static boolean hasCaughtUnhandled(Context context) {
		boolean out = false;
		try {
			// The flag counts as set when the file holds any string, and its content is not
			// checked.
			out = (String) loadObject(context, EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED) != null;
		} catch(Exception e) {
			out = false;
		}
		return out;
	}
	
	private static JSONArray load(Context context, String logKey) {
		JSONArray out = null;
		try {
			String logs = (String) loadObject(context, logKey);
			// Anything that fails to load, cast or parse falls to the catch and yields an empty
			// array.
			out = new JSONArray(logs);
		} catch(Exception e) {
			out = new JSONArray();
		}
		return out;
	}
	
	public static JSONArray loadLogs(Context context) {
		return load(context, EMBEDDED_AGENT_LOGS);
	}
	
	public static JSONArray loadPrivateLogs(Context context) {
		return load(context, EMBEDDED_AGENT_PRIVATE_LOGS);
	}
	
	public static void setHasCaughtUnhandled(Context context, boolean has) {
		if(has) {
			writeObject(context, EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED, "yes");
		} else {
			// Clearing deletes the file, so hasCaughtUnhandled then finds no stored object.
			context.deleteFile(EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED);
		}
	}
	
	private static void write(Context context, JSONArray logs, String filename) {
		writeObject(context, filename, logs.toString());
	}
	
	public static void writeLogs(Context context, JSONArray logs) {
		write(context, logs, EMBEDDED_AGENT_LOGS);
		doIntent(context);
	}
	
	public static void writePrivateLogs(Context context, JSONArray logs) {
		// No broadcast follows, unlike writeLogs.
		write(context, logs, EMBEDDED_AGENT_PRIVATE_LOGS);
	}
}
