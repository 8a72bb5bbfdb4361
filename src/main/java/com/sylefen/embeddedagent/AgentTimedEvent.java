package com.sylefen.embeddedagent;

import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event that keeps its start ("start_time_raw", in milliseconds) so that finish() can add
 * its duration in seconds.
 */
class AgentTimedEvent extends AgentEvent {

	public AgentTimedEvent(Map<Integer, String> config, String eventName, List<String> tags, double[] coordinates) throws JSONException {
		super(config, eventName, tags, coordinates);
		// Wall-clock milliseconds, which finish() subtracts from.
		put("start_time_raw", System.currentTimeMillis());
	}

	/**
	 * Rebuilds a stored event; its start comes from the JSON, not from now.
	 */
	public AgentTimedEvent(JSONObject json) {
		super(json);
	}

	public void finish() {
		try {
			// Fractional seconds: 1500 ms gives 1.5. A second call overwrites the earlier
			// duration.
			put("duration", (System.currentTimeMillis() - getStartTime()) / 1000.0);
		} catch (JSONException e) {
			Log.w("EA", "Normal behavior: Exception caught trying finish AgentTimedEvent", e);
		}
	}
}
