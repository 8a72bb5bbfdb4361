package com.sylefen.embeddedagent;

import android.app.IntentService;
import android.content.Intent;

/**
 * The base of the agent's services. The platform may start a service in a fresh process, where
 * no configure or lifecycle call has set the agent's context yet; the service's own application
 * context stands in for it then.
 */
public abstract class AgentService extends IntentService {

	public AgentService() {
		super("EmbeddedAgent");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only fills a missing context, so one set by configure or a lifecycle call is never
		// replaced.
		if (EmbeddedAgent.getContext() == null) {
			EmbeddedAgent.setContext(getApplicationContext());
		}
	}
}
