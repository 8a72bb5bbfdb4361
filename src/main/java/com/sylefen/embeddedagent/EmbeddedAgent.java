package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sylefen.sdk.json.ConfigurationHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EmbeddedAgent class is the interface with which
 * developers interact with the Embedded Agent library.
 */
public class EmbeddedAgent {

	private static Context appContext;
	private static String appName;
	final static String EMBEDDED_AGENT_VERSION = "1.8.2";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	
	public static final String AGENT_CONFIGURATION_COMPLETE_BROADCAST 	= "agent-config";
	public static final String LOGS_PUSHED_COMPLETE_BROADCAST 			= "agent-success-log-push";
	public static final String CONFIG_GROUPS_COMPLETE_BROADCAST			= "agent-groups-config";
	
	/**
	 * Gives you all of the keys for a given config group name.
	 * 
	 * @param configGroupName the name of the config group
	 * @return the keys of the group, or null if the group was not found
	 */
	public static String[] allKeysForConfigurationGroup(String configGroupName) {		
		// Returns null, not an empty array, when the group is missing.
		JSONObject groupObj = AgentConfigIOHelper.loadConfigGroup(EmbeddedAgent.getContext(), configGroupName);
		
		String[] keyNames = null;
		
		if (groupObj == null) {
			Log.w("EA", "Normal: Config Group " + configGroupName + " not found, returning null");
		} else {
			Iterator<String> keys = groupObj.keys();
			// The array is sized from length() and filled from keys(), so both must describe the
			// same object.
			keyNames = new String[groupObj.length()];
			
			// process each config group item
			for (int i = 0; i < keyNames.length; i++) {
				keyNames[i] = keys.next();
			}
		}
		
		return keyNames;
	}

	public static Boolean configurationBoolForKey(String key, String configGroupName) {
		return configurationBoolForKey(key, configGroupName, null);
	}
	
	public static Boolean configurationBoolForKey(String key, String configGroupName, Boolean defaultValue) {
		Boolean resultVal = defaultValue; 

		JSONObject valueWithType = AgentConfigHelper.getConfigGroupItem(configGroupName, key);
		
		// convert to correct class
		try {
			String valAsString = valueWithType.getString(VALUE);
			String type		   = valueWithType.getString(TYPE);

			// Matches "1", "true" or "yes" in any case; anything else gives false, not the
			// default.
			boolean yes = (valAsString.equals("1") || (valAsString.toLowerCase().equals("true")) || (valAsString.toLowerCase().equals("yes")));
			
			// The value is used only when the item's type is "Yes/No"; any other type keeps the
			// default.
			if (type.equals("Yes/No") && valAsString != null) {
				resultVal = yes;
			}
		} catch (Exception e) {
			// item missing or unreadable, keep default
		}
		
		return resultVal;
	}
	
	public static Date configurationDateForKey(String key, String configGroupName) {
		return configurationDateForKey(key, configGroupName, null);
	}
	
	public static Date configurationDateForKey(String key, String configGroupName, Date defaultValue) {
		Date resultVal = defaultValue; 

		JSONObject valueWithType = AgentConfigHelper.getConfigGroupItem(configGroupName, key);
		
		// convert to correct class
		try {
			// A new formatter on each call, since SimpleDateFormat is not thread-safe. "HH" is the
			// 24-hour field; example input "2013-05-01 15:04:05:0060 UTC".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS z");		
			String valAsString = valueWithType.getString(VALUE);
			Date theVal = sdf.parse(valAsString);
			String type	= valueWithType.getString(TYPE);
	
			// A value that fails to parse throws first, so the default is kept.
			if (type.equals("Date") && theVal != null) {
				resultVal = theVal;
			}
		} catch (Exception e) {
		}
		
		return resultVal;
	}
	
