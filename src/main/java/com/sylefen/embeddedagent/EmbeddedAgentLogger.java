/*
 * Logging front end for the agent: every level method and alias funnels into log(). log() reads
 * the stored config and drops the message when the agent is disabled, no level is set, or the
 * message ranks below the configured level. Otherwise it writes the message with its tags appended
 * to logcat, then appends an AgentLog entry to the stored log array. Levels are the strings
 * "Debug", "Info", "Warn", "Error" and "Crash", ranked 1 to 5 by levelToInt; wtf and crash both
 * use "Crash".
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class EmbeddedAgentLogger {

	private static final String EATag = "EMBEDDED_AGENT";
	
	public static void crash(String message) {
		wtf(message);
	}
	
	public static void crash(String message, Throwable stacktrace, String... tags) {
		wtf(message, stacktrace, tags);
	}
	
	public static void crash(String message, String... tags) {
		wtf(message, tags);
	}
	
	public static void d(String message) {
		log(message, null, null, "Debug");
	}
	
	/**
	 * Public overloads take the stacktrace before the tags, while log() takes the tags first, so
	 * the arguments are swapped here.
	 */
	public static void d(String message, Throwable stacktrace, String... tags) {
		log(message, tags, stacktrace, "Debug");
	}
	
	public static void d(String message, String... tags) {
		log(message, tags, null, "Debug");
	}
	
	public static void debug(String message) {
		d(message);
	}
	
	public static void debug(String message, Throwable stacktrace, String... tags) {
		d(message, stacktrace, tags);
	}
	
	public static void debug(String message, String... tags) {
		d(message, tags);
	}
	
	
	private static synchronized void deferLogPush(String message, Throwable stacktrace, String level_str, 
			Map<Integer, String> configItems, String sessionStartID, List<String> tags) {		
			// Read-modify-write of the stored log array, one call at a time so no entry is lost.
			AgentLog log 	   = getLogInstance(message, stacktrace, level_str, configItems, sessionStartID, tags);
			// When AgentLog construction failed, getLogInstance returns null and nothing is
			// written, so the entry is silently lost.
			if (log != null) {
				JSONArray newLogs = AgentLogIOHelper.loadLogs(EmbeddedAgent.getContext());
				newLogs.put(log);
				AgentLogIOHelper.writeLogs(EmbeddedAgent.getContext(), newLogs);
			}
	}
	
	
	public static void e(String message) {
		log(message, null, null, "Error");
	}
	
	public static void e(String message, Throwable stacktrace, String... tags) {
		log(message, tags, stacktrace, "Error");
	}
	
	public static void e(String message, String... tags) {
		log(message, tags, null, "Error");
	}
	
	public static void error(String message) {
		e(message);
	}
	
	public static void error(String message, Throwable stacktrace, String... tags) {
		e(message, stacktrace, tags);
	}
	
	public static void error(String message, String... tags) {
		e(message, tags);
	}
	
	private static String formatMessage(String message, List<String> tags) {
		// tags must be non-null; log() always passes a list. Example: "Boot" with [a, b] gives
		// "Boot (tags: [a, b]) " with a trailing space, and an empty list returns the message
		// unchanged.
		if (tags.size() > 0) {
			String tagMsg = message + " (tags: [";
			for (int i = 0; i < tags.size(); i++) {
				tagMsg += tags.get(i);
				if (i < (tags.size() - 1) ) {
					tagMsg += ", ";
				}
			}
			
			message = tagMsg + "]) ";
		}
		
		return message;
	}
	
	private static AgentLog getLogInstance(String message, Throwable stacktrace, String level_str, 
			Map<Integer, String> configItems, String sessionStartID, List<String> tags) {
		AgentLog log = null;
		
		// A JSONException while building the entry is swallowed and turns into the null that
		// deferLogPush skips.
		try {
			log = new AgentLog(EmbeddedAgent.getContext(), configItems, sessionStartID, level_str, message, tags, stacktrace);
		} catch (JSONException e) {
		}

		return log;
	}
	public static void i(String message) {
		log(message, null, null, "Info");
	}

	public static void i(String message, Throwable stacktrace, String... tags) {
		log(message, tags, stacktrace, "Info");
	}

	public static void i(String message, String... tags) {
		log(message, tags, null, "Info");		
	}
	
	public static void info(String message) {
		i(message);		
	}
	
	public static void info(String message, Throwable stacktrace, String... tags) {
		i(message, stacktrace, tags);
	}
	
	public static void info(String message, String... tags) {
		i(message, tags);
	}
	
	protected static int levelToInt(String level) {
		// Matching ignores case, and unknown strings rank 100. A null level throws inside the try
		// and also ends at 100. So an unrecognised message level always passes the filter, while
		// an unrecognised configured level filters out all five known levels.
		int val = 100;
		
		try {
			String modifiedLevel = level.toLowerCase();
			if (modifiedLevel.equals("debug")) {
				val = 1;
			} else if (modifiedLevel.equals("info")) {
				val = 2;
			} else if (modifiedLevel.equals("warn")) {
				val = 3;
			} else if (modifiedLevel.equals("error")) {
				val = 4;
			} else if (modifiedLevel.equals("crash")) {
				val = 5;
			} 		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return val;		
	}
	
	private static void log(String message, String[] tags, Throwable stacktrace, String level) {		
		Map<Integer, String> configItems 	= AgentConfigIOHelper.loadConfig(EmbeddedAgent.getContext());
		String currentAgentlogLevel 		= configItems.get(AgentConfigHelper.AGENT_LOG_LEVEL);
	
		// Example: configured "Warn" ranks 3, so "Info" (2) is skipped because 2 < 3, while
		// "Error" (4) is logged.
		if (shouldNotLog(level, currentAgentlogLevel)) {
		      	Log.d(EATag, "Not logging message to server because message level is: " + level + 
		      			" (" + levelToInt(level) + ") and agent level is: " + currentAgentlogLevel + " (" + 
		      			levelToInt(currentAgentlogLevel) + ")");
		} else {        
			long start = System.currentTimeMillis();
			String sessionStartID 		= 	AgentSessionIOHelper.loadCurrentSessionStartID(EmbeddedAgent.getContext());			
			List<String> tagsList 		= new ArrayList<String>();
			try {
				// The single-argument overloads pass null tags, so Arrays.asList throws and the
				// empty list stays, which formatMessage needs.
				tagsList = Arrays.asList(tags);
			} catch (Exception e) {				
			}
						
			// Logcat gets the tag-annotated text, while the stored entry keeps the raw message and
			// the tags list separately.
			logcatLog(stacktrace, level, formatMessage(message, tagsList));
			deferLogPush(message, stacktrace, level, configItems, sessionStartID, tagsList);          		           
			// The elapsed time includes the synchronized read and write of the stored logs.
			Log.i(EATag, "EALogger took " + Long.toString(System.currentTimeMillis() - start));
		}
	}
	
	private static void logcatLog(Throwable stacktrace, String level_str,
			String eventMessage) {
		
		// Matching here is exact and case-sensitive, unlike levelToInt, so any level string other
		// than the five produced by this class reaches no logcat call.
		if (level_str.equals("Debug")) {
			if (stacktrace != null) {
				Log.d(EATag, eventMessage, stacktrace);
			} else {
				Log.d(EATag, eventMessage);
			}
		} else if (level_str.equals("Info")) {
			if (stacktrace != null) {
				Log.i(EATag, eventMessage, stacktrace);
			} else {
				Log.i(EATag, eventMessage);
			}			
		} else if (level_str.equals("Warn")) {	
			if (stacktrace != null) {
				Log.w(EATag, eventMessage, stacktrace);
			} else {
				Log.w(EATag, eventMessage);
			}
		} else if (level_str.equals("Error")) {
			if (stacktrace != null) {
				Log.e(EATag, eventMessage, stacktrace);
			} else {
				Log.e(EATag, eventMessage);
			}		
		} else if (level_str.equals("Crash")) {
			if (stacktrace != null) {
				Log.wtf(EATag, eventMessage, stacktrace);
			} else {
				Log.wtf(EATag, eventMessage);
			}				
		}
	}
	
	private static void privateLog(String message, String[] tags, Throwable stacktrace, String level) {
	}
	
	protected static void privateLogError(String message) {
		privateLogError(message, null);
	}
	
	protected static void privateLogError(String message, Throwable stacktrace) {
		privateLogError(message, null, stacktrace);
	}
	
	protected static void privateLogError(String message, String[] tags, Throwable stacktrace) {
		privateLog(message, tags, stacktrace, "Error");
	}
	
	private static boolean shouldNotLog(String level, String currentAgentlogLevel) {
		// A null configured level or a disabled agent suppresses every level, so both logcat
		// output and storage are skipped.
		return (!AgentConfigHelper.agentIsEnabled(EmbeddedAgent.getContext()) || currentAgentlogLevel == null || levelToInt(level) < levelToInt(currentAgentlogLevel));
	}

	public static void w(String message) {
		log(message, null, null, "Warn");	
	}
	
	public static void w(String message, Throwable stacktrace, String... tags) {
		log(message, tags, stacktrace, "Warn");	
	}
	
	public static void w(String message, String... tags) {
		log(message, tags, null, "Warn");	
	}
	
	public static void warn(String message) {
		w(message);	
	}
	
	public static void warn(String message, Throwable stacktrace, String... tags) {
		w(message, stacktrace, tags);	
	}
	
	public static void warn(String message, String... tags) {
		w(message, tags);	
	}
	
	/**
	 * "Crash" has the highest rank, so it passes any configured level that levelToInt recognises.
	 */
	public static void wtf(String message) {
		log(message, null, null, "Crash");
	}
	
	public static void wtf(String message, Throwable stacktrace, String... tags) {
		log(message, tags, stacktrace, "Crash");
	}
	
	public static void wtf(String message, String... tags) {
		log(message, tags, null, "Crash");
	}
   
}
