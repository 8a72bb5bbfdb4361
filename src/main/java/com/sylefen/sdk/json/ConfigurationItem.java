package com.sylefen.sdk.json;

import com.sylefen.sdk.adapter.AgentIOHelperAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a configuration group from the server ({"name", "items": [{"key", "value", "type"}]})
 * into the local form, keyed by item key. A "File" item keeps its "id" and "updated_at", and
 * its contents are fetched and stored under the name that EmbeddedAgent derives from them.
 */
public class ConfigurationItem {

	private JSONObject groupResponse;
	private AgentIOHelperAdapter adapter;

	public ConfigurationItem(JSONObject groupResponse) {
		this.groupResponse = groupResponse;
	}

	public void setAgentIOHelperAdapter(AgentIOHelperAdapter adapter) {
		this.adapter = adapter;
	}

	public JSONObject convertToLocalConfiguration() throws JSONException {
		JSONObject local = new JSONObject();
		JSONArray items = groupResponse.optJSONArray("items");
		// Missing "items" gives an empty local configuration.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject valueWithType = new JSONObject();
			// The value keeps the JSON type it arrived with.
			valueWithType.put("value", item.get("value"));
			valueWithType.put("type", item.getString("type"));
			if (item.getString("type").equals("File")) {
				String id = item.getString("id");
				String updatedAt = item.getString("updated_at");
				valueWithType.put("id", id);
				valueWithType.put("updated_at", updatedAt);
				// Blocks on the network for each File item, so this must run off the main thread.
				byte[] contents = new ConfigurationHelper().downloadFileToBytes(item.getString("value"));
				// A failed download, or no adapter, still records the entry, but no file is
				// written.
				if (contents != null && adapter != null) {
					// Drops the first five characters and keeps the next fourteen, with spaces
					// made underscores. "updated_at" needs at least 19 characters, or
					// StringIndexOutOfBoundsException escapes this method.
					adapter.writeFile(id + updatedAt.substring(5, 19).replace(" ", "_"), contents);
				}
			}
			// A repeated key replaces the earlier item.
			local.put(item.getString("key"), valueWithType);
		}
		return local;
	}
}
