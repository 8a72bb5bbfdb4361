package com.zenreno.opdivo;

import android.os.Bundle;

import com.sylefen.embeddedagent.EmbeddedAgent;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova's activity, with the embedded agent told of each start, resume and
 * pause.
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configured before the page loads. onResume also follows this first create, so the
		// agent's first resume comes after configuration.
		EmbeddedAgent.configureAgent(this);
		loadUrl(launchUrl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EmbeddedAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EmbeddedAgent.onPause(this);
	}
}
