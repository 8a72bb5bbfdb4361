package com.sylefen.embeddedagent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sylefen.sdk.adapter.AgentIOHelperAdapter;
import com.sylefen.sdk.json.ConfigurationGroup;
import com.sylefen.sdk.json.ConfigurationHelper;
import com.sylefen.sdk.json.ConfigurationItem;
import com.sylefen.sdk.util.ActiveBuild;
import com.sylefen.sdk.util.UpgradeDialogActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that sets up, loads and updates the configuration of the agent.
 */
public class AgentConfigService extends AgentService {

	/**
	 * Given a JSON response from a config group request, 
	 * this method builds a {@link ConfigurationItem} from it
	 * and returns the local configuration it converts to.
	 * 
	 * @param jsonResponse The JSON response containing the entire config
	 * @return JSONObject containing the entire config
	 * @throws JSONException If JSON is invalid
	 */
	private JSONObject buildConfigurationItems(JSONObject jsonResponse) throws JSONException {
		// writing the configuration
		ConfigurationItem ci = new ConfigurationItem(jsonResponse);
		// The adapter must be set before conversion, since convertToLocalConfiguration may need it
		// to read or write local files.
		ci.setAgentIOHelperAdapter(new AgentIOHelperAdapter(this));
		return ci.convertToLocalConfiguration();
	}
	
	/**
	 * Checks the JSON for an agent id stored for the given APP_ID,
	 * places it in the Map provided and returns if
	 * there was a previously used agent_id found
	 * 
	 * @param newConfig The config in which to store a found agent id
	 * @param appChecksum The APP_ID to look up
	 * @param jsonResponse The JSON holding stored agent ids by APP_ID
	 * @return If there was an agent_id from a previous use of this APP_ID on this device
	 */
	private boolean checkForPreviousAgentId(Map<Integer, String> newConfig, String appChecksum, JSONObject jsonResponse) {
		boolean hasPreviousAgentId = false;
		// optString returns an empty string, not null, for a missing key, so both checks are
		// needed to tell "no agent id stored" apart.
		String previousAgentId = jsonResponse.optString(appChecksum);
		if(previousAgentId != null && !previousAgentId.equals("")) {
			// An agent id found for the new APP_ID replaces the one carried over from the previous
			// APP_ID.
			newConfig.put(AgentConfigHelper.AGENT_ID, previousAgentId);
			hasPreviousAgentId = true;
		}
		return hasPreviousAgentId;
	}
	
	/**
	 * Returns true if a config update is due
	 * @param config The map containing the configs Agent figures out
	 * @return True if the update frequency has passed since the last update, or either is unknown
	 */
	private boolean checkUpdateTime(Map<Integer, String> config) {
		// The update frequency is in days and the last update is the local time in milliseconds.
		String stringFrequency = config.get(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY);
		String lastUpdate = config.get(AgentConfigHelper.LAST_CONFIG_UPDATE);
		if(lastUpdate != null && stringFrequency != null) {
			// frequency is given in days
			float frequency = Float.parseFloat(stringFrequency) * 1000 * 60 * 60 * 24;
			// A non-numeric stored value throws NumberFormatException here, which this method does
			// not catch.
			long lastUpdateTime = Long.parseLong(lastUpdate);
			return  ((System.currentTimeMillis() - lastUpdateTime) > frequency);
		} else {
			// A missing last update or frequency always counts as due, so clearing the last update
			// forces the next update.
			return true;
		}
		
	}

	/**
	 * requests a configuration group
	 * 
	 * @param config the current configuration
	 * @param configGroupID the configuration group id to request
	 * @return the name of the config group, or null if problems, or not found
	 */
	private String configGroupRequest(HashMap<Integer, String> config, String configGroupID) {
		JSONObject response = AgentConfigConnection.makeConfigGroupRequest(config, configGroupID);
		if (response != null) {
			try {
				Log.d("EA", "config group request is " + response);
				//build the local configuration and store it under the group name
				JSONObject configItems = buildConfigurationItems(response);
				// The group is written under the name from the response and then read back; only a
				// group that reloads is reported as stored.
				AgentConfigIOHelper.writeConfigGroup(this, configItems, response.getString("name"));
				//make sure the group was stored
				JSONObject configGroup = AgentConfigIOHelper.loadConfigGroup(this, response.getString("name"));
				if (configGroup != null) {
					return response.getString("name");
				} else {
					return null;
				}
			} catch (JSONException e) {
				Log.e("EA", "Not proper JSON " + e.getMessage());
				return null;
			}
		}
		// A null response from the connection is treated the same as a failed store.
		return null;
	}

