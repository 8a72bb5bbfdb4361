/*
 * Checks the embedded agent's session reporting, log storage and pushing, and crash handling. Each
 * test calls the agent's lifecycle and logger methods and runs the services they start with
 * runServices. It then reads what the stub server recorded or what the agent left in its log and
 * session stores. Every test starts from a freshly launched app, and config changes are written
 * through AgentConfigIOHelper before anything is logged.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.zenreno.opdivo.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AgentSessionLogTest extends AppTestBase {

	@Before
	public void start() {
		// JUnit runs AppTestBase's startServer before this, so the server is already reset and app
		// set when startApp launches MainActivity and runs the services it starts.
		startApp();
	}

	/**
	 * Joins the "logs" arrays of every log body the server recorded, in the order received, so
	 * index 0 is the first entry of the first push; with no pushes it returns an empty array.
	 */
	private JSONArray pushedLogs() throws Exception {
		JSONArray logs = new JSONArray();
		for (String body : server.received("log")) {
			JSONArray pushed = new JSONObject(body).getJSONArray("logs");
			for (int i = 0; i < pushed.length(); i++) {
				logs.put(pushed.get(i));
			}
		}
		return logs;
	}

	@Test
	public void aPauseOfOverFiveSecondsSendsTheSessionThenTheLogs() throws Exception {
		// Read before the pause so the later session report can be matched to the id that was
		// current then.
		String sessionId = AgentSessionIOHelper.loadCurrentSessionStartID(app);
		EmbeddedAgent.onPause(app);
		runServices();
		EmbeddedAgent.onResume(app);
		runServices();
		// A pause followed at once by a resume is expected to report no session.
		assertEquals(0, server.received("session").size());

		// Logged before the long gap, so it is expected as the first entry pushed once the session
		// is reported.
		EmbeddedAgentLogger.e("kept for the next push");
		long now = System.currentTimeMillis();
		// Worked numbers: a start 20000 ms and an end 8000 ms before now give a 12 s session, sent
		// as duration=12, and an 8 s gap before this resume; start_time_epoch is (now - 20000) /
		// 1000 in whole seconds.
		AgentSessionIOHelper.writeSessionStart(app, now - 20000);
		AgentSessionIOHelper.writeSessionEnd(app, now - 8000);
		EmbeddedAgent.onResume(app);
		runServices();
		assertEquals(1, server.received("session").size());
		// The body holds encoded key=value pairs, so it is decoded before the contains checks.
		String session = Uri.decode(server.received("session").get(0));
		assertTrue(session.contains("duration=12"));
		assertTrue(session.contains("uuid=" + sessionId));
		assertTrue(session.contains("start_time_epoch=" + (now - 20000) / 1000));
		// The report is expected to carry the old id while the current id has changed.
		assertFalse(sessionId.equals(AgentSessionIOHelper.loadCurrentSessionStartID(app)));
		assertEquals("kept for the next push", pushedLogs().getJSONObject(0).getString("message"));
	}

	@Test
	public void logsAtOrAboveTheAgentLevelArePushedBySendLogs() throws Exception {
		final List<String> pushes = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pushes.add(intent.getStringExtra("status"));
			}
		}, new IntentFilter(EmbeddedAgent.LOGS_PUSHED_COMPLETE_BROADCAST));
		// After "warn" is written under key 7, the push below is expected to hold the warning and
		// the crash but not the info entry.
		java.util.Map<Integer, String> config = AgentConfigIOHelper.loadConfig(app);
		config.put(7, "warn");
		AgentConfigIOHelper.writeConfig(app, config);

		EmbeddedAgentLogger.info("skipped");
		// The non-ASCII text checks that the message comes back unchanged through storage and the
		// JSON push.
		EmbeddedAgentLogger.w("warned: Übersicht 概要", "reader");
		EmbeddedAgentLogger.crash("crashed", new IllegalStateException("boom"));
		// The server's log bodies are read only after runServices has run what sendLogs started.
		EmbeddedAgent.sendLogs();
		runServices();
		JSONArray logs = pushedLogs();
		assertEquals(2, logs.length());
		assertEquals("Warn", logs.getJSONObject(0).getString("level"));
		assertEquals("warned: Übersicht 概要", logs.getJSONObject(0).getString("message"));
		assertEquals("reader", logs.getJSONObject(0).getJSONArray("tags").getString(0));
		assertTrue(logs.getJSONObject(1).getString("stack_trace").contains("boom"));
		// One completion broadcast per push, and the stored logs are expected to be emptied once
		// pushed.
		assertEquals(1, pushes.size());
		assertEquals(0, AgentLogIOHelper.loadLogs(app).length());
	}

	@Test
	public void aDisabledAgentStoresNoLogs() throws Exception {
		java.util.Map<Integer, String> config = AgentConfigIOHelper.loadConfig(app);
		// With "false" under key 5, even a wtf entry is expected not to be stored; no services are
		// run, so the store is read directly.
		config.put(5, "false");
		AgentConfigIOHelper.writeConfig(app, config);
		EmbeddedAgentLogger.wtf("lost");
		assertEquals(0, AgentLogIOHelper.loadLogs(app).length());
	}

	@Test
	public void onlyTheFirstUncaughtExceptionIsLoggedAndEachIsHandedOn() throws Exception {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// Set before onResume so that the handler the agent installs has this one to hand
		// exceptions on to; handedOn records what reaches it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handedOn.add(ex);
			}
		});
		EmbeddedAgent.onResume(app);
		runServices();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof AgentUncaughtExceptionHandler);

		// The logged message is expected to name the root cause, not only the outer exception.
		RuntimeException first = new RuntimeException("outer", new IllegalStateException("root"));
		handler.uncaughtException(Thread.currentThread(), first);
		// The first exception is expected to start AgentSessionService before any other service,
		// and to leave a stored session end.
		assertEquals(AgentSessionService.class, runServices().get(0));
		// A second exception is expected to be handed on but not logged, leaving one Crash entry.
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("second"));
		// The default handler is JVM-wide, so it is cleared here; otherwise the agent's handler
		// and handedOn would stay in place for later tests in the same JVM.
		Thread.setDefaultUncaughtExceptionHandler(null);

		JSONArray logs = AgentLogIOHelper.loadLogs(app);
		assertEquals(1, logs.length());
		assertEquals("Crash", logs.getJSONObject(0).getString("level"));
		assertTrue(logs.getJSONObject(0).getString("message").contains("root"));
		assertTrue(AgentSessionIOHelper.loadSessionEnd(app) != null);
		assertEquals(2, handedOn.size());
		assertEquals(first, handedOn.get(0));
	}
}
