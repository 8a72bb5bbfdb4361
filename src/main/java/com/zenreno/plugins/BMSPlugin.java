/*
 * Serves Cordova calls from the web layer: it downloads a PDF into the app's files directory,
 * opens a stored PDF in PdfReader, forwards a named event to EmbeddedAgent, and asks Utility to
 * check for an update when more than a day has passed. Downloads run on an AsyncHttpTask, and its
 * onPostExecute records each file that arrives, so a repeat downloadPdf for that name replies OK
 * without fetching. Both paths resolve names through resolveInFilesDir, which reads the context
 * that execute sets on every call.
 */
package com.zenreno.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.sylefen.embeddedagent.EmbeddedAgent;
import com.zenreno.opdivo.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BMSPlugin extends CordovaPlugin {
    public static final String APP_UPDATE = "appUpdate";
	private static final String TAG = "BMSPlugin";
	private CallbackContext pluginCallBackcontext=null;
	Context context = null;

	/**
	 * File names downloaded by this plugin instance, kept in memory only; just the presence of a
	 * key is checked.
	 */
	private HashMap<String, Boolean> pdf_files = new HashMap<String, Boolean>();

	private void addPdf(String pdf) {
		pdf_files.put(pdf, true);
	}

	private Boolean getPdf(String pdf) {

		return pdf_files.containsKey(pdf);
	}

	/**
	 * Joins the files directory and the name as plain strings, so the name must begin with a
	 * separator: "/docs/a.pdf" becomes filesDir/docs/a.pdf, and "docs/a.pdf" becomes a sibling
	 * path that fails the check below.
	 */
	private File resolveInFilesDir(String name) {
		File base = context.getFilesDir();
		File target = new File(base + name);
		try {
			String basePath = base.getCanonicalPath();
			// Canonical paths collapse ".." and links, so "/../x" resolves outside the directory
			// and gets null. An empty name resolves to the directory itself, which lacks the
			// trailing separator and also gets null.
			if (target.getCanonicalPath().startsWith(basePath + File.separator)) {
				return target;
			}
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		context = cordova.getActivity().getApplicationContext();
		Log.e(TAG, context.toString());
		// While the activity is finishing, no action runs and true is still returned.
		if (!cordova.getActivity().isFinishing()) {
			if (action.equals("downloadPdf")) {
				pluginCallBackcontext = callbackContext;
				// args[0] is the URL and args[1] is the file name under the files directory.
				if (!getPdf(args.getString(1))) {
					new AsyncHttpTask(args.getString(0), args.getString(1), callbackContext)
							.execute();
				} else {
					pluginCallBackcontext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK));
				}

			} else if (action.equals("invokePdf")) {
				invokeReader(args.getString(0), callbackContext);

			}
			else if(action.equals("sendEvent"))
			{
				invokeSender(args.getString(0));
			}
            else if(action.equalsIgnoreCase(APP_UPDATE) && args.getString(0)!=null){
                if(Utility.isInternetAvailable(cordova.getActivity())){
                    long installedTime=Utility.getLastDisplayedDate(cordova.getActivity());
                    long currentTime=new Date().getTime();
                    // One day is 86,400,000 ms, so the check runs only when the last displayed
                    // date is older than that; this action sends no callback result.
                    if(currentTime-installedTime>TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))
                    {
                        Utility.checkForUpdate(cordova.getActivity());
                    }
                }
            }
			else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * PdfReader receives the raw name, not the resolved file, and joins it to the files directory
	 * again itself.
	 */
	private void invokeReader(String file, CallbackContext callbackContext) {

		File pdfFile = resolveInFilesDir(file);
		Log.e(TAG, context.getFilesDir().toString() + " " + (pdfFile != null && pdfFile.exists()));
		if (pdfFile != null && pdfFile.exists()) {
			Intent intent = new Intent(cordova.getActivity(), PdfReader.class);
			intent.putExtra("path", file);
			cordova.getActivity().startActivity(intent);
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.OK));
		} else {
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR));
		}

	}
	private void invokeSender(String name)
	{
		EmbeddedAgent.sendGenericEvent(name);
	}

	/**
	 * Uses the URL, name and callback from its constructor and ignores the arguments passed to
	 * execute.
	 */
	class AsyncHttpTask extends AsyncTask<String, String, String> {
		String pdf_url, file;
		CallbackContext callbackContext;

		public AsyncHttpTask(String url, String file, CallbackContext callbackContext) {
			this.pdf_url = url;
			this.file = file;
			this.callbackContext = callbackContext;
		}

		protected String doInBackground(String... f_url) {
			try {
				URL url = new URL(pdf_url);
				URLConnection connection = url.openConnection();
				HttpURLConnection http = (HttpURLConnection) url
						.openConnection();
				http.setConnectTimeout(1200000);
				connection.connect();
				File pdfFile = resolveInFilesDir(file);
				if (pdfFile == null) {
					return null;
				}
				// The old copy is removed before the status is read, so a non-200 reply leaves no
				// file and onPostExecute reports ERROR.
				if (pdfFile.exists()) {
					pdfFile.delete();
				}
				int statusCode = http.getResponseCode();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					int lengthOfFile = connection.getContentLength();
					InputStream input = new BufferedInputStream(url.openStream(),
							8192);
					OutputStream output = new FileOutputStream(pdfFile);
					byte data[] = new byte[1024];

					long total = 0;
					int count;
					try {
						while ((count = input.read(data)) != -1) {

							total += count;

							// The total is a long, so total*100 does not overflow int; 512 KB of a
							// 2048 KB body gives 25.
							publishProgress("" + (int) ((total * 100) / lengthOfFile));

							output.write(data, 0, count);
						}

						output.flush();
					} catch (IOException e) {
						// A partial file is removed, so onPostExecute reports ERROR.
						pdfFile.delete();
						throw e;
					} finally {
						output.close();
						input.close();
					}
				}
			} catch (Exception e) {

			}

			return null;
		}

		protected void onPostExecute(String result) {

			// Success is judged by the file existing; a read error removes a partially written file.
			File pdfFile = resolveInFilesDir(file);
			Log.e(TAG, context.getFilesDir().toString() + " " + (pdfFile != null && pdfFile.exists()));
			if (pdfFile != null && pdfFile.exists()) {
				addPdf(file);
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.OK));
			} else {
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.ERROR));
			}
		}
	}
}
