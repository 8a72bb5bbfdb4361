package com.sylefen.sdk.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the server's "configuration_groups": the group's id and the time it last changed.
 */
public class ConfigurationGroup {

	private String id;
	private String updatedAt;

	public ConfigurationGroup(JSONObject group) throws JSONException {
		id = group.getString("id");
		// A missing "updated_at" reads as "", which equals a saved entry that also lacks it.
		updatedAt = group.optString("updated_at");
	}

	/**
	 * Returns true when no saved group has this id, or the saved one changed at another time.
	 */
	public boolean hasGroupExpired(JSONArray savedGroups) throws JSONException {
		for (int i = 0; i < savedGroups.length(); i++) {
			JSONObject saved = savedGroups.getJSONObject(i);
			// Only the first saved entry with this id counts. An empty array means the group is
			// expired.
			if (id.equals(saved.optString("id"))) {
				return !updatedAt.equals(saved.optString("updated_at"));
			}
		}
		return true;
	}
}
