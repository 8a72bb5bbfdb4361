/*
 * Pushes stored logs whenever it receives an intent. The intent's contents are ignored, and config
 * is loaded fresh for each push.
 */
package com.sylefen.embeddedagent;

import android.app.IntentService;
import android.content.Intent;

public class AgentLogService extends IntentService {

	public AgentLogService() {
		super("AgentLogService");
	}

	public AgentLogService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		AgentLogHelper helper = new AgentLogHelper(this);
		helper.pushLogs();
	}
}
