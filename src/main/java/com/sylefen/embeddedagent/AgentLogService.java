package com.sylefen.embeddedagent;

import android.app.IntentService;
import android.content.Intent;

/**
 * Has no no-argument constructor, which the platform needs to instantiate a service.
 */
class AgentLogService extends IntentService {

	public AgentLogService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		AgentLogHelper helper = new AgentLogHelper(this);
		helper.pushLogs();
	}
}
