/*
 * Stand-in for the Facebook Android SDK's Util: plain HTTP requests and the parsing of answers.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private static String encodeUrl(Bundle parameters) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String key : parameters.keySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
				.append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * GET sends the parameters as a query, any other method as a form. The body of an error
	 * answer is returned too, so that parseJson can raise the error it holds.
	 */
	public static String openUrl(String url, String method, Bundle params)
			throws MalformedURLException, IOException {
		if (method.equals("GET")) {
			url = url + "?" + encodeUrl(params);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (!method.equals("GET")) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Posts a url-encoded form of string values, where the SDK posts multipart/form-data,
			// which can carry byte arrays.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(encodeUrl(params).getBytes("UTF-8"));
			os.close();
		}
		return read(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Only an error object raises FacebookError here; the SDK's parseJson also handles bare true
	 * or false answers and REST error_code fields.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"));
		}
		return json;
	}
}
