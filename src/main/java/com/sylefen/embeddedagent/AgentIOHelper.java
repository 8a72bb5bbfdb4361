/*
 * Wraps the app's private file storage with helpers that catch their own errors. They read and
 * write raw bytes and Java-serialized objects, and manage a marker file recording that the agent
 * has run. Reads return null on failure instead of throwing, and writes log their errors and drop
 * them, so callers treat null as missing data. Subclasses store JSON as serialized strings through
 * loadObject and writeObject.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;

public class AgentIOHelper {

	private static final String EMBEDDED_AGENT_HAS_RUN_FILE = "EmbeddedAgentHasRun";

	public static byte[] loadFile(Context context, String myFile) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(context.openFileInput(myFile), 8192);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int len;
			// Copies the file in 512-byte chunks until read reports end of stream, so a file of
			// any length is returned whole.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			Log.w("EA", "error loading file " + myFile + " exception message is " + e.getLocalizedMessage(), e);
			// Null covers both a missing file and a read failure.
			return null;
		} finally {
			AgentStreamHelper.close(in);
		}

	}

	public static Object loadObject(Context context, String myObject) {
		Object obj = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = context.openFileInput(myObject);
			ois = new ObjectInputStream(fis);
			obj = ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (EOFException e) {
			// An empty or truncated file ends the stream early and is treated as having no stored
			// object.
			obj = null;
		} catch (StackOverflowError e) {
		} catch (Exception e) {
			// Any other failure, such as an unknown class in the stream, also leaves obj null.
			Log.w("EA", "Not to worry: Exception caught trying loadObject", e);
		} finally {
			AgentStreamHelper.close(ois);
			AgentStreamHelper.close(fis);
		}

		return obj;
	}

	public static void agentHasRun(Context c) {
		try {
			FileOutputStream fos = c.openFileOutput(EMBEDDED_AGENT_HAS_RUN_FILE, Context.MODE_PRIVATE);
			// Only the file's existence matters; the single zero byte is its content.
			fos.write(0);
			AgentStreamHelper.close(fos);
		} catch (Exception e) {
			Log.w("EA", "Problem marking EmbeddedAgentHasRun file", e);
		}
	}

	public static boolean firstTimeCheck(Context context) {
		boolean firstTime = true;
		try {
			// Opening succeeds only if the marker exists, and the stream is closed at once since
			// nothing is read.
			FileInputStream fis = context.openFileInput(EMBEDDED_AGENT_HAS_RUN_FILE);
			AgentStreamHelper.close(fis);
			firstTime = false;

		} catch (FileNotFoundException e) {
			// File didn't exist, first time check works
		}

		return firstTime;
	}

	public static void resetAgentHasRun(Context c) {
		try {
			// The same file is deleted by three routes; a later delete just returns false if an
			// earlier one already removed it.
			c.deleteFile(EMBEDDED_AGENT_HAS_RUN_FILE);
			File dir = c.getFilesDir();
			File test = new File(dir, EMBEDDED_AGENT_HAS_RUN_FILE);
			test.delete();
			File test2 = c.getFileStreamPath(EMBEDDED_AGENT_HAS_RUN_FILE);
			test2.delete();
		} catch (Exception e) {
			Log.i("EA", "resetAgentHasRun exception: " + e);
		}
	}

	public static void writeFile(Context context, String myFile, byte[] bytesToWrite) {
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE truncates any existing content, so the file holds only these bytes.
			out = context.openFileOutput(myFile, Context.MODE_PRIVATE);
			FileChannel outChannel = out.getChannel();
			// lock() blocks until an exclusive lock on the file is held, and the lock is released
			// when the stream is closed in finally.
			outChannel.lock();
			out.write(bytesToWrite);

		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying writeFile", e);
		} finally {
			AgentStreamHelper.close(out);
		}

	}

	public static void writeObject(Context context, String myFile, Object objectToWrite) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = context.openFileOutput(myFile, Context.MODE_PRIVATE);
			FileChannel outChannel = fos.getChannel();
			outChannel.lock();
			oos = new ObjectOutputStream(fos);
			// writeUnshared writes the object as a new copy rather than as a back-reference.
			oos.writeUnshared(objectToWrite);
		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying writeObject", e);
		} finally {
			// The object stream is closed before the file stream it wraps, which flushes its
			// buffered data first.
			AgentStreamHelper.close(oos);
			AgentStreamHelper.close(fos);
		}

	}

}
