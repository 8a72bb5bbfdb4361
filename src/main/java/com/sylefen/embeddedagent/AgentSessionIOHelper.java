/*
 * Reads and writes the session state through AgentIOHelper's object load and write, under four
 * fixed keys. Those keys hold the current session id, the session start and end times, and the
 * queue of sessions waiting to be sent. Each loader casts whatever is stored under its key, so a
 * value must be read back as the same type that its writer stored.
 */
package com.sylefen.embeddedagent;

import android.content.Context;

import java.util.Queue;

class AgentSessionIOHelper extends AgentIOHelper {
	private static final String EMBEDDED_AGENT_SESSION_START = "EmbeddedAgentSessionStart";
	private static final String EMBEDDED_AGENT_SESSION_END = "EmbeddedAgentSessionEnd";
	private static final String EMBEDDED_AGENT_SESSION_ID = "EmbeddedAgentSessionID";
	private static final String EMBEDDED_AGENT_SESSIONS = "EmbeddedAgentSessions";

	public static String loadCurrentSessionStartID(Context context) {
		return (String) loadObject(context, EMBEDDED_AGENT_SESSION_ID);
	}

	/**
	 * The boxed Long return lets a null from loadObject pass through the cast; writeSessionEnd
	 * stores an autoboxed Long, which this cast expects.
	 */
	public static Long loadSessionEnd(Context context) {
		return (Long) loadObject(context, EMBEDDED_AGENT_SESSION_END);
	}

	/**
	 * The unchecked cast assumes the object stored under this key is a queue of AgentSession,
	 * which is what writeSessions stores.
	 */
	@SuppressWarnings("unchecked")
	public static Queue<AgentSession> loadSessions(Context context) {
		return (Queue<AgentSession>) loadObject(context, EMBEDDED_AGENT_SESSIONS);
	}

	public static Long loadSessionStart(Context context) {
		return (Long) loadObject(context, EMBEDDED_AGENT_SESSION_START);
	}

	public static void writeCurrentSessionID(Context context, String sessionID) {
		writeObject(context, EMBEDDED_AGENT_SESSION_ID, sessionID);
	}

	public static void writeSessionEnd(Context context, long end) {
		writeObject(context, EMBEDDED_AGENT_SESSION_END, end);
	}

	public static void writeSessions(Context context, Queue<AgentSession> sessions) {
		writeObject(context, EMBEDDED_AGENT_SESSIONS, sessions);
	}

	public static void writeSessionStart(Context context, long start) {
		writeObject(context, EMBEDDED_AGENT_SESSION_START, start);
	}
}
