/*
 * Checks whether a different app version is published and, if so, prompts the user to upgrade.
 * checkForUpdate downloads the update document in the background with ConfigurationHelper and
 * parses it as JSON. Then, on the main thread, it compares the document's "version" with the
 * installed version name. When they differ, it starts UpgradeDialogActivity and saves the time in
 * private SharedPreferences, where getLastDisplayedDate reads it back.
 */
package com.zenreno.opdivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.sylefen.sdk.json.ConfigurationHelper;
import com.sylefen.sdk.util.UpgradeDialogActivity;

import org.json.JSONObject;

/**
 * The app's update check: the update document (R.string.update_url) names the latest published
 * version ("version"), where to get it ("url") and what to tell the user ("message").
 */
public class Utility {
	private static final String TAG = "Utility";
	private static final String PREFERENCES = "opdivo";
	private static final String LAST_DISPLAYED = "update_last_displayed";

	/**
	 * Returns true only when there is an active network and it reports being connected.
	 */
	public static boolean isInternetAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The time the update prompt was last shown, in milliseconds; 0 before the first.
	 */
	public static long getLastDisplayedDate(Activity activity) {
		return preferences(activity).getLong(LAST_DISPLAYED, 0);
	}

	private static SharedPreferences preferences(Activity activity) {
		return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void checkForUpdate(final Activity activity) {
		final String updateUrl = activity.getString(R.string.update_url);
		new AsyncTask<Void, Void, JSONObject>() {
			protected JSONObject doInBackground(Void... params) {
				try {
					byte[] document = new ConfigurationHelper().downloadFileToBytes(updateUrl);
					// A failed download gives null, and a body that is not valid JSON throws and
					// ends up as null through the catch below.
					return document == null ? null : new JSONObject(new String(document, "UTF-8"));
				} catch (Exception e) {
					Log.w(TAG, "Update document unreadable", e);
					return null;
				}
			}

			protected void onPostExecute(JSONObject update) {
				String installed;
				try {
					installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
				} catch (Exception e) {
					installed = null;
				}
				// Only string equality is tested: a missing document or "version", or a version
				// equal to the installed name, returns early. If the installed name can't be read
				// it is null, so any published version prompts.
				String latest = update == null ? null : update.optString("version", null);
				if (latest == null || latest.equals(installed)) {
					return;
				}
				Intent intent = new Intent(activity, UpgradeDialogActivity.class);
				intent.putExtra("DOWNLOAD_URL", update.optString("url"));
				intent.putExtra("CUSTOM_MESSAGE", update.optString("message"));
				// With true, the prompt can be dismissed by No Thanks, the back button or a touch
				// outside.
				intent.putExtra("NO_BUTTON_OPTION", true);
				activity.startActivity(intent);
				// The time is stored only after the prompt has been started; commit writes
				// synchronously.
				preferences(activity).edit().putLong(LAST_DISPLAYED, System.currentTimeMillis()).commit();
			}
		}.execute();
	}
}
