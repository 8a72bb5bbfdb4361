/*
 * Drives BMSPlugin's downloadPdf, invokePdf, sendEvent and appUpdate actions through Cordova's
 * prompt bridge with exec. Each test then checks the answer strings, the files under the
 * activity's files dir, the activities started and what the stub server recorded. Downloads come
 * from stubs/files by way of the stub server, or from a local socket that breaks off mid-answer.
 * Each test gets a freshly launched app and reloaded server settings from the @Before methods.
 */
package com.zenreno.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.joanzapata.pdfview.PDFView;
import com.sylefen.sdk.util.UpgradeDialogActivity;
import com.zenreno.opdivo.AppTestBase;
import com.zenreno.opdivo.MainActivity;
import com.zenreno.opdivo.Utility;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BMSPluginTest extends AppTestBase {
	private static final String PDF_URL = "http://127.0.0.1:8047/files/leaflet.pdf";
	/**
	 * Answers expected for the first call of an exec, whose callback id exec rewrites as THIS.
	 */
	private static final String OK = "S01 THIS ";
	private static final String ERROR = "F09 THIS ";
	private MainActivity activity;

	@Before
	public void start() {
		activity = startApp().get();
	}

	@Test
	public void downloadPdfFetchesIntoFilesDirAndAnswersARepeatAtOnce() throws Exception {
		// Both calls are sent before any answer is read; the second, THIS2, fetches the same URL
		// under another name while the first may still be running.
		String answers = exec(activity, "downloadPdf", "[\"" + PDF_URL + "\",\"/leaflet.pdf\"]", "[\"" + PDF_URL + "\",\"/copy.pdf\"]");
		assertTrue(answers.contains(OK) && answers.contains("S01 THIS2 "));
		File pdf = new File(activity.getFilesDir(), "leaflet.pdf");
		// The saved file is expected to have the same length as the one the stub server serves.
		assertEquals(new File("stubs/files/leaflet.pdf").length(), pdf.length());

		// After the file is deleted, a repeat of the same URL is still expected to succeed yet
		// write nothing, so the plugin is expected to answer it without fetching again.
		pdf.delete();
		assertTrue(exec(activity, "downloadPdf", "[\"" + PDF_URL + "\",\"/leaflet.pdf\"]").contains(OK));
		assertFalse(pdf.exists());
	}

	@Test
	public void downloadPdfAnswersErrorWhenTheFileCannotBeHad() throws Exception {
		// The stub server answers 404 for a file it does not have, and no empty file is expected
		// to be left behind.
		assertTrue(exec(activity, "downloadPdf", "[\"http://127.0.0.1:8047/files/none.pdf\",\"/none.pdf\"]").contains(ERROR));
		assertFalse(new File(activity.getFilesDir(), "none.pdf").exists());
		// A name starting with /../ would land beside the files dir, so it is expected to be
		// refused with nothing written there.
		assertTrue(exec(activity, "downloadPdf", "[\"" + PDF_URL + "\",\"/../outside.pdf\"]").contains(ERROR));
		assertFalse(new File(activity.getFilesDir().getParentFile(), "outside.pdf").exists());
		assertTrue(exec(activity, "downloadPdf", "[\"not a url\",\"/bad.pdf\"]").contains(ERROR));
		// An answer that breaks off must give an error and leave no partial file.
		assertTrue(exec(activity, "downloadPdf", "[\"" + breakingOffUrl() + "\",\"/broken.pdf\"]").contains(ERROR));
		assertFalse(new File(activity.getFilesDir(), "broken.pdf").exists());
	}

	/** A server on this machine whose answers break off after 1000 bytes, as a lost network does. */
	private static String breakingOffUrl() throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback only; the 5 s timeout makes
		// accept throw once no call has come for that long, which ends the loop and closes the
		// socket.
		final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(5000);
		new Thread(() -> {
			try (ServerSocket serving = socket) {
				while (true) {
					Socket client = serving.accept();
					new Thread(() -> {
						try (Socket answering = client) {
							// Reads once, up to 8192 bytes, to take in the request before
							// answering.
							answering.getInputStream().read(new byte[8192]);
							// The chunk size is hexadecimal, so 1388 announces 5000 bytes; only
							// 1000 are sent before the socket closes, leaving the chunk
							// unfinished.
							answering.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1388\r\n".getBytes());
							answering.getOutputStream().write(new byte[1000]);
						} catch (IOException e) {
						}
					}).start();
				}
			} catch (IOException e) {
				// no call for 5 s: done
			}
		}).start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/leaflet.pdf";
	}

	@Test
	public void invokePdfOpensTheFileInPdfReader() throws Exception {
		exec(activity, "downloadPdf", "[\"" + PDF_URL + "\",\"/leaflet.pdf\"]");
		assertTrue(exec(activity, "invokePdf", "[\"/leaflet.pdf\"]").contains(OK));
		Intent intent = nextActivity(activity);
		assertEquals(PdfReader.class.getName(), intent.getComponent().getClassName());

		// PdfReader is built from the intent the plugin sent; its view is the PDFView stub, whose
		// getFile gives the file last loaded.
		PdfReader reader = Robolectric.buildActivity(PdfReader.class, intent).setup().get();
		assertEquals(new File(activity.getFilesDir(), "leaflet.pdf"), ((PDFView) reader.pdfView).getFile());

		// A file that was never downloaded is expected to give an error and to start no activity.
		assertTrue(exec(activity, "invokePdf", "[\"/missing.pdf\"]").contains(ERROR));
		assertNull(nextActivity(activity));
	}

	@Test
	public void sendEventReachesTheServer() throws Exception {
		exec(activity, "sendEvent", "[\"leaflet-opened\"]");
		runServices();
		// The stub server records a POST under its first path segment, so the event body is found
		// under "event".
		assertEquals("leaflet-opened", new JSONObject(server.received("event").get(0)).getString("name"));
	}

	@Test
	public void appUpdatePromptsOnlyForANewVersionOncePerDayWhenOnline() throws Exception {
		// With the served settings as loaded, no prompt is expected and the last displayed date
		// stays 0.
		exec(activity, "appUpdate", "[\"check\"]");
		assertNull(nextActivity(activity));
		assertEquals(0, Utility.getLastDisplayedDate(activity));

		// Raising the version in the served update.json document makes an update available;
		// server.reset in the next test's setup reloads the settings.
		server.settings.getJSONObject("documents").getJSONObject("update.json").put("version", "2.0");
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		// With no active network, even a newer version is expected to give no prompt.
		shadowOf(manager).setActiveNetworkInfo(null);
		exec(activity, "appUpdate", "[\"check\"]");
		assertNull(nextActivity(activity));

		// Once online again, the prompt is expected with NO_BUTTON_OPTION set, and the displayed
		// date is recorded.
		shadowOf(manager).setActiveNetworkInfo(online);
		exec(activity, "appUpdate", "[\"check\"]");
		Intent prompt = nextActivity(activity);
		assertEquals(UpgradeDialogActivity.class.getName(), prompt.getComponent().getClassName());
		assertTrue(prompt.getBooleanExtra("NO_BUTTON_OPTION", false));
		assertTrue(Utility.getLastDisplayedDate(activity) > 0);

		// A second check right after is expected to give no prompt, since the date has just been
		// recorded.
		exec(activity, "appUpdate", "[\"check\"]");
		assertNull(nextActivity(activity));
	}
}
