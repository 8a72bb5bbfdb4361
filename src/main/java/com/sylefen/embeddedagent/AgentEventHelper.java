/*
 * Gives callers a static front end for event tracking. One-off events and the end of timed events
 * are handed to AgentEventService as intents. The start of a timed event is written straight into
 * the active timed events store. startTimedEvent returns the uuid that a later endTimedEvent call
 * must pass back.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AgentEventHelper {
	/**
	 * Broadcast action sent by AgentEventsIOHelper each time the active timed events store is
	 * rewritten.
	 */
	public static final String ACTIVE_TIMED_EVENT_ACTION = "com.sylefen.embeddedagent.ACTIVE_TIMED_EVENTS_UPDATED";

	/**
	 * Broadcast action sent each time the finished events store, which holds events whose send
	 * failed, is rewritten.
	 */
	public static final String FINISHED_EVENT_ACTION = "com.sylefen.embeddedagent.FINISHED_TIMED_EVENTS_UPDATED";

	public static void endTimedEvent(Context c, String uuid, List<String> tags) {
		if (AgentConfigHelper.agentIsEnabled(c)) {
			Intent eventServiceIntent = new Intent(c, AgentEventService.class);
			// The type "end" is not matched by name in AgentEventService.onHandleIntent; the
			// service routes this intent by its non-null finish_timed extra instead.
			eventServiceIntent.putExtra("type", "end");
			eventServiceIntent.putExtra("finish_timed", uuid);
			if (tags != null) {
				// The list is copied into an ArrayList so it can be put as a Serializable extra,
				// which the service reads back with getStringArrayListExtra.
				eventServiceIntent.putExtra("tags", new ArrayList<String>(tags));
			}
			c.startService(eventServiceIntent);
		}
	}

	public static void onResumeEventCheck(Context c) {
		if (AgentConfigHelper.agentIsEnabled(c)) {
			Intent eventServiceIntent = new Intent(c, AgentEventService.class);
			// Asks the service to resend stored finished events whose earlier send failed.
			eventServiceIntent.putExtra("type", "resume");
			c.startService(eventServiceIntent);
		}
	}

	public static void sendEvent(Context c, String name, List<String> tags, Map<String, String> userInfo) {
		Intent eventServiceIntent = new Intent(c, AgentEventService.class);
		eventServiceIntent.putExtra("type", "send_event");
		eventServiceIntent.putExtra("name", name);
		if (tags != null) {
			eventServiceIntent.putExtra("tags", new ArrayList<String>(tags));
		}
		if (userInfo != null) {
			eventServiceIntent.putExtra("userinfo", new HashMap<String, String>(userInfo));
		}
		c.startService(eventServiceIntent);
	}

	public static String startTimedEvent(Context c, String name, List<String> tags) {
		if (AgentConfigHelper.agentIsEnabled(c)) {
			try {
				AgentTimedEvent newEvent = new AgentTimedEvent(AgentConfigIOHelper.loadConfig(c), name, tags, AgentEnvironmentHelper.getGPS(c));
				JSONObject activeTimedEvents = AgentEventsIOHelper.loadActiveTimedEvents(c);
				// The event is keyed by uuid so that finishTimedEvent can find and remove it, and
				// the whole object is rewritten to storage.
				activeTimedEvents.put(newEvent.getUuid(), newEvent);
				AgentEventsIOHelper.writeActiveTimedEvents(c, activeTimedEvents);
				return newEvent.getUuid();
			} catch (JSONException err) {
				// The event is not started; null is returned
			}
		}
		// Null means the agent is disabled or the JSON put failed. If null is passed to
		// endTimedEvent, the intent has type "end" and no finish_timed extra, so the service
		// reports an invalid type.
		return null;
	}
}
