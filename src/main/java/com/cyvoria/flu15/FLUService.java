/*
 * Runs one automatic location post each time it is started. It registers for location updates on
 * every enabled provider, then posts a job to its own HandlerThread. The job checks the
 * auto_update preference and the saved Facebook session, picks the newest last-known fix, and
 * posts its place name and a map link to the user's feed. Each outcome is recorded in preferences
 * through updateStatus, and failures also raise a notification. Every path of the job ends in
 * stopSelf; onDestroy then removes the location listener, drops queued jobs, quits the thread's
 * looper and ends the Flurry session.
 */
package com.cyvoria.flu15;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FLUService extends Service {

	private static final String TAG = "FLU";

	private Handler mHandler;
	/**
	 * Runs on the HandlerThread rather than the main thread, so the blocking network request below
	 * is allowed here.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FLUService.this);
			boolean autoUpdate = settings.getBoolean("auto_update", false);
			// With auto update off, the service stops without posting or recording a status.
			if (!autoUpdate) {
				FLUService.this.stopSelf();
			} else {
				FLUSession session = FLUSession.restore(FLUService.this);
				if (session == null) {
					Log.v(TAG, "Session not connected");
					updateStatus(false);
					showErrorNotification("Facebook not logged in");
					// Stop service
					FLUService.this.stopSelf();
				} else {
					// The start time is taken only to log how long the whole attempt took.
					long start = System.currentTimeMillis();
					// Post the current location to the Facebook feed
					Location loc;
					Log.v(TAG, "Get last fix");
					loc = getLastFix();
					if (loc != null) {
						// default_message defaults to the empty string, so a post may carry no
						// message text.
						String message = settings.getString("default_message", "");
						String localeName = getResources().getConfiguration().locale.toString();
						String name = FLUUtils.getLocName(FLUService.this, loc, getResources().getConfiguration().locale);
						Bundle params = new Bundle();
						params.putString("name", name);
						params.putString("link", FLUUtils.getGoogleMapUrl(loc, localeName));
						params.putString("message", message);
						try {
							// A POST to me/feed with name, link and message; the reply counts as
							// success only if it parses as JSON and has an "id" field.
							String response = session.getFb().request("me/feed", params, "POST");
							Log.d(TAG, "Response: " + response.toString());
							try {
								JSONObject json = Util.parseJson(response);
								String post_id = json.getString("id");
								Log.v(TAG, "post_id: " + post_id);
								updateStatus(true);
							} catch (JSONException e) {
								Log.e(TAG, e.getMessage());
								updateStatus(false);
								showErrorNotification(e.getMessage());
							} catch (FacebookError e) {
								Log.e(TAG, "FacebookError: " + e.getMessage());
								updateStatus(false);
								showErrorNotification(e.getMessage());
							}
						} catch (FileNotFoundException e) {
							Log.e(TAG, e.getMessage());
							updateStatus(false);
							showErrorNotification(e.getMessage());
						} catch (MalformedURLException e) {
							Log.e(TAG, e.getMessage());
							updateStatus(false);
							showErrorNotification(e.getMessage());
						} catch (IOException e) {
							Log.e(TAG, e.getMessage());
							updateStatus(false);
							showErrorNotification(e.getMessage());
						}
					} else {
						// No enabled provider had a fix, so nothing is posted and the failure is
						// recorded.
						String message = getResources().getString(R.string.no_location);
						showErrorNotification(message);
						updateStatus(false);
					}
					long timeUsed = System.currentTimeMillis() - start;
					Log.v(TAG, "Time used: " + timeUsed);
					FLUService.this.stopSelf();
				}
			}
		}
	};
	/**
	 * Every callback ignores its input; the listener exists only so that providers can be asked
	 * for updates, and fixes are read later through getLastKnownLocation.
	 */
	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
			// no op
		}

		@Override
		public void onProviderDisabled(String provider) {
			// no op
		}

		@Override
		public void onProviderEnabled(String provider) {
			// no op
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// no op
		}
	};

	@Override
	public void onCreate() {
		// A dedicated thread and looper give mRunnable somewhere to run off the main thread;
		// onDestroy quits this looper.
		final HandlerThread t = new HandlerThread("FLUService");
		t.start();
		mHandler = new Handler(t.getLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		Log.v(TAG, "service created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(mListener);
		// Drops a queued run that has not started yet before the looper is quit.
		mHandler.removeCallbacks(mRunnable);
		mHandler.getLooper().quit();
		FlurryAgent.onEndSession(this);
		Log.v(TAG, "Service destroyed");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		FlurryAgent.onStartSession(this, this.getText(R.string.flurry_api_key).toString());
		enableLocation();
		// Each start posts one run, so repeated starts queue repeated runs on the same thread.
		mHandler.post(mRunnable);
		Log.v(TAG, "Service started");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Asks every enabled provider for updates with zero minimum time and distance; returns true if
	 * at least one provider was enabled, and false with a warning when the enabled list is empty.
	 */
	private boolean enableLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		if (!providers.isEmpty()) {
			for (String provider : providers) {
				lm.requestLocationUpdates(provider, 0, 0, mListener);
			}
			return true;
		}
		Log.w(TAG, "No location provider enabled");
		return false;
	}

	/**
	 * Returns the newest last-known fix among enabled providers, or null when none has one. For
	 * example, a GPS fix timed 1000 and a network fix timed 2000 give the network fix, whichever
	 * provider is listed first.
	 */
	private Location getLastFix() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		List<String> providers = lm.getProviders(true);
		for (String provider : providers) {
			Location fix = lm.getLastKnownLocation(provider);
			// Providers without a known fix are skipped
			if (fix == null) {
				continue;
			}
			if (loc == null) {
				// The first fix is copied, so later set() calls change this copy rather than a
				// Location returned by the manager.
				loc = new Location(fix);
			} else if (fix.getTime() > loc.getTime()) {
				loc.set(fix);
			}
		}
		return loc;
	}

	private void updateStatus(boolean success) {
		// Update last status
		Long update_time = System.currentTimeMillis();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("last_update_time", update_time);
		editor.putBoolean("last_update_success", success);
		// commit writes synchronously, so the stored status is in place before the service stops.
		editor.commit();
	}

	private void showErrorNotification(String message) {
		FLUUtils.showNotification(this, getResources().getString(R.string.error), message);
	}
}
