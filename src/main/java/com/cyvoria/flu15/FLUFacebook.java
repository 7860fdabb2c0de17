/*
 * Extends the Facebook SDK client with a request variant that can carry a bitmap. With an image it
 * builds the URL and access token itself and hands the upload to FLUUtils.openUrl; without one it
 * falls back to the SDK's three-argument request.
 */
package com.cyvoria.flu15;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

public class FLUFacebook extends Facebook {

	public String request(String graphPath, Bundle parameters, String httpMethod, Bitmap image) throws FileNotFoundException,
			MalformedURLException, IOException {
		String response = "";
		if (image != null) {
			// The caller's bundle is changed in place and keeps the added format and access_token
			// entries.
			parameters.putString("format", "json");
			if (isSessionValid()) {
				parameters.putString("access_token", URLDecoder.decode(getAccessToken(), "UTF-8"));
			}
			// A null graphPath selects the REST server address instead of a Graph path.
			String url = (graphPath != null) ? GRAPH_BASE_URL + graphPath : RESTSERVER_URL;
			response = FLUUtils.openUrl(url, httpMethod, parameters, image);
		} else {
			response = super.request(graphPath, parameters, httpMethod);
		}
		return response;
	}
}
