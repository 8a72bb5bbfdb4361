/*
 * Posts one finished session to the server as a URL-encoded form. The body carries the duration,
 * the formatted start time, the start time in epoch seconds and the session uuid. Latitude and
 * longitude are added when a location is present. The URL is the session endpoint, then
 * "session/", then the agent id.
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

class AgentSessionConnection extends AgentConnection {
    private static HttpEntity buildEntity(AgentSession sessionData) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("duration", String.valueOf(sessionData.getDuration())));
        params.add(new BasicNameValuePair("start_time", AgentEnvironmentHelper.longToDate(sessionData.getStartTime())));
        params.add(new BasicNameValuePair("start_time_epoch", Long.toString(sessionData.getStartTimeEpochSeconds())));
        params.add(new BasicNameValuePair("uuid", sessionData.getUuid()));

        double[] location = sessionData.getLocation();
        if (location != null) {
            // Index 0 is sent as latitude and index 1 as longitude, and both are left out when
            // there is no location.
            params.add(new BasicNameValuePair("location_lat", String.valueOf(location[0])));
            params.add(new BasicNameValuePair("location_long", String.valueOf(location[1])));
        }

        HttpEntity entity = null;
        try {
            // If UTF-8 encoding is rejected, a null entity is passed on to buildPostRequest.
            entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Silently swallow this exception, entity is null for safety
        }
        return entity;
    }

    public static HttpResponse makeSessionRequest(HashMap<Integer, String> configuration, AgentSession sessionData) {
    	Log.d("EA", "Sending session data");
        String urlStub = "session/";
        // Same URL layout as logs: the session endpoint, the "session/" stub, then the agent id.
        String url = configuration.get(AgentConfigHelper.SESSION_DATA_ENDPOINT) + urlStub + configuration.get(AgentConfigHelper.AGENT_ID);


        HttpEntity entity = buildEntity(sessionData);
        HttpPost postRequest = buildPostRequest(url, entity);

        // The response is returned as is; AgentSessionService decides what counts as success and
        // keeps the session queued otherwise.
        return makeConnection(postRequest);
    }
}
