/*
 * Tracks app sessions from pause and resume intents. A pause records an end time, and a resume
 * decides whether the gap since that end began a new session. If it did, the previous session is
 * queued with its duration, start and location, and a new start time and id are stored. Queued
 * sessions are then sent in order, and logs are pushed only if every send succeeded.
 */
package com.sylefen.embeddedagent;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;

public class AgentSessionService extends AgentService {

	private void handleLogs(HashMap<Integer, String> config) {
		new AgentLogHelper(this.getApplicationContext()).pushLogs(config);
	}

	private void onPauseSessionCheck() {
		AgentSessionIOHelper.writeSessionEnd(this, System.currentTimeMillis());
	}

	private void onResumeSessionCheck() {
		// Each resume clears the unhandled-exception flag.
		AgentLogIOHelper.setHasCaughtUnhandled(this, false);
		Long currentTime = System.currentTimeMillis();

		Long sessionStart = AgentSessionIOHelper.loadSessionStart(this);
		if (sessionStart == null) {
			// No start time stored yet, use the current time
			AgentSessionIOHelper.writeSessionStart(this, currentTime);
			sessionStart = currentTime;
		}

		String sessionID = AgentSessionIOHelper.loadCurrentSessionStartID(this);
		if (sessionID == null) {
			// We're just beginning, start a session ID
			sessionID = AgentSessionHelper.generateUUID();
			AgentSessionIOHelper.writeCurrentSessionID(this, sessionID);
		}

		Long sessionEnd = AgentSessionIOHelper.loadSessionEnd(this);

		// Don't mark a new session unless they have paused for more than 5 seconds
		if (sessionEnd != null && currentTime - sessionEnd > 5000) {
			AgentSession data = new AgentSession();
			// Integer division gives whole seconds: a start of 10,000 and an end of 70,500 give
			// 60.
			data.setDuration((sessionEnd - sessionStart) / 1000);
			data.setStartTime(sessionStart);
			data.setStartTimeEpochSeconds(AgentConfigHelper.getSafeEpochOffset(AgentConfigIOHelper.loadConfig(this)) + sessionStart / 1000);
			data.setUuid(sessionID);

			double[] location = AgentEnvironmentHelper.getGPS(this);
			if (location != null) {
				data.setLocation(location);
			}

			// A session shorter than one second has duration 0 and is dropped instead of queued.
			if (data.getDuration() > 0) {
				Queue<AgentSession> sessions = AgentSessionIOHelper.loadSessions(this);
				if (sessions == null) {
					sessions = new LinkedList<AgentSession>();
				}
				sessions.offer(data);
				AgentSessionIOHelper.writeSessions(this, sessions);
			}

			AgentSessionIOHelper.writeSessionStart(this, currentTime);
			AgentSessionIOHelper.writeCurrentSessionID(this, AgentSessionHelper.generateUUID());
		}

		Queue<AgentSession> sessions = AgentSessionIOHelper.loadSessions(this);
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);
		boolean isOnline = true;
		if (sessions != null && config != null) {
			// Sends the head of the queue first and removes it only on success, so order is kept
			// and the first failure stops the loop.
			while (isOnline && sessions.peek() != null) {
				HttpResponse response = AgentSessionConnection.makeSessionRequest(config, sessions.peek());
				if (AgentConnection.isSuccessResponse(response)) {
					sessions.poll();
				} else {
					isOnline = false;
				}
			}
			// Written back after the loop so that unsent sessions survive for the next resume.
			AgentSessionIOHelper.writeSessions(this, sessions);

			Log.d("EA", "About to handle logs. Is there a live connection? " + isOnline);
			// Logs are pushed only when no session send failed, so a failed session send is
			// treated as being offline.
			if (isOnline) {
				handleLogs(config);
			}
		}

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		if (intent.getStringExtra("type").equals("resume")) {
			onResumeSessionCheck();
		} else if (intent.getStringExtra("type").equals("pause")) {
			onPauseSessionCheck();
		} else {
			System.out.println("Session Service not provided valid type");
		}
	}
}
