package com.sylefen.sdk.adapter;

import android.content.Context;

import com.sylefen.embeddedagent.AgentIOHelper;

/**
 * Lets the json classes write the agent's local files.
 */
public class AgentIOHelperAdapter {

	/**
	 * Every write uses the context given at construction.
	 */
	private Context context;

	public AgentIOHelperAdapter(Context context) {
		this.context = context;
	}

	public void writeFile(String name, byte[] contents) {
		AgentIOHelper.writeFile(context, name, contents);
	}
}
