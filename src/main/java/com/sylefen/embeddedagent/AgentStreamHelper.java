/*
 * Stream utilities: one reads a whole input stream into a string, and the other closes a stream
 * while swallowing close errors.
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

class AgentStreamHelper {

	/**
	 * Reads the whole stream as UTF-8 text; the caller closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, and each pass copies only the len bytes just read.
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		// Decoding all the bytes at once keeps a UTF-8 character that is split across two reads
		// intact.
		return out.toString("UTF-8");
	}

	/**
	 * A null stream is ignored, and an IOException from close is only logged.
	 */
	public static void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			Log.w("EA", "Normal behavior: Exception caught trying close", e);
		}
	}
}
