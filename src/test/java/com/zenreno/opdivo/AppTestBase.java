package com.zenreno.opdivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server: services are run as the platform runs
 * a started service, and the web page's calls go through Cordova's own bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String ORIGIN = "file:///android_asset/www/index.html";
	/**
	 * Static so that the port is bound once per JVM; each test only resets it.
	 */
	protected static StubServer server;
	protected Application app;
	private int calls;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new StubServer(StubServer.PORT);
		}
		server.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the app as the launcher does and runs the services it starts. */
	protected ActivityController<MainActivity> startApp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		runServices();
		return controller;
	}

	/** Runs every started service, and those they start, returning the classes run. */
	@SuppressWarnings("unchecked")
	protected List<Class<?>> runServices() {
		List<Class<?>> ran = new ArrayList<Class<?>>();
		Intent intent;
		// Loops until none is left, so services started by a service are run as well.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
				ran.add(cls);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Idled after each service so that its posted work finishes before the next service
			// starts.
			idle();
		}
		return ran;
	}

	protected static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Loopers whose thread has died are skipped; the main looper is idled last.
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calls the plugin as cordova.js does through the prompt bridge, once for each args given
	 * before any answer is read, and returns the messages sent back, the callback ids written as
	 * THIS, THIS2, THIS3...
	 */
	protected String exec(CordovaActivity activity, String action, String... args) throws Exception {
		CordovaBridge bridge = bridge(activity);
		// The bridge answers gap_init with the secret that every later call must carry.
		String secret = bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0");
		String answer = "";
		// Calls keep counting across exec calls in a test, so each callback id is new; first is
		// the id of this call's first callback.
		int first = calls + 1;
		for (String each : args) {
			answer += bridge.promptOnJsPrompt(ORIGIN, each, "gap:[" + secret + ",\"BMSPlugin\",\"" + action + "\",\"BMSPlugin" + (++calls) + "\"]");
		}
		// Polls for up to 150 × 20 ms = 3 s until every callback id has answered; after that,
		// whatever arrived is returned.
		for (int i = 0; i < 150 && !answeredFrom(answer, first); i++) {
			idle();
			Thread.sleep(20);
			answer += bridge.promptOnJsPrompt(ORIGIN, "0", "gap_poll:" + secret);
		}
		for (int id = first; id <= calls; id++) {
			// With first = 4, BMSPlugin4 becomes THIS and BMSPlugin5 becomes THIS2.
			answer = answer.replace(" BMSPlugin" + id + " ", id == first ? " THIS " : " THIS" + (id - first + 1) + " ");
		}
		return answer;
	}

	private boolean answeredFrom(String answer, int first) {
		for (int id = first; id <= calls; id++) {
			// The spaces keep BMSPlugin1 from matching inside BMSPlugin12.
			if (!answer.contains(" BMSPlugin" + id + " ")) {
				return false;
			}
		}
		return true;
	}

	protected static Object field(Object owner, Class<?> declaring, String name) throws Exception {
		Field field = declaring.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	protected static CordovaWebView webView(CordovaActivity activity) throws Exception {
		// Read by reflection, so a rename of this private Cordova field breaks every exec.
		return (CordovaWebView) field(activity, CordovaActivity.class, "appView");
	}

	private static CordovaBridge bridge(CordovaActivity activity) throws Exception {
		Object engine = webView(activity).getEngine();
		return (CordovaBridge) field(engine, engine.getClass(), "bridge");
	}

	protected static Intent nextActivity(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
