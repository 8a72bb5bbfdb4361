/*
 * Makes random UUID strings for ids and passes pause and resume on to AgentSessionService. Each
 * call starts that service with an intent whose "type" extra is "pause" or "resume".
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

class AgentSessionHelper {

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	public static void onPauseSessionCheck(Context c) {
		startSessionService(c, "pause");
	}

	public static void onResumeSessionCheck(Context c) {
		startSessionService(c, "resume");
	}

	/**
	 * Every call starts the service with a new intent.
	 */
	private static void startSessionService(Context c, String type) {
		Intent sessionServiceIntent = new Intent(c, AgentSessionService.class);
		sessionServiceIntent.putExtra("type", type);
		c.startService(sessionServiceIntent);
	}
}
