package com.sylefen.embeddedagent;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers that read the device and app state the agent reports. Each one catches its own
 * failures and returns a fallback instead of throwing.
 */
class AgentEnvironmentHelper {
	private static final String EMBEDDED_AGENT_DEVICE_ID = "EmbeddedAgentDeviceID";

	/**
	 * Returns the version name of the running app, or null if it cannot be found.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// A missing package entry is treated as an unknown version, so callers must accept
			// null.
			Log.w("EA", "Normal behavior: Exception caught trying getAppVersion", e);
			return null;
		}
	}

	/**
	 * Returns the size of the device's internal storage in bytes.
	 */
	public static String getDeviceCapacity() {
		// Any failure reads as "0" bytes rather than an error, so a zero capacity can mean
		// "unknown".
		try {
			return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
		} catch (Exception e) {
			return "0";
		}
	}

	/**
	 * The real device id only when SEND_ACTUAL_DEVICE_ID is true; otherwise an
	 * anonymous id made once and kept.
	 */
	public static String getDeviceID(Context context, Map<Integer, String> config) {
		// A missing setting parses as false, so without an explicit "true" the anonymous id is
		// used.
		if (Boolean.parseBoolean(config.get(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID))) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// ANDROID_ID can be null; the anonymous id then stands in, even when the real one was
			// asked for.
			if (androidId != null) {
				return androidId;
			}
		}
		// The anonymous id is created on the first call and read back afterwards, so it stays the
		// same across launches.
		String deviceID = (String) AgentIOHelper.loadObject(context, EMBEDDED_AGENT_DEVICE_ID);
		if (deviceID == null) {
			deviceID = AgentSessionHelper.generateUUID();
			AgentIOHelper.writeObject(context, EMBEDDED_AGENT_DEVICE_ID, deviceID);
		}
		return deviceID;
	}

	/**
	 * Returns the newest known {latitude, longitude}, or null when no location is known or
	 * the app may not read it.
	 */
	public static double[] getGPS(Context context) {
		// Either location permission is enough. Without both, no provider is queried.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location newest = null;
			// Only enabled providers are asked. The fix with the latest time wins, whichever
			// provider gave it.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
			return newest == null ? null : new double[] { newest.getLatitude(), newest.getLongitude() };
		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying getGPS", e);
			return null;
		}
	}

	/**
	 * Formats epoch milliseconds as a UTC date, e.g. "2013-05-01 03:04:05 UTC".
	 */
	public static String longToDate(long time) {
		// A new formatter on each call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps the digits and zone name the same on every device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(time));
	}
}
