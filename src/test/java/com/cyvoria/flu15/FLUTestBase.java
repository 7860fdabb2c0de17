/*
 * Gives the Robolectric tests their shared setup: a fresh server for each test, the app context
 * and default preferences, a way to save a session, a faked last location fix, and waitFor, which
 * runs the main looper until background work shows its result.
 */
package com.cyvoria.flu15;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import standin.StandInServer;

/** Starts the stand-in server for each test and waits for the app's background threads. */
public abstract class FLUTestBase {
	protected StandInServer mServer;

	@Before
	public void startServer() throws Exception {
		// The server is created before each test and stopped after it, so no posts or tokens carry
		// over between tests. The name given here is the user name that sign-in reports.
		mServer = new StandInServer("Jane Doe");
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Saves a session for the token, as a sign-in does. */
	protected void saveSession(String token) {
		FLUFacebook fb = new FLUFacebook();
		fb.setAccessToken(token);
		new FLUSession(fb, mServer.mUid, "Jane Doe").save(context());
	}

	public static void setFix(String provider, double latitude, double longitude, long time) {
		Location loc = new Location(provider);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setTime(time);
		ShadowLocationManager shadow =
			shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
		shadow.setProviderEnabled(provider, true);
		shadow.setLastKnownLocation(provider, loc);
	}

	/** Runs the main looper until the condition holds, for 10 s at the most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first lets results posted to the main thread arrive before each check. The
			// condition itself runs on the test thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked only after the condition, so a condition that is already
			// true always passes. fail throws, which is what ends the loop on timeout.
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}
}
