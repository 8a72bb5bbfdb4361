/*
 * Checks that launching MainActivity registers BMSPlugin with Cordova's plugin manager and starts
 * the agent's config and session services with one agent registration on the stub server, and that
 * a pause runs the session service first.
 */
package com.zenreno.opdivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sylefen.embeddedagent.AgentConfigService;
import com.sylefen.embeddedagent.AgentSessionService;
import com.zenreno.plugins.BMSPlugin;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startLoadsThePluginAndHandsResumeAndPauseToTheAgent() throws Exception {
		// Built directly rather than through startApp, so the list runServices returns shows
		// exactly the services the launch started.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(webView(controller.get()).getPluginManager().getPlugin("BMSPlugin") instanceof BMSPlugin);

		List<Class<?>> ran = runServices();
		assertTrue(ran.contains(AgentConfigService.class));
		assertTrue(ran.contains(AgentSessionService.class));
		assertEquals(1, server.received("agent").size());

		controller.pause();
		assertEquals(AgentSessionService.class, runServices().get(0));
	}
}
