package com.sylefen.embeddedagent;

import java.util.Map;

import org.apache.http.HttpResponse;

class AgentEventConnection extends AgentConnection {

	private static HttpResponse doRequest(Map<Integer, String> config, String endpoint, AgentEvent event) {
		// Config key 8 gives the real-time data base and key 6 the agent id, e.g. base + "event/" + id.
		String url = config.get(8) + endpoint + config.get(6);
		return makeConnection(buildPostRequest(url, JSONToEntity(event)));
	}

	public static HttpResponse makeEventRequest(Map<Integer, String> config, AgentEvent event) {
		return doRequest(config, "event/", event);
	}

	public static HttpResponse makeTimedEventRequest(Map<Integer, String> config, AgentEvent event) {
		return doRequest(config, "timed_event/", event);
	}
}
