/*
 * Handles event intents and picks a branch by the type extra. "resume" resends stored finished
 * events, "send_event" builds and sends a new event, and an intent carrying finish_timed completes
 * an active timed event and sends it. Each send goes through sendEvent, which stores the event in
 * the finished events store, keyed by uuid, when the response is missing or not 200.
 * onResumeEventCheck drains that store. Config is loaded once per intent and passed to every step.
 */
package com.sylefen.embeddedagent;

import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentEventService extends AgentService {
	/**
	 * Returns null if any step throws, including the unchecked cast of the userinfo extra; the
	 * constructor without userinfo is used when that extra is absent.
	 */
	private AgentEvent buildEvent(Map<Integer, String> config, Intent intent) {
		try {
			Serializable infoSerializable = intent.getSerializableExtra("userinfo");
			if (infoSerializable != null) {
				return new AgentEvent(config, intent.getStringExtra("name"), intent.getStringArrayListExtra("tags"), (Map<String, String>) infoSerializable, AgentEnvironmentHelper.getGPS(this));
			} else {
				return new AgentEvent(config, intent.getStringExtra("name"), intent.getStringArrayListExtra("tags"), AgentEnvironmentHelper.getGPS(this));
			}
		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying buildEvent", e);
		}
		return null;
	}

	private HttpResponse executeRequest(Map<Integer, String> config, AgentEvent event) {
		// A duration field marks a finished timed event, which goes to the timed event request,
		// while plain events go to the ordinary one; the same check applies to events reloaded
		// from storage.
		if (event.has("duration")) {
			return AgentEventConnection.makeTimedEventRequest(config, event);
		} else {
			return AgentEventConnection.makeEventRequest(config, event);
		}
	}

	private void finishTimedEvent(Intent intent, Map<Integer, String> config) {
		ArrayList<String> tags = intent.getStringArrayListExtra("tags");
		JSONObject activeTimedEvents = AgentEventsIOHelper.loadActiveTimedEvents(this);
		AgentTimedEvent toFinish = null;

		try {
			// A missing uuid key makes getJSONObject throw, which leaves toFinish null.
			toFinish = new AgentTimedEvent(activeTimedEvents.getJSONObject(intent.getStringExtra("finish_timed")));
		} catch (JSONException e) {
			// Missing event; reported below
		}

		if (toFinish != null) {
			if(tags != null) {
				toFinish.addTags(tags);
			}
			toFinish.finish();
			// The event leaves the active store before it is sent; if the send fails, sendEvent
			// moves it into the finished store, so it is kept either way.
			activeTimedEvents.remove(toFinish.getUuid());
			AgentEventsIOHelper.writeActiveTimedEvents(this, activeTimedEvents);
			sendEvent(toFinish, config);
		} else {
			Log.w("EA", "Event " + intent.getStringExtra("finish_timed") + " does not exist");
		}
	}

	private void onResumeEventCheck(Map<Integer, String> config) {
		JSONObject finishedEvents = AgentEventsIOHelper.loadFinishedEvents(this);
		if (finishedEvents != null) {
			// The key names are captured up front, so removing sent entries inside the loop does
			// not disturb the iteration.
			JSONArray names = finishedEvents.names();

			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					try {
						String name = names.getString(i);
						AgentEvent finishedEvent = new AgentEvent(finishedEvents.getJSONObject(name));
						HttpResponse response = executeRequest(config, finishedEvent);
						if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
							finishedEvents.remove(name);
						} else {
							if(response != null) {
								Log.e("EA",response.toString());
							}
							// Stops at the first failed send and leaves that event and all later
							// ones stored for the next resume. For example, with keys a, b and c
							// where b fails, a is removed and b and c remain.
							i = names.length()+1;
						}
					} catch (JSONException e) {
						// A malformed entry is logged and skipped without stopping the loop, and
						// it stays in the store.
						Log.w("EA", "Normal behavior: Exception caught trying onResumeEventCheck", e);
					}
				}
				// Written even when nothing was sent, which also fires the finished events
				// broadcast.
				AgentEventsIOHelper.writeFinishedEvents(this, finishedEvents);
			}
		}
	}

	// On failure the event is stored with the finished events to be resent later
	private void sendEvent(AgentEvent event, Map<Integer, String> config) {
		HttpResponse response = executeRequest(config, event);
		if (response == null || response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
			if(response != null){
				Log.e("EA",response.toString());
			}
			JSONObject finishedEvents = AgentEventsIOHelper.loadFinishedEvents(this);
			try {
				// An existing entry with the same uuid is replaced, so a resent event is not
				// stored twice.
				finishedEvents.put(event.getUuid(), event);
				AgentEventsIOHelper.writeFinishedEvents(this, finishedEvents);
			} catch (JSONException e) {
				Log.w("EA", "Normal behavior: Exception caught trying sendEvent", e);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);

		if (intent.getStringExtra("type").equals("resume")) {
			onResumeEventCheck(config);
		} else if (intent.getStringExtra("type").equals("send_event")) {
			sendEvent(buildEvent(config, intent), config);
		} else if (intent.getStringExtra("finish_timed") != null) {
			finishTimedEvent(intent, config);
		} else {
			System.out.println("Event Service not provided valid type");
		}
	}
}
