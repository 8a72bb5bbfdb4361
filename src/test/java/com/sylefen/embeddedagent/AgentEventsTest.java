/*
 * Robolectric tests of event sending, with startApp run before each test. They check a plain event
 * with tags and extras, an event kept while the server refuses data and sent on the next resume, a
 * timed event sent with its duration, and a timed event dropped by a pause.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenreno.opdivo.AppTestBase;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AgentEventsTest extends AppTestBase {

	@Before
	public void start() {
		startApp();
	}

	@Test
	public void sendEventReachesTheServerWithTagsAndExtras() throws Exception {
		// The non-ASCII name checks that it reaches the server unchanged, and the extras map comes
		// back as the "userinfo" object.
		EmbeddedAgent.sendEvent("opened Übersicht 概要", Arrays.asList("pdf"), Collections.singletonMap("page", "3"));
		runServices();
		JSONObject event = new JSONObject(server.received("event").get(0));
		assertEquals("opened Übersicht 概要", event.getString("name"));
		assertEquals("pdf", event.getJSONArray("tags").getString(0));
		assertEquals("3", event.getJSONObject("userinfo").getString("page"));
	}

	@Test
	public void aFailedSendIsKeptAndResentOnResume() throws Exception {
		// With accept_data false the send fails and the server records nothing.
		server.settings.put("accept_data", false);
		EmbeddedAgent.sendGenericEvent("offline");
		runServices();
		assertEquals(0, server.received("event").size());

		// Once the server accepts again, onResume sends the kept event and leaves the
		// finished-events store empty.
		server.settings.put("accept_data", true);
		EmbeddedAgent.onResume(app);
		runServices();
		assertEquals("offline", new JSONObject(server.received("event").get(0)).getString("name"));
		assertEquals(0, AgentEventsIOHelper.loadFinishedEvents(app).length());
	}

	@Test
	public void endTimedEventSendsTheEventWithItsDuration() throws Exception {
		String id = EmbeddedAgent.startTimedEvent("reading", "pdf");
		// Sleeping 50 ms gives a duration of at least 0.05, since finish divides the elapsed
		// milliseconds by 1000.0; the bound of 10 leaves room for a slow run.
		Thread.sleep(50);
		EmbeddedAgent.endTimedEvent(id, "done");
		runServices();
		JSONObject event = new JSONObject(server.received("timed_event").get(0));
		assertEquals("reading", event.getString("name"));
		// There are two tags: "pdf" from the start call and "done" from the end call.
		assertEquals(2, event.getJSONArray("tags").length());
		double duration = event.getDouble("duration");
		assertTrue(duration >= 0.05 && duration < 10);
	}

	@Test
	public void pauseDropsUnfinishedTimedEvents() {
		// A pause between start and end means nothing reaches the timed_event endpoint.
		String id = EmbeddedAgent.startTimedEvent("reading");
		EmbeddedAgent.onPause(app);
		EmbeddedAgent.endTimedEvent(id);
		runServices();
		assertEquals(0, server.received("timed_event").size());
	}
}
