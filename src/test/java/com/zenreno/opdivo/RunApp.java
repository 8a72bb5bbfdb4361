package com.zenreno.opdivo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app by hand (mvn test -Dtest=RunApp): MainActivity under Robolectric against the
 * stub server, the web page's calls, a pause and a resume; the stub server prints each call.
 */
public class RunApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> controller = startApp();
		MainActivity activity = controller.get();
		// The URL uses port 8047, which must match StubServer.PORT.
		System.out.println("downloadPdf: " + exec(activity, "downloadPdf", "[\"http://127.0.0.1:8047/files/leaflet.pdf\",\"/leaflet.pdf\"]"));
		System.out.println("invokePdf: " + exec(activity, "invokePdf", "[\"/leaflet.pdf\"]"));
		// Expected to be the intent that opens PdfReader.
		System.out.println("opened: " + nextActivity(activity));
		exec(activity, "sendEvent", "[\"leaflet-opened\"]");
		runServices();
		controller.pause();
		runServices();
		controller.resume();
		runServices();
		// Prints everything received, keyed by kind.
		System.out.println("the stub server received: " + server.received);
	}
}
