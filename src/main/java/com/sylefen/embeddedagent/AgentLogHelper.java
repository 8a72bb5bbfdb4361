/*
 * Uploads stored logs and clears them once the server accepts them. pushLogs loads the log array
 * and posts it through AgentLoggingConnection. On success it writes back an empty array and sends
 * a local logs-pushed broadcast; on failure it writes the same logs back for a later try.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

class AgentLogHelper {

	private Context context;

	AgentLogHelper(Context context) {
		this.context = context;
	}

	void pushLogs() {
		pushLogs(AgentConfigIOHelper.loadConfig(this.context));
	}

	void pushLogs(Map<Integer, String> config) {
		JSONArray logs = AgentLogIOHelper.loadLogs(this.context);
		
		// Nothing is sent or written when no logs are stored.
		if (logs != null && logs.length() > 0) {
			HttpResponse response = AgentLoggingConnection.makeLogRequest(config, logs);
			
			if (AgentConnection.isSuccessResponse(response)) {
				logs = new JSONArray();
				
				Intent intent = new Intent(EmbeddedAgent.LOGS_PUSHED_COMPLETE_BROADCAST);
				intent.putExtra("status", "agent-success-log-push");
				LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
			} else {
				if(response != null) {
					Log.d("EA", "Failure in pushing logs, response from server was: " + response.getStatusLine().getStatusCode());
				}
				Log.d("EA", "Logs were not pushed. Agent will/can try again later.");
			}
			// Runs after either outcome, so every push rewrites the store and fires the
			// logging-updated broadcast.
			AgentLogIOHelper.writeLogs(this.context, logs);
		}
	}
}