	public static byte[] configurationFileForKey(String key, String configGroupName) {
		return configurationFileForKey(key, configGroupName, null);
	}
	public static byte[] configurationFileForKey(String key, String configGroupName, byte[] defaultValue) {
		byte[] resultVal = defaultValue; 

		JSONObject valueWithType = AgentConfigHelper.getConfigGroupItem(configGroupName, key);
		
		// convert to correct class
		try {
			String vid 			= valueWithType.getString("id");
			String lastUpdatedAt= valueWithType.getString("updated_at");
			// Cache key is the id plus characters 5 to 18 of updated_at with spaces as
			// underscores. Example: id "12" and "2013-05-01 03:04:05" give "1205-01_03:04:05". A
			// shorter timestamp throws and keeps the default.
			String id			= vid + lastUpdatedAt.substring(5, 19).replace(" ", "_");
			
			// Never null after concatenation, so this branch always runs.
			if (id != null) {
				String urlAsString = valueWithType.getString(VALUE);
	
				// Looks in local storage under the derived id first and downloads only on a miss.
				byte[] fileContents = findOrDownloadFile(id, urlAsString, defaultValue);
	
				if (fileContents != null) {
					resultVal = fileContents;
				}
			}
		} catch (Exception e) {
			// item missing or unreadable, keep default
		}
		
		return resultVal;
	}

	public static Map<String, String> configurationGroupAsMap(String configGroupName) {
		JSONObject groupObj = AgentConfigIOHelper.loadConfigGroup(EmbeddedAgent.getContext(), configGroupName);
		Map<String, String> results = null;
		// Returns null, not an empty map, for a missing group.
		if (groupObj == null) {
			Log.w("EA", "Normal: Config Group " + configGroupName + " not found, returning null");
		} else {
			results = new HashMap<String, String>();
			
			// process each item and put in Map
			Iterator<String> keys = groupObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Each item is fetched again by group and key rather than read from groupObj.
				JSONObject valueWithType = AgentConfigHelper.getConfigGroupItem(configGroupName, key);
			
				try {
					// All value types are stored as their toString() form. A null item throws
					// NullPointerException, which this catch does not cover.
					results.put(key, valueWithType.get(VALUE).toString());
				} catch (JSONException e) {
				}
			}
		}
			
