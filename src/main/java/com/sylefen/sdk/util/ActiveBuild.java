/*
 * Holds the app version the server wants running, parsed from its version-management JSON. An
 * instance is filled only through manufacture, and the getters then return the parsed values.
 */
package com.sylefen.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version of the app that the server wants running, from its "version_management".
 */
public class ActiveBuild {

	private String activeVersion;
	private String fileURL;
	private String message;
	private int ignoreUpgradeLimit;

	public static ActiveBuild manufacture(JSONObject versionManagement) throws JSONException {
		ActiveBuild build = new ActiveBuild();
		// getString throws JSONException when "active_version" or "file_url" is missing, so
		// manufacture fails as a whole.
		build.activeVersion = versionManagement.getString("active_version");
		build.fileURL = versionManagement.getString("file_url");
		// The null fallback leaves a missing message as null rather than an empty string; a
		// missing limit becomes 0.
		build.message = versionManagement.optString("message", null);
		build.ignoreUpgradeLimit = versionManagement.optInt("ignore_upgrade_limit", 0);
		return build;
	}

	public String getActiveVersion() {
		return activeVersion;
	}

	public String getFileURL() {
		return fileURL;
	}

	public String getMessage() {
		return message;
	}

	public int getIgnoreUpgradeLimit() {
		return ignoreUpgradeLimit;
	}
}
