package com.sylefen.sdk.json;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConfigurationHelper {

	/**
	 * The server's clock less the local one, in seconds.
	 *
	 * @param serverTime the server's time in epoch seconds
	 * @param localTime the local time in epoch milliseconds
	 */
	public String getOffsetAsString(Long serverTime, long localTime) {
		// serverTime must not be null. Example: server 1000 s, local 998,500 ms gives 1000 - 998 =
		// 2. The milliseconds are truncated, so the offset is in whole seconds.
		return String.valueOf(serverTime - localTime / 1000L);
	}

	/**
	 * Returns the bytes at the given URL, or null when it cannot be fetched.
	 */
	public byte[] downloadFileToBytes(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 gives null, the same as a failure.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				in.close();
				return out.toByteArray();
			} finally {
				// Runs on the early return and on a failed read alike.
				connection.disconnect();
			}
		} catch (Exception e) {
			// Every failure is logged with the URL and turned into null; nothing is thrown.
			Log.w("EA", "Could not download " + url, e);
			return null;
		}
	}
}
