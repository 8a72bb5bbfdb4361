/*
 * Talks to the agent API over HTTP using request and response helpers inherited from
 * AgentConnection. It registers the device with a POST to API_URL + "agent" and refreshes the
 * registration with a PUT to "agent/<AGENT_ID>"; both send the same device and app description. It
 * fetches a configuration group with a GET to "app/<AGENT_ID>/configuration/<groupID>". Each call
 * returns the parsed JSON body, or null when the connection yields no response.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

class AgentConfigConnection extends AgentConnection {

	/**
	 * Builds the body shared by the initial and update requests; any exception while filling it
	 * makes the whole result null rather than a partial object.
	 */
	private static JSONObject buildData(Context context, HashMap<Integer, String> config) {
		JSONObject j;
		try {
			j = new JSONObject();
			j.put("device_unique_identifier", AgentEnvironmentHelper.getDeviceID(context, config));
			
			j.put("device_identifier", AgentEnvironmentHelper.getDeviceID(context, config));
			j.put("device_model", android.os.Build.MODEL);
			j.put("device_manufacture", android.os.Build.MANUFACTURER);
			j.put("device_platform", "Android");
			// Sends the numeric API level as a string, for example "30", not the release name.
			j.put("device_os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
			j.put("device_capacity", AgentEnvironmentHelper.getDeviceCapacity());
			j.put("app_version", AgentEnvironmentHelper.getAppVersion(context));
			// A key missing from config gives a null value here, and JSONObject.put with null
			// drops the key, so the field is simply absent from the body.
			j.put("app_id", config.get(AgentConfigHelper.APPLICATION_ID));
			j.put("agent_version", EmbeddedAgent.EMBEDDED_AGENT_VERSION);
			j.put("app_environment", config.get(AgentConfigHelper.APP_ENVIRONMENT));
		}
		catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying buildData, returning null", e);
			j = null;
		}
		return j; 
	}
	
	public static JSONObject makeConfigGroupRequest(HashMap<Integer, String> config, String groupID) {
		JSONObject j;
		
		String URL = config.get(AgentConfigHelper.API_URL) + "app"
			+ "/" + config.get(AgentConfigHelper.AGENT_ID) + "/configuration/" + groupID;
		Log.d("EA", URL);
		HttpResponse response = makeConnection(new HttpGet(URL));
		if (response != null) {
			j = responseToJSON(response);
		}
		else {
			j = null;
		}
		return j;
	}
	
	public static JSONObject makeInitialRequest(Context context, HashMap<Integer, String> config) {
		JSONObject j;
		// Unlike makeUpdateRequest, the registration URL does not include AGENT_ID.
		HttpResponse response = makeConnection(buildPostRequest(
				config.get(AgentConfigHelper.API_URL) + "agent", JSONToEntity(buildData(context, config))
		));
		if (response != null) {
			j = responseToJSON(response);
		}
		else {
			j = null;
		}
		return j;
	}

	public static JSONObject makeUpdateRequest(Context context, HashMap<Integer, String> config) {
		JSONObject j;
		// Targets this agent's own resource, so AGENT_ID must already be stored; a missing one
		// puts the text "null" in the path.
		String URL = config.get(AgentConfigHelper.API_URL) + "agent" + "/" + config.get(AgentConfigHelper.AGENT_ID);
		Log.d("EA", "updating configuration with URL: " + URL);
		HttpResponse response = makeConnection(buildPutRequest(URL, JSONToEntity(buildData(context, config))));
		if (response != null) {
			j = responseToJSON(response);
		}
		else {
			j = null;
		}
		return j;
	}

}