		return results;
	}

	public static String[] configurationGroupNames() {
		JSONArray groups = AgentConfigIOHelper.loadConfigGroups(EmbeddedAgent.getContext());
		String[] groupNames;
		
		if (groups != null)  {
			// One entry per group, taken from each group's "name".
			groupNames = new String[groups.length()];
			// process each config group item
			for (int i = 0; i < groupNames.length; i++) {

				try {
					groupNames[i] = groups.getJSONObject(i).getString("name");
				} catch (JSONException e) {
					Log.w("EA", "problem getting name, not to worry, returning null");
					// A single bad entry discards the whole result and returns null.
					groupNames = null;
					break;
				}
			}
		} else {
			Log.w("EA", "Normal: No Config Groups found, returning null");
			groupNames = null;
		}	
		
		return groupNames;
	}
	
	public static Float configurationNumberForKey(String key, String configGroupName) {
		return configurationNumberForKey(key, configGroupName, null);
	}
	
	public static Float configurationNumberForKey(String key, String configGroupName, Float defaultValue) {
		Float resultVal = defaultValue; 
		
		JSONObject valueWithType = AgentConfigHelper.getConfigGroupItem(configGroupName, key);
		
		// convert to correct class
		try {
			String valAsString = valueWithType.getString(VALUE);
			// A non-numeric value throws NumberFormatException, so the default is kept.
			Float theVal 	   = Float.parseFloat(valAsString);
			String type		   = valueWithType.getString(TYPE);
	
			// theVal is never null here; the type check alone decides.
			if (type.equals("Number") && theVal != null) {
				resultVal = theVal;
			}
		} catch (Exception e) {
		}
		
		return resultVal;
	}	
	
	public static Object configurationObjectForKey(String key, String configGroupName) {
		return configurationObjectForKey(key, configGroupName, null);
	}
	
	public static Object configurationObjectForKey(String key, String configGroupName, Object defaultValue) {
		Object resultVal = defaultValue; 

		JSONObject valueWithType = AgentConfigHelper.getConfigGroupItem(configGroupName, key);
		
		// convert to correct class
		try {
			// No type check here: any stored value is returned as-is.
			Object theVal = valueWithType.get(VALUE);
			if (theVal != null) {
				resultVal = theVal;
			}
		} catch (Exception e) {
		}
		
		return resultVal;		
	}	
	
	public static String configurationStringForKey(String key, String configGroupName) {
		return configurationStringForKey(key, configGroupName, null);
	}
	
	public static String configurationStringForKey(String key, String configGroupName, String defaultValue) {
		String resultVal = defaultValue; 

		JSONObject valueWithType = AgentConfigHelper.getConfigGroupItem(configGroupName, key);
		// convert to correct class
		try {
			String valAsString = valueWithType.getString(VALUE);
			String type		   = valueWithType.getString(TYPE);
	
			// Only items typed "String" are returned; other types keep the default.
			if (type.equals("String") && valAsString != null) {
				resultVal = valAsString;
			}
		} catch (Exception e) {
		}
		
		return resultVal;
	}	
	
	private static byte[] findOrDownloadFile(String id, String urlAsString, byte[] defaultValue) {
		byte[] resultVal = defaultValue; 

		// look in store
		byte[] theVal   = AgentIOHelper.loadFile(EmbeddedAgent.getContext(), id);
		
		if (theVal == null) {
			// not in store, download file
			ConfigurationHelper helpers = new ConfigurationHelper();
			// The downloaded bytes are not written to the store here, so a later call looks them
			// up again.
			byte[] downloadVal = helpers.downloadFileToBytes(urlAsString);
			if (downloadVal != null) {
				resultVal = downloadVal;
			}
		} else {
			// found in store, set value
			resultVal = theVal;
		}

		return resultVal;		
	}
	
	/**
	 * Returns the application's label, looked up once and cached.
	 * 
	 * @return the application label, or "(unknown)" if it cannot be found
	 */
	static String getAppName() {
		// Cached in a static field. The "(unknown)" fallback is cached as well, so a failed lookup
		// is not retried.
		String name = EmbeddedAgent.appName;
		
		if (name == null) {
	        try {
	        	PackageManager mgr = EmbeddedAgent.getContext().getPackageManager();
	        	ApplicationInfo info = mgr.getApplicationInfo(EmbeddedAgent.getContext().getPackageName(), 0);
	        	// The cast assumes getApplicationLabel returns a String; any other CharSequence
	        	// throws ClassCastException, caught below as "(unknown)".
	        	name = (String) (info != null ? mgr.getApplicationLabel(info) : "(unknown)");
	        	
	        	EmbeddedAgent.appName = name;
	        } catch (PackageManager.NameNotFoundException e) {
	        	name = "(unknown)";
	        	EmbeddedAgent.appName = name;
			} catch (Exception e) {
				name = "(unknown)";
	        	EmbeddedAgent.appName = name;				
			}

		}
		
		return name;
	}
	
	/**
	 * Once a context has been set it should be global in the application. Will
	 * return the context previously set. It can be dangerous to call this if you don't know
	 * what you're doing.
	 * 
	 * @return the current context
	 */
	static Context getContext() {
		// Null until a configure, onPause or onResume call has set it. The send, timed-event and
		// sendLogs calls rely on it.
		return appContext;
	}
	
	public static void configureAgent(Context context) {
        Log.d("EA", "Configuring Agent from resources");
		// The context must be stored before getContext() builds the Intent on the next line.
		EmbeddedAgent.setContext(context);

		Intent intent = new Intent(EmbeddedAgent.getContext(), AgentConfigService.class);
		context.startService(intent);		
	}
	
	/**
	 * Configures the agent with the given app ID and default options.
	 * @param context the Context of the Activity or Application.
	 * @param appID the app ID
	 */
	public static void configureAgentWithAppID(Context context, String appID) {
        Log.d("EA", "Configuring Agent with AppID " + appID + " and defaults");
		EmbeddedAgent.setContext(context);
	
		// start the config service with the app ID
		Intent intent = new Intent(EmbeddedAgent.getContext(), AgentConfigService.class);
		intent.putExtra("appID", appID);
		context.startService(intent);		
	}

	/**
	 * Configures the agent with the given app ID and a Map of options.
	 * @param context the Context of the Activity or Application.
	 * @param appID the app ID
	 * @param optionsMap A Map of options; must be a HashMap
	 */
	public static void configureAgentWithAppID(Context context,	String appID, Map<String, String> optionsMap) {
        Log.d("EA", "Configuring Agent with AppID " + appID + " with these options: " + optionsMap);
		EmbeddedAgent.setContext(context);

	
		// start the config service with the app ID and options
		Intent intent = new Intent(EmbeddedAgent.getContext(), AgentConfigService.class);
		// The cast throws ClassCastException for any Map that is not a HashMap. A HashMap is
		// needed because putExtra takes it as a Serializable.
		HashMap<String, String> hashMap = (HashMap<String, String>)optionsMap;
		intent.putExtra("appID", appID);
		intent.putExtra("options", hashMap);
		context.startService(intent);		
	}

	/**
	 * Signals the agent that the app has paused. This should be called in your
	 * onPause() method of your Activity or Service
	 * @param context
	 */
	public static void onPause(Context context) {
		// Each lifecycle call refreshes the static context.
		EmbeddedAgent.setContext(context);
		
        // end session if we can
        AgentSessionHelper.onPauseSessionCheck(EmbeddedAgent.getContext());

        // clear any active timed events
	    AgentEventsIOHelper.writeActiveTimedEvents(EmbeddedAgent.getContext(), new JSONObject());	
	}
	
	/** Signals the agent that the app has resumed from a paused state. This should be 
	 * called in your onResume() method of your Activity or Service
	 * @param context
	 */
	public static void onResume(Context context) {
		EmbeddedAgent.setContext(context);
		
		// catch any unhandled exceptions
		EmbeddedAgent.updateUncaughtExceptionHandlers(context);
		
		// check for config updates and start new session
		AgentConfigHelper.checkForConfigUpdates(EmbeddedAgent.getContext());
		// Runs after the config update check.
		AgentSessionHelper.onResumeSessionCheck(EmbeddedAgent.getContext());
		// resend events whose send failed
		AgentEventHelper.onResumeEventCheck(EmbeddedAgent.getContext());
	}
	
	/**
	 * Sends a single event, with no tags or extra data
	 * @param name the name of the event to send
	 */
	public static void sendEvent(String name) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, null, null);
	}
	
	/**
	 * Sends a single event, with a List of tags but no extra data
	 * @param name the name of the event to send
	 * @param tags the List of tags
	 */
	public static void sendEvent(String name, List<String> tags) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, tags, null);
	}
	
	/**
	 * Sends a single event, with a List of tags and any extra data as a Map
	 * @param name the name of the event
	 * @param tags the List of tags
	 * @param extras A Map of extra items you want to include
	 */
	public static void sendEvent(String name, List<String> tags, Map<String, String> extras) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, tags, extras);
	}
	
	
	/**
	 * Sends a single event with no tags but any extra data
	 * @param name the name of the event
	 * @param extras A Map of extra items you want to include
	 */
	public static void sendEvent(String name, Map<String, String> extras) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, null, extras);
	}
	
	/**
	 * Sends a single event with as many tags as you want and no extra data
	 * @param name the name of the event
	 * @param tags variable number of tags. Must always be a String
	 */
	public static void sendEvent(String name, String... tags) {
		// Varargs with no tags gives an empty list, not null.
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, Arrays.asList(tags), null);
	}

	/**
	 * Identical to 'sendEvent'; aliased so as to be descriptive.
	 * @param name the name of the event to send
	 */
	public static void sendGenericEvent(String name) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, null, null);
	}
	
	/**
	 * Identical to 'sendEvent'; aliased so as to be descriptive.
	 * @param name the name of the event to send
	 * @param tags the List of tags
	 */
	public static void sendGenericEvent(String name, List<String> tags) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, tags, null);
	}
	
	/**
	 * Identical to 'sendEvent'; aliased so as to be descriptive.
	 * @param name the name of the event
	 * @param tags the List of tags
	 * @param extras A Map of extra items you want to include
	 */
	public static void sendGenericEvent(String name, List<String> tags, Map<String, String> extras) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, tags, extras);
	}
		
	/**
	 * Identical to 'sendEvent'; aliased so as to be descriptive.
	 * @param name the name of the event
	 * @param extras A Map of extra items you want to include
	 */
	public static void sendGenericEvent(String name, Map<String, String> extras) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, null, extras);
	}
	
	/**
	 * Identical to 'sendEvent'; aliased so as to be descriptive.
	 * @param name the name of the event
	 * @param tags variable number of tags. Must always be a String
	 */
	public static void sendGenericEvent(String name, String... tags) {
		AgentEventHelper.sendEvent(EmbeddedAgent.getContext(), name, Arrays.asList(tags), null);
	}

	/**
	 * Starts the log service to push the stored logs.
	 */
	public static void sendLogs() {
		Intent intent = new Intent(EmbeddedAgent.getContext(), AgentLogService.class);
		EmbeddedAgent.getContext().startService(intent);			
	}
	
	/**
	 * Once a context has been set it will be global in the application. It can be dangerous to
	 * call this if you don't what you're doing.
	 * @param context the current context
	 */
	static void setContext(Context context) {
		// Overwrites the static context on every call; the last caller wins.
		EmbeddedAgent.appContext = context;
	}
	
	/**
	 * Starts a timed event with a unique identifier for it returned.
	 * @param name the name of the event to be sent later
	 * @return a unique identifier for this instance of the timed event
	 */
	public static String startTimedEvent(String name) {
		return AgentEventHelper.startTimedEvent(EmbeddedAgent.getContext(), name, null);
	}
	
	/**
	 * Starts a timed event with a unique identifier for it returned.
	 * @param name the name of the event to be sent later
	 * @param tags the List of tags
	 * @return a unique identifier for this instance of the timed event
	 */
	public static String startTimedEvent(String name, List<String> tags) {
		return AgentEventHelper.startTimedEvent(EmbeddedAgent.getContext(), name, tags);
	}
	
	/**
	 * Starts a timed event with a unique identifier for it returned.
	 * @param name the name of the event to be sent later
	 * @param tags variable number of tags. Must always be a String
	 * @return a unique identifier for this instance of the timed event
	 */
	public static String startTimedEvent(String name, String... tags) {
		return AgentEventHelper.startTimedEvent(EmbeddedAgent.getContext(), name, Arrays.asList(tags));
	}

	/**
	 * Ends a previously started timed event.
	 * @param timedEventId the unique identifier returned previously from the startTimedEvent method
	 */
	public static void endTimedEvent(String timedEventId) {
		AgentEventHelper.endTimedEvent(EmbeddedAgent.getContext(), timedEventId, null);
	}
	
	/**
	 * Ends a previously started timed event with the given tags.
	 * @param timedEventId the unique identifier returned previously from the startTimedEvent method
	 * @param tags the List of tags
	 */
	public static void endTimedEvent(String timedEventId, List<String> tags) {
		AgentEventHelper.endTimedEvent(EmbeddedAgent.getContext(), timedEventId, tags);
	}

	/**
	 * Ends a previously started timed event with the given tags.
	 * @param timedEventId the unique identifier returned previously from the startTimedEvent method
	 * @param tags variable number of tags. Must always be a String
	 */

	public static void endTimedEvent(String timedEventId, String... tags) {
		AgentEventHelper.endTimedEvent(EmbeddedAgent.getContext(), timedEventId, Arrays.asList(tags));
	}	
	
	public static void updateUncaughtExceptionHandlers(Context context) {
		// get current default handler
		Thread.UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		// always update it to our handler
	    if ( !(prevHandler instanceof AgentUncaughtExceptionHandler) ) {	    
	    	Thread.UncaughtExceptionHandler exHandler = new AgentUncaughtExceptionHandler(context, prevHandler);
			Thread.setDefaultUncaughtExceptionHandler(exHandler);
	   }

	    // update every active thread
	    
		int allThreadsSize 				= Thread.activeCount();
		// activeCount() is an estimate; threads started after it are not in the array, and
		// enumerate returns how many were filled.
		Thread[] allThreads				= new Thread[allThreadsSize];
		int enumeratedCount				= Thread.enumerate(allThreads);
		Thread.UncaughtExceptionHandler tHandler;
		
		for (int i = 0; i < enumeratedCount; i++) {
			tHandler = allThreads[i].getUncaughtExceptionHandler();
		    // A thread with no handler of its own returns its ThreadGroup, which then becomes the
		    // wrapped handler.
		    if ( !(tHandler  instanceof AgentUncaughtExceptionHandler) ) {
		    	Thread.UncaughtExceptionHandler exHandler = new AgentUncaughtExceptionHandler(context, tHandler);
		    	allThreads[i].setUncaughtExceptionHandler(exHandler);
		    }
		}	
	}

}
