/*
 * Robolectric tests of the agent's configuration path, run against a test server whose settings
 * shape its replies and which records the requests it gets per endpoint. They cover settings taken
 * from resources or from configureAgentWithAppID options, registration and updates on resume, the
 * disabled-device and enforced-version replies, and reading configuration groups. Each test drives
 * the agent with startApp, onResume and runServices. It then checks the stored config map by
 * integer key, the recorded requests, and the broadcasts or activities that followed.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sylefen.sdk.util.UpgradeDialogActivity;
import com.zenreno.opdivo.AppTestBase;
import com.zenreno.opdivo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class AgentConfigTest extends AppTestBase {

	/**
	 * Called again for each assertion, so the value checked is the one loaded after the last
	 * runServices.
	 */
	private Map<Integer, String> config() {
		return AgentConfigIOHelper.loadConfig(app);
	}

	/** Makes the next resume's update due, as if the update frequency had passed. */
	private void makeUpdateDue() {
		Map<Integer, String> config = config();
		// The edited map must be written back through writeConfig for the change to reach storage.
		config.put(0, "0");
		AgentConfigIOHelper.writeConfig(app, config);
	}

	/**
	 * Registers a local receiver for the action and returns a list that the receiver keeps filling
	 * with each broadcast's "status" extra. Callers register before startApp so that the first
	 * broadcast is counted.
	 */
	private List<String> broadcasts(String action) {
		final List<String> statuses = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("status"));
			}
		}, new IntentFilter(action));
		return statuses;
	}

	/**
	 * runServices follows so that the work onResume starts in services has run before the caller
	 * asserts.
	 */
	private void resume() {
		EmbeddedAgent.onResume(app);
		runServices();
	}

	@Test
	public void configureAgentStoresTheSettingsFromResources() {
		// The values from resources are stored as strings, e.g. "false", and the endpoint comes
		// back with a trailing slash.
		startApp();
		assertEquals(app.getString(R.string.EmbeddedAgent_applicationID), config().get(1));
		assertEquals("http://127.0.0.1:8047/", config().get(13));
		assertEquals(".1", config().get(2));
		assertEquals("10", config().get(3));
		assertEquals("false", config().get(4));
		assertEquals("Production", config().get(17));
	}

	@Test
	public void configureWithAppIdAppliesOptionsOrDefaults() {
		// Without options, key 2 gets the same ".1" that the resource-based test sees.
		EmbeddedAgent.configureAgentWithAppID(app, "first");
		runServices();
		assertEquals("first", config().get(1));
		assertEquals(".1", config().get(2));

		// Options passed by name replace the defaults: key 2 becomes "2", the endpoint given
		// without a slash is stored with one, and key 3 still holds "10".
		Map<String, String> options = new HashMap<String, String>();
		options.put("ConfigurationUpdateFrequency", "2");
		options.put("DelayDataUploadInterval", "-1");
		options.put("ConfigurationEndpoint", "http://127.0.0.1:8047");
		EmbeddedAgent.configureAgentWithAppID(app, "first", options);
		runServices();
		assertEquals("2", config().get(2));
		assertEquals("10", config().get(3));
		assertEquals("http://127.0.0.1:8047/", config().get(13));
	}

	@Test
	public void switchingAppIdKeepsTheAgentIdAndRestoresOneUsedBefore() {
		startApp();
		assertEquals("agent-1", config().get(6));
		EmbeddedAgent.configureAgentWithAppID(app, "first");
		runServices();
		// Changing the app id to "first" keeps the agent id from the first registration, and
		// firstTimeCheck is still true.
		assertEquals("agent-1", config().get(6));
		assertTrue(AgentIOHelper.firstTimeCheck(app));

		EmbeddedAgent.configureAgentWithAppID(app, "second");
		runServices();
		// Switching to "second" and resuming gives a new agent id.
		resume();
		assertEquals("agent-2", config().get(6));

		EmbeddedAgent.configureAgentWithAppID(app, "first");
		runServices();
		assertEquals("first", config().get(1));
		// Switching back to "first" restores the agent id used with it before, and firstTimeCheck
		// is now false.
		assertEquals("agent-1", config().get(6));
		assertFalse(AgentIOHelper.firstTimeCheck(app));
	}

	@Test
	public void resumeRegistersThenUpdatesWhenDue() throws Exception {
		// Registered before startApp so that the broadcast from the first configuration is
		// counted.
		List<String> statuses = broadcasts(EmbeddedAgent.AGENT_CONFIGURATION_COMPLETE_BROADCAST);
		startApp();
		// Startup sends exactly one registration request, carrying the app id from resources.
		assertEquals(1, server.received("agent").size());
		assertEquals("opdivo-app", new JSONObject(server.received("agent").get(0)).getString("app_id"));
		assertEquals("agent-1", config().get(6));
		assertTrue(AgentConfigHelper.agentIsEnabled(app));
		assertEquals("debug", config().get(7));
		assertEquals("http://127.0.0.1:8047/", config().get(8));
		assertEquals("http://127.0.0.1:8047/", config().get(9));
		assertTrue(Math.abs(Long.parseLong(config().get(12))) <= 1);
		assertEquals(1, statuses.size());

		// A changed server setting has no effect on a plain resume: no new request is made, and
		// the level stays "debug".
		server.settings.put("agent_log_level", "warn");
		resume();
		assertEquals(1, server.received("agent").size());
		assertEquals("debug", config().get(7));

		// Once an update is due, the resume sends a second request and picks up "warn". The two
		// resumes together added two broadcasts, so 1 + 2 = 3.
		makeUpdateDue();
		resume();
		assertEquals(2, server.received("agent").size());
		assertEquals("warn", config().get(7));
		assertEquals(3, statuses.size());
	}

	@Test
	public void disabledDeviceIsNotifiedAndTheProcessEnds() throws Exception {
		// With device_enabled false, startup posts one notification with the server's text and
		// keeps that text under key 24. It also ends the process, which ShadowProcess records
		// instead of really killing the test run.
		server.settings.put("device_enabled", "false");
		startApp();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(R.drawable.icon, notification.icon);
		assertEquals("Opdivo", shadowOf(notification).getContentTitle().toString());
		assertEquals("This device may no longer run Opdivo.", shadowOf(notification).getContentText().toString());
		assertEquals("This device may no longer run Opdivo.", config().get(24));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void enforcedVersionPromptsWithNoThanksUntilTheIgnoreLimitIsPassed() throws Exception {
		// An active version of "2.0" with an ignore limit of 0 prompts at startup, with No Thanks
		// shown.
		server.settings.put("enforce_active_version", true);
		server.settings.getJSONObject("version_management").put("active_version", "2.0").put("ignore_upgrade_limit", 0);
		startApp();
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(UpgradeDialogActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("Please upgrade Opdivo.", prompt.getStringExtra("CUSTOM_MESSAGE"));
		UpgradeDialogActivity dialog = Robolectric.buildActivity(UpgradeDialogActivity.class, prompt).setup().get();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade_no_thanks).getVisibility());

		// A resume right after does not prompt again.
		resume();
		assertNull(shadowOf(app).getNextStartedActivity());

		// Setting key 21 to 2 * 60 * 60 * 1000 = 7200000 ms before now makes the next resume
		// prompt again. This time No Thanks is hidden, and back does not finish the dialog.
		Map<Integer, String> config = config();
		config.put(21, String.valueOf(System.currentTimeMillis() - 2 * 60 * 60 * 1000));
		AgentConfigIOHelper.writeConfig(app, config);
		resume();
		prompt = shadowOf(app).getNextStartedActivity();
		// A default of true makes this assertion fail, rather than pass, if the extra is missing.
		assertFalse(prompt.getBooleanExtra("NO_BUTTON_OPTION", true));
		dialog = Robolectric.buildActivity(UpgradeDialogActivity.class, prompt).setup().get();
		assertEquals(View.GONE, dialog.findViewById(R.id.upgrade_no_thanks).getVisibility());
		dialog.onBackPressed();
		assertFalse(dialog.isFinishing());
	}

	@Test
	public void configurationGroupsAreFetchedAndRead() throws Exception {
		List<String> statuses = broadcasts(EmbeddedAgent.CONFIG_GROUPS_COMPLETE_BROADCAST);
		// Item 3 gets a date string before startup so that the date reader can be checked against
		// a fixed instant.
		server.settings.getJSONArray("configuration_groups").getJSONObject(0).getJSONArray("items").getJSONObject(3)
				.put("value", "2026-12-01 12:30:00:0000 UTC");
		startApp();
		assertEquals(1, statuses.size());
		assertArrayEquals(new String[] { "Reader" }, EmbeddedAgent.configurationGroupNames());
		// The group has five keys, and "pages" reads as "12" through the map and object readers
		// but as 12f through the number reader.
		assertEquals(5, EmbeddedAgent.allKeysForConfigurationGroup("Reader").length);
		assertEquals("12", EmbeddedAgent.configurationGroupAsMap("Reader").get("pages"));
		assertEquals("Opdivo leaflets", EmbeddedAgent.configurationStringForKey("title", "Reader"));
		assertEquals(12f, EmbeddedAgent.configurationNumberForKey("pages", "Reader"), 0f);
		assertTrue(EmbeddedAgent.configurationBoolForKey("offline", "Reader"));
		// 2026-12-01 12:30:00 UTC is 20788 days plus 45000 s after the epoch, i.e. 1796128200 s,
		// or 1796128200000 ms.
		assertEquals(1796128200000L, EmbeddedAgent.configurationDateForKey("launch", "Reader").getTime());
		assertEquals("12", EmbeddedAgent.configurationObjectForKey("pages", "Reader"));
		// The stored file bytes must equal the bytes of stubs/files/leaflet.pdf.
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/leaflet.pdf").toPath()),
				EmbeddedAgent.configurationFileForKey("leaflet", "Reader"));
	}

	@Test
	public void readersFallBackToTheirDefaults() {
		startApp();
		// A reader returns its default when the item does not read as its type. "pages" reads as a
		// number above, so the string reader gives "d", and the non-string readers give their
		// defaults, or null for the date, on "title".
		assertEquals("d", EmbeddedAgent.configurationStringForKey("pages", "Reader", "d"));
		assertEquals(1f, EmbeddedAgent.configurationNumberForKey("title", "Reader", 1f), 0f);
		assertFalse(EmbeddedAgent.configurationBoolForKey("title", "Reader", false));
		assertNull(EmbeddedAgent.configurationDateForKey("title", "Reader"));
		assertArrayEquals(new byte[] { 1 }, EmbeddedAgent.configurationFileForKey("title", "Reader", new byte[] { 1 }));
		assertEquals("d", EmbeddedAgent.configurationObjectForKey("none", "Reader", "d"));
		// An unknown key or group also gives the default, while the group-wide readers return null
		// for an unknown group.
		assertEquals("d", EmbeddedAgent.configurationStringForKey("title", "None", "d"));
		assertNull(EmbeddedAgent.allKeysForConfigurationGroup("None"));
		assertNull(EmbeddedAgent.configurationGroupAsMap("None"));
	}

	@Test
	public void onlyNewOrChangedGroupsAreFetchedAgain() throws Exception {
		// Startup fetches the group once, and a due update with the group unchanged fetches
		// nothing more.
		startApp();
		assertEquals(1, server.received("configuration").size());
		makeUpdateDue();
		resume();
		assertEquals(1, server.received("configuration").size());

		// With its updated_at and name changed, the group is fetched again on the next due update,
		// and the new name replaces the old one.
		JSONObject group = server.settings.getJSONArray("configuration_groups").getJSONObject(0);
		group.put("updated_at", "2026-12-02 10:00:00").put("name", "Viewer");
		group.getJSONArray("items").getJSONObject(0).put("value", "New leaflets");
		makeUpdateDue();
		resume();
		assertEquals(2, server.received("configuration").size());
		assertArrayEquals(new String[] { "Viewer" }, EmbeddedAgent.configurationGroupNames());
		assertEquals("New leaflets", EmbeddedAgent.configurationStringForKey("title", "Viewer"));
	}
}
