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
		HttpResponse out;
		HttpEntity entity = buildEntity(logs);
		HttpPost post = buildPostRequest(url, entity);
		out = makeConnection(post);
		return out == null ? null : out;
	}
	
	private static String getURL(Map<Integer, String> config, String endpoint) {
        // Config key 9 gives the base and key 6 the suffix, e.g. base + "log/" + suffix.
        return config.get(9) + endpoint + config.get(6);
    }
	
	public static HttpResponse makeLogRequest(Map<Integer, String> config, JSONArray logs) {
		HttpResponse out;
		String endpoint = "log/";
		String url = getURL(config, endpoint);
		out = doRequest(logs, url);
		return out;
	}
}
