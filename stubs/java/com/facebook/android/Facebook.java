/*
 * Stand-in for the Facebook Android SDK's Facebook class, a sign-in service: authorize opens no
 * dialog but asks the stand-in server (stubs/server) for a token. Only the members the app calls.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	/**
	 * Both bases use plain http, where the SDK uses https.
	 */
	protected static String GRAPH_BASE_URL = "http://graph.facebook.com/";
	protected static String RESTSERVER_URL = "http://api.facebook.com/restserver.php";

	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/**
	 * The activity is ignored and the request blocks the calling thread, so the listener runs
	 * before authorize returns; the SDK opens a dialog and calls the listener later.
	 */
	public void authorize(Activity activity, String applicationId, String[] permissions,
			DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", applicationId);
		params.putString("scope", TextUtils.join(",", permissions));
		try {
			JSONObject json = Util.parseJson(request("oauth/access_token", params, "GET"));
			setAccessToken(json.getString("access_token"));
			Bundle values = new Bundle();
			values.putString("access_token", getAccessToken());
			listener.onComplete(values);
		} catch (FacebookError e) {
			listener.onFacebookError(e);
		} catch (JSONException e) {
			listener.onError(new DialogError(e.getMessage()));
		} catch (IOException e) {
			listener.onError(new DialogError(e.getMessage()));
		}
	}

	/** Sends format=json and, with a valid session, the access token along. */
	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		parameters.putString("format", "json");
		if (isSessionValid()) {
			parameters.putString("access_token", getAccessToken());
		}
		String url = (graphPath != null) ? GRAPH_BASE_URL + graphPath : RESTSERVER_URL;
		return Util.openUrl(url, httpMethod, parameters);
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		Bundle params = new Bundle();
		params.putString("method", "auth.expireSession");
		String response = request(null, params, "GET");
		setAccessToken(null);
		setAccessExpires(0);
		return response;
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
