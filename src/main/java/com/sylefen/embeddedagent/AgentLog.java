/*
 * Builds one log entry as a JSON object, with every field set once in the constructor. The entry
 * holds the current time twice, as a UTC date string and as offset epoch seconds, along with the
 * level, message, session id and app version. Tags and a stack trace are added only when given.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON representation of one log entry kept for the server.
 */
class AgentLog extends JSONObject {

	public AgentLog(Context context, Map<Integer, String> config, String sessionID, String level, String message, List<String> tags, Throwable stacktrace) throws JSONException {
		long currentTimestamp = System.currentTimeMillis();
		put("created_at", AgentEnvironmentHelper.longToDate(currentTimestamp));
		// The value is in seconds, not milliseconds, plus the configured offset: 1700000000500 ms
		// with an offset of 3 gives 1700000003.
		put("created_at_epoch", (currentTimestamp / 1000L) + AgentConfigHelper.getSafeEpochOffset(config));
		put("level", level);
		put("message", message);
		put("session_uuid", sessionID);
		put("app_version", AgentEnvironmentHelper.getAppVersion(context));
		// A null or empty list leaves out the "tags" key rather than writing an empty array.
		if (tags != null && tags.size() > 0) {
			put("tags", new JSONArray(tags));
		}
		if (stacktrace != null) {
			put("stack_trace", Log.getStackTraceString(stacktrace));
		}
	}
}
