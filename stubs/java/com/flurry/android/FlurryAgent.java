/*
 * Stand-in for the Flurry analytics agent. No analytics service is rebuilt: it only logs the calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/**
	 * The key is ignored and no session is opened.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.v(TAG, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.v(TAG, "onEndSession " + context.getClass().getSimpleName());
	}
}
