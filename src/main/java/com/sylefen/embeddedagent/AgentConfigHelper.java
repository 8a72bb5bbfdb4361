/*
 * Defines the integer keys and string defaults for the agent's configuration map, and offers
 * helpers that read that map through AgentConfigIOHelper on every call. The boolean checks accept
 * "1", "true" or "yes" in any letter case. Other helpers start AgentConfigService to request an
 * update, read one item from a stored configuration group, and parse the server time offset with a
 * fallback of zero.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AgentConfigHelper {

	/**
	 * Keys into the Integer-to-String config map. They are persisted as their decimal strings, so
	 * renumbering a key makes previously stored values appear under a different key.
	 */
	public static final int LAST_CONFIG_UPDATE = 0;
	public static final int APPLICATION_ID = 1;
	public static final int CONFIG_UPDATE_FREQUENCY = 2;
	public static final int DELAY_DATA_UPLOAD_INTERVAL = 3;
	public static final int SEND_ACTUAL_DEVICE_ID = 4;
	public static final int AGENT_ENABLED = 5;
	public static final int AGENT_ID = 6;
	public static final int AGENT_LOG_LEVEL = 7;
	public static final int REALTIME_DATA_ENDPOINT = 8;
	public static final int SESSION_DATA_ENDPOINT = 9;
	public static final int DEVICE_ENABLED = 10;
	public static final int SERVER_TIME_EPOCH = 11;
	public static final int SERVER_TIME_EPOCH_OFFSET = 12;
	public static final int API_URL = 13;
	public static final int ACTIVE_VERSION = 14;
	public static final int ACTIVE_VERSION_URL = 15;
	public static final int ENFORCE_ACTIVE_VERSION = 16;
	public static final int APP_ENVIRONMENT = 17;
	/**
	 * These are values expected under the APP_ENVIRONMENT key, not keys themselves.
	 */
	public static final String APP_ENVIRONMENT_PRODUCTION = "Production";
	public static final String APP_ENVIRONMENT_TEST = "Test";
	public static final int APP_VERSION = 18;
	public static final int NOTIFY_USER_UPGRADE_LIMIT = 19;
	public static final int NOTIFY_USER_UPGRADE_COUNT = 20;
	public static final int NOTIFY_USER_UPGRADE_COUNT_TIME = 21;
	public static final int NOTIFY_USER_UPGRADE_MESSAGE = 22;
	public static final int PREVIOUS_APP_IDS = 23;
	public static final int DEVICE_DISABLED_MESSAGE = 24;
	
	/**
	 * Base URL to which request paths are appended directly, so it keeps its trailing slash; it is
	 * not final and can be reassigned.
	 */
	public static String EmbeddedAgent_API_URL = "https://api.agent.example/";
	/**
	 * Action that AgentConfigIOHelper broadcasts after each configuration write.
	 */
	public static String BROADCAST_ACTION = "com.sylefen.embeddedagent.CONFIG_UPDATED";
	/**
	 * Defaults are strings because every value in the config map is stored as a string.
	 */
	public static final String DEFAULT_CONFIG_UPDATE_FREQUENCY = ".1";
	public static final String DEFAULT_AGENT_LOG_LEVEL = "error";
	public static final String DEFAULT_DELAY_DATA_UPLOAD_INTERVAL = "10";
	public static final String DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER = "false";
	
	public static final String APPS_AGENTS_KEY = "apps_agents";

	/**
	 * Reloads stored config on each call; a missing key or any other value, such as "0", gives
	 * false.
	 */
	public static boolean agentIsEnabled(Context context) {
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		return (config != null && config.get(AGENT_ENABLED) != null
				&& (config.get(AGENT_ENABLED).equalsIgnoreCase("1") 
						|| config.get(AGENT_ENABLED).equalsIgnoreCase("true")
						|| config.get(AGENT_ENABLED).equalsIgnoreCase("yes")
				));
	}

	/**
	 * startService returns at once, so the update check runs in the service, not during this call.
	 */
	public static void checkForConfigUpdates(Context context) {
		Intent configServiceIntent = new Intent(context, AgentConfigService.class); 
		configServiceIntent.putExtra("update", true);
	    context.startService(configServiceIntent);
	}

	public static boolean enforceActiveVersion(Context context) {
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(context);
		return (config != null && config.get(ENFORCE_ACTIVE_VERSION) != null
				&& (config.get(ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("1") 
						|| config.get(ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("true")
						|| config.get(ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("yes")
				));
	}
	
	/**
	 * Uses the agent's stored context rather than a parameter. It returns null when the group is
	 * not stored, or when the item is absent or is not a JSON object.
	 */
	public static JSONObject getConfigGroupItem(String groupName, String itemName) {
		JSONObject j = null;
		JSONObject config = AgentConfigIOHelper.loadConfigGroup(EmbeddedAgent.getContext(), groupName);
		if (config != null) {
			try {
				j = config.getJSONObject(itemName);
			} catch (JSONException e) {}
		}
		return j;
	}

	/**
	 * Long.valueOf(null) also throws NumberFormatException, so an absent offset gives 0 just like
	 * a non-numeric one; "1500" gives 1500.
	 */
	public static Long getSafeEpochOffset(Map<Integer, String> config) {
		Long epochOffset;
		try {
			epochOffset = Long.valueOf(config.get(SERVER_TIME_EPOCH_OFFSET));
		}
		catch(NumberFormatException e) {
			epochOffset = (long)0;
		}
		return epochOffset;
	}

}
