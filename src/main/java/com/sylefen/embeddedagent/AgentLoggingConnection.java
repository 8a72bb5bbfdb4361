package com.sylefen.embeddedagent;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

class AgentLoggingConnection extends AgentConnection {

	/**
	 * Body is {"logs": [...]}; a null entity is returned if building fails.
	 */
	private static HttpEntity buildEntity(JSONArray logs) {
		JSONObject outer = new JSONObject();
		HttpEntity entity = null;
		try {
			outer.put("logs", logs);
			entity = new StringEntity(outer.toString(), "UTF-8");			
		} catch(Exception e) {
			// Silently swallow this exception, entity is null for safety
		}
		return entity;
	}
	
	private static HttpResponse doRequest(JSONArray logs, String url) {
		HttpEntity entity = buildEntity(logs);
		HttpPost post = buildPostRequest(url, entity);
		return makeConnection(post);
	}
	
	private static String getURL(Map<Integer, String> config, String endpoint) {
        // The session endpoint is the base and the agent id the suffix, e.g. base + "log/" + id.
        return config.get(AgentConfigHelper.SESSION_DATA_ENDPOINT) + endpoint + config.get(AgentConfigHelper.AGENT_ID);
    }
	
	public static HttpResponse makeLogRequest(Map<Integer, String> config, JSONArray logs) {
		String url = getURL(config, "log/");
		return doRequest(logs, url);
	}
}