	/**
	 * Returns if the device is enabled
	 * @param config The entire configuration
	 * @return If the device is enabled (defaults to true)
	 */
	private boolean deviceEnabled(Map<Integer, String> config) {
		String deviceEnabled = config.get(AgentConfigHelper.DEVICE_ENABLED);
		// A missing DEVICE_ENABLED counts as enabled; the word matches ignore case but "1" must
		// match exactly.
		return (deviceEnabled == null || deviceEnabled.toLowerCase().equals("yes") || deviceEnabled.toLowerCase().equals("true") || deviceEnabled.toLowerCase().equals("enabled") || deviceEnabled.equals("1"));
	}
	
	/**
	 * Checks if forceUpgrade should happen
	 * @param config The entire configuration
	 * @return If the forceUpgrade should happen
	 */
	private boolean forceUpgrade(Map<Integer, String> config) {
		// A forced upgrade needs enforcement on plus both a download URL and an active version.
		return (Boolean.parseBoolean(config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION)) && config.get(AgentConfigHelper.ACTIVE_VERSION_URL) != null && config.get(AgentConfigHelper.ACTIVE_VERSION) != null);
	}
	
	/**
	 * Fetches the most update version of the running app from the supplied JSON response.
	 * 
	 * @param jsonResponse The JSON response containing the agents info
	 * @return The currently set active build, or null if there is none defined
	 */
	private ActiveBuild getActiveBuild(JSONObject jsonResponse) {
		ActiveBuild activeBuild = null;
		try {
			// Any failure, including a missing or non-object "version_management", yields null
			// instead of an exception.
			activeBuild = ActiveBuild.manufacture((JSONObject)jsonResponse.get("version_management"));
		} catch (Exception e) {
			Log.d("EA", "An exception occurred when trying to manufacture an active build: "+e.getLocalizedMessage());
		}
		return activeBuild;
	}
	
	/**
	 * Gets the options for the given intent.
	 * 
	 * @param intent The intent to parse
	 * @return The Map options to send to server and for agent use
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String,String> getOptions(Intent intent){
		return (HashMap<String,String>)intent.getSerializableExtra("options");
	}
	
	/**
	 * Validates that the value provided is a positive 
	 * float value, or else returns the default.
	 * 
	 * @param value The value of which to check
	 * @param tagDefault The value to return if the check fails
	 * @return The value passed in if greater than zero, or the default value passed in
	 */
	private String getPositiveFloat(String value, String tagDefault) {
		try {
			float floatVal = Float.parseFloat(value);
			// Zero, negative and NaN all fall through to the default; NaN compares false, so "NaN"
			// is returned as is.
			if (floatVal <= 0) {
				return tagDefault;
			} else {
				return value;
			}
		} catch (Exception e) {
			return tagDefault;
		}
	}
	
	/**
	 * Sets the value to the passed in default if it is not in the
	 * resources file.
	 * 
	 * @param resources The resources file to use for default values.
	 * @param targetVariable The resource to get the value of, if it exists
	 * @param tagDefault The default if no value can be found, or the value was not positive
	 * @return The resource value if it is a positive float, or the default we passed in
	 */
	private String getResourceFloat(Resources resources, int targetVariable, String tagDefault) {
		// getIdentifier returns 0 when a resource is not defined, so 0 means "use the default".
		if (targetVariable != 0) {
			try {
				return getPositiveFloat(resources.getString(targetVariable), tagDefault);
			} catch (Exception e) {
				return tagDefault;
			}
		}
		return tagDefault;
	}
	
	/**
	 * Returns an intent to fire off, based on the provided parameters, will state whether this
	 * dialog can be cancelled or not.
	 * 
	 * @param downloadUrl The URL to take the user to when the download presses the download button
	 * @param customMessage The custom message to display to user
	 * @param showNoButtonOption If the "No Thanks" button should come up
	 * @return The intent that was built
	 */
	private Intent getUpgradeActivityIntent (String downloadUrl, String customMessage, boolean showNoButtonOption) {
		Intent upgradeIntent = new Intent(this, UpgradeDialogActivity.class);
		// NEW_TASK is required because the activity is started from a service, not from an
		// activity.
		upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		upgradeIntent.putExtra("DOWNLOAD_URL", downloadUrl);
		upgradeIntent.putExtra("CUSTOM_MESSAGE", customMessage);
		// The "No Thanks" button is shown only when the user is not being halted.
		upgradeIntent.putExtra("NO_BUTTON_OPTION", showNoButtonOption);
		return upgradeIntent;
	}
	
	/**
	 * This will handle when a user switches from one APP_ID to another.
	 * 
	 * @param previousAppID The previously used appID on this device
	 * @param newConfig The new already built config items
	 * @param appChecksum The agent's new appID
	 */
	private void handleAppIdSwitch(String previousAppID,
			Map<Integer, String> newConfig, String appChecksum) {
		try {
			//pair the previous app id with its agent id
			JSONObject appIdPair = new JSONObject();
			// The agent id of the old APP_ID is saved so it can be restored if that APP_ID is used
			// again.
			String previousAgentID = newConfig.get(AgentConfigHelper.AGENT_ID);
			if(previousAgentID != null) { //really only false on fresh installs
				appIdPair.put(previousAppID, previousAgentID);
				
				JSONObject appStoreJSON;
				if(newConfig.get(AgentConfigHelper.PREVIOUS_APP_IDS) == null) { // first time storing app store previous agents
					appStoreJSON = new JSONObject();
					//since they have never stored a app_store before, they don't have a previousAgentID
					AgentIOHelper.resetAgentHasRun(this);
				} else {
					// PREVIOUS_APP_IDS holds the serialized history of APP_ID to agent id pairs.
					appStoreJSON = new JSONObject(newConfig.get(AgentConfigHelper.PREVIOUS_APP_IDS));
					//since they have stored an app store before, let's see if we can grab a previousAgentID from appStoreJSON
					boolean hasPreviousAgentID = false;
					// accumulate turns "apps_agents" from an object into an array once a second
					// pair is added, so both shapes must be read.
					JSONArray appAgents = appStoreJSON.optJSONArray(AgentConfigHelper.APPS_AGENTS_KEY);
					if(appAgents != null) { //if this is an array
						for(int i=0; i<appAgents.length(); i++) {
							if(checkForPreviousAgentId(newConfig, appChecksum, appAgents.getJSONObject(i))) {
								hasPreviousAgentID = true;
							}
						}
					} else { //if it isn't an array, but an object
						hasPreviousAgentID = checkForPreviousAgentId(newConfig, appChecksum, appStoreJSON.optJSONObject(AgentConfigHelper.APPS_AGENTS_KEY));
					}
					// With no agent id stored for the new APP_ID, the has-run flag is reset so the
					// next update makes an initial request.
					if(!hasPreviousAgentID) {
						//the new app ID has never been used on this device before
						AgentIOHelper.resetAgentHasRun(this);
					}
				}
				
				//add items to apps_agent
				appStoreJSON.accumulate(AgentConfigHelper.APPS_AGENTS_KEY, appIdPair);
				// Any JSONException before this point leaves PREVIOUS_APP_IDS unchanged and skips the
				// switch bookkeeping.
				newConfig.put(AgentConfigHelper.PREVIOUS_APP_IDS, appStoreJSON.toString());
			}
		} catch (JSONException e) {
			//catching this exception to make the agent bulletproof, if the serialization fails, let's just continue.
		}
	}
	
	/**
	 * If the URL isn't defined in the resources file, or not provided to the agent, it uses the default
	 * 
	 * @param newConfig The already built config to edit
	 */
	private void handleDefaultURL(HashMap<Integer, String> newConfig) {
		Log.i("EA", "Agent did not find URL in provided resource file," +
				" using default URL: "+AgentConfigHelper.EmbeddedAgent_API_URL);
		newConfig.put(AgentConfigHelper.API_URL, AgentConfigHelper.EmbeddedAgent_API_URL);
	}
	
	/**
	 * Shows the given notification in the notification area, opening the application when selected.
     * 
	 * @param message The message to display in the notification
	 * @param mNotificationManager The managers used to manage the notifications
	 * @param notification The full notification to be displayed in the users notification area
	 */
	private void handleNotification(String message,
			NotificationManager mNotificationManager, Notification notification) {
		// The PendingIntent opens the app's launch activity, and request code 0 replaces any
		// earlier one with the same intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
		Resources resources = getResources();
		notification.setLatestEventInfo(this,resources.getText(resources.getIdentifier("app_name", "string", this.getPackageName())),message, pendingIntent);
		// The fixed id 47 means each new notification replaces the one still shown.
		mNotificationManager.notify(47, notification);
	}
		
	/**
	 * Given the serverTime and the users local time when the response was received, this method calculates and updates 
	 * the configuration offset
	 * 
	 * @param config A reference to the {@link Map} in which to store the offset configuration
	 * @param serverTime The time as reported by the App47 server
	 * @param currentLocalTime The device's local timestamp at the time of response
	 * @throws JSONException If there is an issue with the JSON
	 */
	private static void handleOffSet(Map<Integer,String> config, String serverTime, long currentLocalTime) throws JSONException {
		ConfigurationHelper configHelper = new ConfigurationHelper();
		// The offset is between server and local clocks; a non-numeric serverTime throws
		// NumberFormatException.
		config.put(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET, configHelper.getOffsetAsString(Long.valueOf(serverTime), currentLocalTime));
	}
	
	/**
	 * Checks if a config group is expired.
	 * 
	 * @param newGroup - new group JSON from a update request
	 * @param savedGroups - config groups from file
	 * @return if group is expired
	 * @throws JSONException if JSON exception
	 */
	private boolean isGroupExpired(JSONObject newGroup, JSONArray savedGroups) throws JSONException {
		ConfigurationGroup tempGroup = new ConfigurationGroup(newGroup);
		return tempGroup.hasGroupExpired(savedGroups);
	}
	
	/**
	 * Returns if the saved group with the given id has a name.
	 */
	private boolean savedGroupHasName(JSONArray savedGroups, String groupID) throws JSONException {
		for (int i = 0; i < savedGroups.length(); i++) {
			if (savedGroups.getJSONObject(i).getString("id").equals(groupID)) {
				return savedGroups.getJSONObject(i).has("name");
			}
		}
		return false;
	}
	
	/**
	 * Shows the given message to the user as a notification.
     * 
	 * @param message The message to display
	 */
	@SuppressWarnings("deprecation")
	private void notifyUser(String message) {
		//get the notification manager instance
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//build notification object, set the icon
		int icon = this.getApplicationInfo().icon;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, message, when);
		// The notification clears on tap and does not alert again when it is reposted.
		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		//Handles the physical notification
		handleNotification(message, mNotificationManager, notification);
	}
	
	/**
	 * Notifies the user that they are required to upgrade to an updated version of the app.
	 * 
	 * @param config The config map
	 * @param haltAll If this should halt the running of the old app
	 */
	private void notifyUser(HashMap<Integer,String> config, boolean haltAll) {
		Intent upgradeIntent = getUpgradeActivityIntent(config.get(AgentConfigHelper.ACTIVE_VERSION_URL),
				config.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_MESSAGE), !haltAll);
		startActivity(upgradeIntent);
	}
	
	/**
	 * Takes in the updated config groups during update config.  If they are different from the ones saved, will see if they need to be updated.  Will
	 * request updates on any group that needs to be updated.  Will check if the group config json file is saved also, and if not, will download it.
	 * Will verify the text names of the groups are correctly matching the received JSON.
	 * 
	 * @param currentConfigData - a hashmap with the entire configuration
	 * @param configGroupsArray - a json array of the updated config groups
	 */
	private void updateConfigGroups(HashMap<Integer,String> currentConfigData, JSONArray configGroupsArray) {
		boolean groupChanged = false;
		JSONArray savedGroups = AgentConfigIOHelper.loadConfigGroups(EmbeddedAgent.getContext());
		Log.d("EA", "old config group is " + savedGroups.toString());
		Log.d("EA", "incoming new config group is " + configGroupsArray.toString());
		
		for (int i = 0; i < configGroupsArray.length(); i++) {
			try {
				String groupID = configGroupsArray.getJSONObject(i).getString("id");
				//Do we need to update stored config group?
				if (isGroupExpired(configGroupsArray.getJSONObject(i), savedGroups) || !savedGroupHasName(savedGroups, groupID)) {
					String configurationGroupName = configGroupRequest(currentConfigData, groupID);			
					if (configurationGroupName != null) {
						//we pulled the new group, now need to update the name in the config group json for this event
						configGroupsArray.getJSONObject(i).put("name", configurationGroupName);
						groupChanged = true;
					}
				}
			} catch (JSONException e) {
				Log.e("EA", "Problem with ConfigGroup JSON");
			}
		}
		//if a config group has been updated, copy the saved names onto the matching groups and store them all
		if (groupChanged) {
			try {
				// Names from the saved groups are copied onto incoming groups with the same id that
				// were not just fetched, so unchanged groups keep their stored names.
				for (int i = 0; i < savedGroups.length(); i++) {
					String savedGroupID = savedGroups.getJSONObject(i).getString("id");
					for (int j = 0; j < configGroupsArray.length(); j++) {
						if (configGroupsArray.getJSONObject(j).getString("id").equals(savedGroupID) && !configGroupsArray.getJSONObject(j).has("name")) {
							configGroupsArray.getJSONObject(j).put("name", savedGroups.getJSONObject(i).getString("name"));
						}
					}
				}
				Log.d("EA", "done updating new group w/names: " + configGroupsArray.toString());
			} catch (JSONException e) {
				// Any failure in name copying stops it partway, but the groups are still written
				// and the broadcast is still sent.
				Log.w("EA", "Normal behavior: Exception caught trying updateConfigGroups", e);
			}
			Log.d("EA", "new config group is " + configGroupsArray.toString());
			AgentConfigIOHelper.writeConfigGroups(EmbeddedAgent.getContext(), configGroupsArray);
			//notify LocalBroadCastManager that new config groups are available
			Intent intent = new Intent(EmbeddedAgent.CONFIG_GROUPS_COMPLETE_BROADCAST);
			intent.putExtra("status", "agent-config-groups-updated");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * Stores the time at which the user was last notified of an upgrade.
	 * 
	 * @param newConfig The updated and updating config values
	 */
	private void updateNotifyUserOfUpgradeTime(HashMap<Integer,String> newConfig) {
		// The time of the last upgrade prompt, used to space prompts at least an hour apart.
		newConfig.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT_TIME, String.valueOf(System.currentTimeMillis()));
		AgentConfigIOHelper.writeConfig(this, newConfig);
	}

	/**
	 * Stores how many times the user has been asked to upgrade.
	 * 
	 * @param newConfig The updated and updating config values
	 * @param attemptUserUpgrade The number of upgrade prompts so far
	 */
	private void updateUserUpgradeCount(HashMap<Integer,String> newConfig, int attemptUserUpgrade) {
		// Counts how many times the user has been allowed to dismiss the upgrade prompt.
		newConfig.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT, String.valueOf(attemptUserUpgrade));
		AgentConfigIOHelper.writeConfig(this, newConfig);
	}
	
	/**
	 * Returns if the two versions are the same
	 * @param activeBuild Currently active build
	 * @param appVersion Current version of app running
	 * @return If the two versions are the same
	 */
	private boolean versionsAreSame(String activeBuild, String appVersion) {
		return (activeBuild != null && appVersion != null && activeBuild.equals(appVersion));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		String appID = intent.getStringExtra("appID");
		Log.i("EA", "App47 SDK version " + EmbeddedAgent.EMBEDDED_AGENT_VERSION +
				" App version: "+AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext())+
				" SDK_INT: "+Build.VERSION.SDK_INT);
		if(appID != null) {
			Log.d("EA", "Configuring with defaults");
			// An appID in the intent takes precedence over the resource values.
			setupConfigWithDefaults(appID, getOptions(intent));
		} else {
			Log.d("EA", "Loading from resources");
			setupConfigFromResources();
		}
		if(intent.getBooleanExtra("update", false)) {
			Log.d("EA", "Updating config");
			// The config is reloaded from storage so the update sees what the setup step just
			// wrote.
			updateConfig(AgentConfigIOHelper.loadConfig(this));
		}
	}
	
	/**
	 * Updates the given config with the APP_ID and the default values.
	 * 
	 * @param appChecksum The applcations APP_ID
	 * @param newConfig The current config
	 * @return The updated config
	 */
	protected Map<Integer,String> populateConfigWithDefaults(String appChecksum, Map<Integer,String>newConfig) {
		String saved_APP_ID = newConfig.get(AgentConfigHelper.APPLICATION_ID);
		if(saved_APP_ID != null && !saved_APP_ID.equals(appChecksum)) {
			handleAppIdSwitch(saved_APP_ID, newConfig, appChecksum);
			// Clearing the last update makes checkUpdateTime report an update as due.
			newConfig.put(AgentConfigHelper.LAST_CONFIG_UPDATE, null); //clears last update, forcing an update
		}
		newConfig.put(AgentConfigHelper.APPLICATION_ID, appChecksum);
		// Set the defaults; options passed in by the developer are applied afterwards
		newConfig.put(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY, AgentConfigHelper.DEFAULT_CONFIG_UPDATE_FREQUENCY);
		newConfig.put(AgentConfigHelper.DELAY_DATA_UPLOAD_INTERVAL, AgentConfigHelper.DEFAULT_DELAY_DATA_UPLOAD_INTERVAL);
		newConfig.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, AgentConfigHelper.DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER);
		newConfig.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_PRODUCTION);
		// The log level is only defaulted when missing, so a level already received from the
		// server is kept.
		if(newConfig.get(AgentConfigHelper.AGENT_LOG_LEVEL) == null) {
			newConfig.put(AgentConfigHelper.AGENT_LOG_LEVEL, AgentConfigHelper.DEFAULT_AGENT_LOG_LEVEL);
		}
		return newConfig;
	}
	
	/**
	 * Setups up initial configuration data if we aren't forcing users to use an appID
	 */
	public void setupConfigFromResources() {
		HashMap<Integer, String> newConfig = AgentConfigIOHelper.loadConfig(this);
		String packageName = getPackageName();
		Resources resources = getResources();
		int appID = resources.getIdentifier("EmbeddedAgent_applicationID", "string", packageName);
		if(appID != 0) {
			newConfig.put(AgentConfigHelper.APPLICATION_ID, resources.getString(appID));
		} else {
			//client forgot to load EmbeddedAgent_applicationID, so we are just going to bail out
			return;
		}
		int updateFrequency = resources.getIdentifier("EmbeddedAgent_configurationUpdateFrequency", "string", packageName);
		newConfig.put(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY, getResourceFloat(resources, updateFrequency, AgentConfigHelper.DEFAULT_CONFIG_UPDATE_FREQUENCY));
		int dataUpload = resources.getIdentifier("EmbeddedAgent_delayDataUploadInterval", "string", packageName);
		newConfig.put(AgentConfigHelper.DELAY_DATA_UPLOAD_INTERVAL, getResourceFloat(resources, dataUpload, AgentConfigHelper.DEFAULT_DELAY_DATA_UPLOAD_INTERVAL));
		int identifier = resources.getIdentifier("EmbeddedAgent_sendActualDeviceIdentifier", "string", packageName);
		if(identifier != 0) {
			newConfig.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, resources.getString(identifier));
		} else {
			newConfig.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, AgentConfigHelper.DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER);
		}
		int endpointName = resources.getIdentifier("EmbeddedAgent_configurationEndpoint", "string", packageName);
		if(endpointName != 0) {
			String endpoint = resources.getString(endpointName);
			// Endpoints always end in "/", so paths can be appended directly.
			if(!endpoint.endsWith("/")) {
				endpoint += "/";
			}
			Log.i("EA", "Agent will use the following URL going forward: " + endpoint);
			// The shared API URL is changed as well, so later default lookups use this endpoint.
			AgentConfigHelper.EmbeddedAgent_API_URL = endpoint;
			newConfig.put(AgentConfigHelper.API_URL, endpoint);
		} else {
			handleDefaultURL(newConfig);
		}
		//an allowed_udids array resource marks a test build
		int udids = resources.getIdentifier("allowed_udids", "array", packageName);
		if(udids != 0) {
			newConfig.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_TEST);
		} else {
			newConfig.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_PRODUCTION);
		}
		AgentConfigIOHelper.writeConfig(this, newConfig);
	}
	
	/**
	 * Setups up initial configuration data if we are forcing users to use an appID
	 * 
	 * @param appChecksum The applcations APP_ID
	 * @param options The optional configs passed in by the developer
	 */
	public void setupConfigWithDefaults(String appChecksum, HashMap<String,String> options) {
		Map<Integer, String> newConfig = AgentConfigIOHelper.loadConfig(this);
		newConfig = populateConfigWithDefaults(appChecksum, newConfig);
		if(options != null) {
			// If the developer filled out any optional configurations, we respect them if we can.
			if(options.containsKey("ConfigurationUpdateFrequency")) {
				newConfig.put(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY, getPositiveFloat(options.get("ConfigurationUpdateFrequency"), AgentConfigHelper.DEFAULT_CONFIG_UPDATE_FREQUENCY));
			}
			if(options.containsKey("DelayDataUploadInterval")) {
				newConfig.put(AgentConfigHelper.DELAY_DATA_UPLOAD_INTERVAL, getPositiveFloat(options.get("DelayDataUploadInterval"), AgentConfigHelper.DEFAULT_DELAY_DATA_UPLOAD_INTERVAL));
			}
			if(options.containsKey("SendActualDeviceIdentifier")) {
				newConfig.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, options.get("SendActualDeviceIdentifier"));
			}
			if(options.containsKey("ConfigurationEndpoint")) {
				String endpoint = options.get("ConfigurationEndpoint");
				if(!endpoint.endsWith("/")) {
					endpoint += "/";
				}
				Log.i("EA", "Agent will use the following URL going forward: " + endpoint);
				newConfig.put(AgentConfigHelper.API_URL, endpoint);
			} else {
				// The default URL is only applied when options are given but have no endpoint;
				// with null options API_URL keeps its stored value.
				handleDefaultURL((HashMap<Integer, String>) newConfig);
			}
		}
		Log.d("EA", newConfig.toString());
		AgentConfigIOHelper.writeConfig(this, newConfig);
	}
	
	/**
	 * Uses the passed in config to call either initialRequest or updateRequest 
	 * depending on the state of that config. It parses the result of that 
	 * request to refresh the configuration file. 
	 */
	public void updateConfig(HashMap<Integer, String> config) {
		// if API_URL not set up, use the default
		if (config.get(AgentConfigHelper.API_URL) == null) {
			handleDefaultURL(config);
		}
		boolean firstTime = AgentIOHelper.firstTimeCheck(this);
		// An update happens when it is due or when the device is disabled, so a disabled device
		// keeps checking whether it was re-enabled.
		if(deviceEnabled(config) && !checkUpdateTime(config)) {
			// Don't update.
		} else {
			JSONObject jsonResponse = null;
			// The first run sends an initial request; later runs send updates.
			if (firstTime) {
				Log.i("EA", "Agent run for the first time, making POST request for update");
				jsonResponse = AgentConfigConnection.makeInitialRequest(this,config);
			} else {
				jsonResponse = AgentConfigConnection.makeUpdateRequest(this,config);
			}
			if(jsonResponse != null) {
				try {
					long currentLocalTime = System.currentTimeMillis();
					
					config.put(AgentConfigHelper.AGENT_ENABLED, jsonResponse.getString("agent_enabled"));
					if(firstTime) {
						// The agent id is only taken from the first response; later responses keep
						// the stored one.
						config.put(AgentConfigHelper.AGENT_ID, jsonResponse.getString("agent_id"));
					}
					config.put(AgentConfigHelper.AGENT_LOG_LEVEL, jsonResponse.getString("agent_log_level"));
					String dataEndpoint = jsonResponse.getString("realtime_data_endpoint");
					if(!dataEndpoint.endsWith("/")) {
						dataEndpoint += "/";
					}
					config.put(AgentConfigHelper.REALTIME_DATA_ENDPOINT, dataEndpoint);
					String sessionEndpoint = jsonResponse.getString("session_data_endpoint");
					if(!sessionEndpoint.endsWith("/")) {
						sessionEndpoint += "/";
					}
					config.put(AgentConfigHelper.SESSION_DATA_ENDPOINT, sessionEndpoint);
					// The local receive time is stored as the last update, so the next due time is
					// measured from the device clock.
					config.put(AgentConfigHelper.LAST_CONFIG_UPDATE, String.valueOf(currentLocalTime));
					config.put(AgentConfigHelper.SERVER_TIME_EPOCH, jsonResponse.getString("server_time_epoch"));
					handleOffSet(config, jsonResponse.getString("server_time_epoch"), currentLocalTime);
					boolean enforceActiveVersion;						
					//attempt to get ENFORCE_ACTIVE_VERSION out of JSON. If missing, make false
					try {
						// A missing or non-boolean value turns enforcement off.
						enforceActiveVersion = jsonResponse.getBoolean("enforce_active_version");
					} catch (JSONException e) {
						enforceActiveVersion = false;
					}
					config.put(AgentConfigHelper.APP_VERSION, AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext()));
					config.put(AgentConfigHelper.ENFORCE_ACTIVE_VERSION, Boolean.toString(enforceActiveVersion));
					
					if(enforceActiveVersion) {
						Log.d("EA", "ENFORCE_ACTIVE_VERSION is true, APP_ENV is "+config.get(AgentConfigHelper.APP_ENVIRONMENT)+" and running app version is "+config.get(AgentConfigHelper.APP_VERSION));
						ActiveBuild activeBuild = getActiveBuild(jsonResponse);
						// Without an active build, the active version and its URL keep their older
						// values.
						if(activeBuild != null) {
							config.put(AgentConfigHelper.ACTIVE_VERSION, activeBuild.getActiveVersion());
							config.put(AgentConfigHelper.ACTIVE_VERSION_URL, activeBuild.getFileURL());
							config.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_MESSAGE, activeBuild.getMessage());
							config.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_LIMIT, String.valueOf(activeBuild.getIgnoreUpgradeLimit()));
						}
					}
					
					String deviceEnabled;
					//make sure that DEVICE_ENABLED is not null
					try {
						deviceEnabled = jsonResponse.getString("device_enabled");
					} catch (JSONException e) {
						deviceEnabled = null;
					}
					if (deviceEnabled != null) {
						config.put(AgentConfigHelper.DEVICE_ENABLED, deviceEnabled);
						if(!deviceEnabled(config)) {
							try {
								// The disabled message is optional; without it a default message
								// is shown below.
								config.put(AgentConfigHelper.DEVICE_DISABLED_MESSAGE, jsonResponse.getString("device_disabled_message"));
							} catch (Exception e) {
								//don't put device_disabled_message into config
							}
						}
					} 
					
					// getString throws when the key is missing, which aborts the rest of this
					// block, including writing the config.
					String configGroupString = jsonResponse.getString("configuration_groups");
					if (configGroupString != null) {
						try {
							JSONArray configGroups = new JSONArray(configGroupString);
							Log.i("EA", jsonResponse.toString(2));
							//will check if config groups need to be updated
							updateConfigGroups(config, configGroups);
						} catch (JSONException e) {
							//not proper JSON, so should not break the agent, just the functionality
						}
					}
					// The config is written before the agent is marked as having run, so a failure
					// here makes the next run an initial request again.
					AgentConfigIOHelper.writeConfig(this, config);
					if(firstTime) {
						AgentIOHelper.agentHasRun(this);
						// This resets the prompt count only in memory; it is written on the next
						// save.
						config.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT, String.valueOf(0));
					}
				} catch(Exception e){
					Log.w("Exception caught trying updateConfig", e);
				}
			} else {
				Log.e("EA", "Problem with config connection, no response");
			}
		}
		
		//First thing, check for if this is an enabled appID, if not, notify user and halt running
		if(!deviceEnabled(config)) {
			String customMessage;
			try {
				customMessage = config.get(AgentConfigHelper.DEVICE_DISABLED_MESSAGE);
			} catch (Exception e) {
				customMessage = null;
			}
			if(customMessage == null) {
				customMessage = "You do not have permission to run this application.";
			}
			notifyUser(customMessage);
			// A disabled device shows its notification and then ends its own process.
			android.os.Process.killProcess(android.os.Process.myPid());
		} else { //check if ForceUpgrade is true, and if it is, notify user with a dialog box
			if (forceUpgrade(config) && !versionsAreSame(config.get(AgentConfigHelper.ACTIVE_VERSION), AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext()))) {
				Log.d("EA", "ForceUpgrade was true, notifying user");
				//only want to notify user every hour or so...
				String lastNotifyTimeString = config.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT_TIME);
				long lastNotifyTime;
				if ( lastNotifyTimeString == null) {
					lastNotifyTime = 0;
				} else {
					// A malformed stored time throws NumberFormatException, which is not caught
					// here.
					lastNotifyTime = Long.parseLong(lastNotifyTimeString);
				}
				Log.d("EA", "ForceUpgrade lastNotifyTime is " + lastNotifyTime);
				if ((System.currentTimeMillis() - lastNotifyTime) > (1000*60*60)) { //if more than 1 hour
					Log.d("EA", "ForceUpgrade lastNotifyTime is over 1hr ago, going to notify user");
					updateNotifyUserOfUpgradeTime(config); //write new lastNotifyTime
					//compare how often the user has ignored the upgrade with the allowed limit
					int ignoreLimit = Integer.valueOf(config.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_LIMIT));
					String ignoreCountString = config.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT);
					int ignoreCount;
					if(ignoreCountString == null) {
						ignoreCount = 0;
					} else {
						ignoreCount = Integer.valueOf(ignoreCountString);
					}
					Log.d("EA", "currentIgnoreCount is " + ignoreCount + " and ignoreLimit is "+ignoreLimit);
					// The user may dismiss the prompt until the count passes the limit, e.g. a
					// limit of 2 allows 3 dismissible prompts before a halting one, after which
					// the count resets to 0.
					if (ignoreCount<=ignoreLimit) {
						notifyUser(config, false);
						ignoreCount = ignoreCount + 1;
						updateUserUpgradeCount(config, ignoreCount);
					} else {
						notifyUser(config, true);
						updateUserUpgradeCount(config, 0);
					}
				} else {
					Log.d("EA", "ForceUpgrade lastNotifyTime is less than 1 hr, not going to do anything");
				}
			}
		}
		
		//notify LocalBroadCastManager that config has been updated
		Intent intent = new Intent(EmbeddedAgent.AGENT_CONFIGURATION_COMPLETE_BROADCAST);
		intent.putExtra("status", "agent-config-updated");
		// Listeners are always notified, whether or not an update was made.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
