package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for making http requests
 */
abstract class AgentConnection {
	/**
	 *  Takes in some sort of {@code JSONObject} and turns it into a {@link HttpEntity} 
	 *  so it can be sent in a request.
	 *  
	 * @param json JSONObject to convert to HttpEntity
	 * @return The entity created, or null if there was an error
	 */
	protected static HttpEntity JSONToEntity(JSONObject json) {
		StringEntity entity;
		try {
			entity = new StringEntity(json.toString(), "UTF-8");
			entity.setContentEncoding("UTF-8");
			entity.setContentType("application/json");
		} catch (Exception e) {
			Log.w("EA", "Normal: Exception caught trying JSONToEntity, returning null", e);
			entity = null;
		}
		return entity;
	}

	/**
	 * Builds a {@code HttpPost} request, given a URI that is a 
	 * {@code String} and a given {@code HttpEntity}.
	 * 
	 * @param uri The address to hit
	 * @param entity The entity to post
	 * @return The built HttpPost object
	 */
	protected static HttpPost buildPostRequest(String uri, HttpEntity entity) {
		HttpPost request = new HttpPost(uri);
		request.setEntity(entity);
		return request;
	}

	/**
	 * Builds a {@code HttpPut} request, given a URI that is a 
	 * {@code String} and a given {@code HttpEntity}.
	 * 
	 * @param uri The address to hit
	 * @param entity The entity to put
	 * @return The built HttpPut object
	 */
	protected static HttpPut buildPutRequest(String uri, HttpEntity entity) {
		HttpPut request = new HttpPut(uri);
		request.setEntity(entity);
		return request;
	}
	
	/**
	 * Checks if a response has a success code 200 or not
	 *
	 * @param response The response we are checking
	 * @return Flag if it was a success response or not
	 */
	protected static boolean isSuccessResponse(HttpResponse response){
		// Only exactly 200 counts as success; other 2xx codes are failures.
		if(response != null  && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Makes a request to a given {@link HttpUriRequest} and returns a {@link HttpResponse}
	 * 
	 * @param request The request to make
	 * @return The response received, or null if there was an error
	 */
	protected static HttpResponse makeConnection(HttpUriRequest request) {
		return makeConnection(request, null);
	}

	/**
	 * Makes a request to a given {@code HttpUriRequest} and returns a {@code HttpResponse}
	 *
	 * @param request The request to make
	 * @param params The http params - if needing to set timeouts - to set for the request 
	 * @return The response received, or null if there was an error
	 */
	protected static HttpResponse makeConnection(HttpUriRequest request, HttpParams params) {
		HttpResponse response = null;
		try {
			// Null params give the client defaults, with no timeouts set.
			HttpClient client = new DefaultHttpClient(params);
			// The user agent names the SDK version and the app so the server can identify the
			// caller.
			HttpProtocolParams.setUserAgent(client.getParams(), "App47 Android Agent ver: " + EmbeddedAgent.EMBEDDED_AGENT_VERSION + " - " + EmbeddedAgent.getAppName());
			response = client.execute(request);
		} catch (UnknownHostException e) {
			//bad host, but we don't have to be noisy about it.
		} catch (HttpHostConnectException e) {
			//bad host, but we don't have to be noisy about it.
		} catch (Exception e) {
			Log.w("EA", "Not to worry: Exception caught trying to make a connection, returning null", e);
		}
		// Null means any failure; unreachable hosts are not logged.
		return response;
	}
	
	/**
	 * Return the JSON data from a response
	 * 
	 * @param response The response containing the JSON data
	 * @return JSONObject containing the data in the response, or null is there was an error
	 */
	protected static JSONObject responseToJSON(HttpResponse response) {
		JSONObject responseJSON = null;
		String jsonString = "";
		try {
			jsonString = responseToString(response);
			JSONObject tempJSON = new JSONObject(jsonString);
			// The payload is expected under "data"; responses without it give null.
			responseJSON = tempJSON.getJSONObject("data");
		}
		catch(NullPointerException e) {
			//no response or no content to read
		}
		catch(JSONException e){
			System.err.println(jsonString);
		}catch(Exception e){
			Log.w("EA", "Not to worry: Exception caught trying responseToJSON, returning null", e);
		}
		return responseJSON;
	}
	
	/**
	 * Given a {@link HttpResponse}, returns a {@link String} representation
	 * 
	 * @param response The response to cast to a String
	 * @return String representation of a {@link HttpResponse}, or null if there was an error
	 */
	protected static String responseToString(HttpResponse response) {
		InputStream is;
		String result = null;
		try {
			is = response.getEntity().getContent();
			// On IOException the stream is not closed and null is returned.
			result = AgentStreamHelper.convertStreamToString(is);
			is.close();
		} catch (IOException e) { }
		return result;
	}
}
