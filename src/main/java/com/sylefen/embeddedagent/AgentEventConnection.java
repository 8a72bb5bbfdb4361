package com.sylefen.embeddedagent;

import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Posts events as JSON to the real-time data endpoint. Plain and timed events go to separate paths
 * under it.
 */
class AgentEventConnection extends AgentConnection {

	private static HttpResponse doRequest(Map<Integer, String> config, String endpoint, AgentEvent event) {
		// The real-time data endpoint is the base and the agent id the suffix, e.g. base + "event/" + id.
		String url = config.get(AgentConfigHelper.REALTIME_DATA_ENDPOINT) + endpoint + config.get(AgentConfigHelper.AGENT_ID);
		// The event itself is the request body.
		return makeConnection(buildPostRequest(url, JSONToEntity(event)));
	}

	public static HttpResponse makeEventRequest(Map<Integer, String> config, AgentEvent event) {
		return doRequest(config, "event/", event);
	}

	public static HttpResponse makeTimedEventRequest(Map<Integer, String> config, AgentEvent event) {
		return doRequest(config, "timed_event/", event);
	}
}
