/*
 * Holds the app's shared helpers for HTTP requests, place names, map links, notifications and
 * alerts. openUrl builds either a GET query string or a multipart POST body and returns the
 * response text whatever the status. getLocName turns a location fix into a readable place and
 * falls back to the coordinates. getGoogleMapUrl builds a map link for the same fix.
 * showNotification and showAlert report results to the user.
 */
package com.cyvoria.flu15;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class FLUUtils {
	private static final String TAG = "FLU";
	/**
	 * Marks the edges of every part in a multipart POST body. It must match the boundary named in
	 * the Content-Type header and must not appear inside any part.
	 */
	private static final String BOUNDARY = "FLU-f8e3b1c6a9d2";
	/**
	 * Every notification uses this id, so a new one replaces the previous one instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * GET appends the parameters to the URL as they are given; any other method is sent as a
	 * multipart POST, with the image as a JPEG file part. An error status's body is returned too.
	 */
	public static String openUrl(String url, String method, Bundle params, Bitmap image)
			throws MalformedURLException, IOException {
		if (method.equals("GET")) {
			StringBuilder query = new StringBuilder(url);
			for (String key : params.keySet()) {
				query.append(query.length() == url.length() ? "?" : "&")
					.append(key).append("=").append(params.getString(key));
			}
			url = query.toString();
		}
		Log.v(TAG, method + " URL: " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (!method.equals("GET")) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			for (String key : params.keySet()) {
				// Each text parameter becomes one part: the boundary line, a Content-Disposition
				// header naming the field, a blank line, then the value in UTF-8.
				os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key
						+ "\"\r\n\r\n" + params.getString(key) + "\r\n").getBytes("UTF-8"));
			}
			if (image != null) {
				os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\";"
						+ " filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				// The bitmap is compressed straight into the request stream at quality 90, inside
				// the photo part's headers and its closing CRLF.
				image.compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.write("\r\n".getBytes("UTF-8"));
			}
			os.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			os.close();
		}
		// getInputStream throws for status 400 and above, so the error stream is read instead, and
		// that is how an error body reaches the caller.
		InputStream in = (conn.getResponseCode() < 400) ? conn.getInputStream() : conn.getErrorStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token. An empty body has no token and gives "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String response = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return response;
	}

	/**
	 * @return the first address's lines for the fix, or its coordinates when the geocoder finds
	 * nothing
	 */
	public static String getLocName(Context context, Location loc, Locale locale) {
		// The coordinates are set first, so they are what is returned when the geocoder throws,
		// finds nothing, or the address has no lines.
		String name = loc.getLatitude() + ", " + loc.getLongitude();
		try {
			List<Address> list = new Geocoder(context, locale)
				.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				Address address = list.get(0);
				StringBuilder lines = new StringBuilder();
				// getMaxAddressLineIndex is inclusive, hence <=. It is -1 when the address has no
				// lines, so the loop is skipped and the name stays as the coordinates.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0) {
						lines.append(", ");
					}
					lines.append(address.getAddressLine(i));
				}
				if (lines.length() > 0) {
					name = lines.toString();
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "Geocoder: " + e.getMessage());
		}
		return name;
	}

	public static String getGoogleMapUrl(Location loc, String locale) {
		return "http://maps.google.com/maps?q=" + loc.getLatitude() + "," + loc.getLongitude()
				+ "&hl=" + locale;
	}

	public static void showNotification(Context context, String title, String message) {
		// Tapping the notification opens FLUUpdate, and setAutoCancel removes the notification on
		// that tap.
		PendingIntent pi = PendingIntent.getActivity(context, 0,
				new Intent(context, FLUUpdate.class), 0);
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(android.R.drawable.stat_notify_error)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(pi)
			.setAutoCancel(true)
			.build();
		NotificationManager nm =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Shows an alert with a Cancel button and, when buttonId is not 0, a positive button that goes
	 * to listener. cancelToListener sends Cancel to listener too; else Cancel only closes.
	 */
	public static void showAlert(Context context, int titleId, String message, int buttonId,
			DialogInterface.OnClickListener listener, boolean cancelToListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(titleId)
			.setMessage(message)
			.setNegativeButton(android.R.string.cancel, cancelToListener ? listener : null);
		if (buttonId != 0) {
			builder.setPositiveButton(buttonId, listener);
		}
		builder.show();
	}
}
