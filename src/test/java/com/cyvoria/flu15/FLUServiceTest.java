/*
 * Tests FLUService as the alarm would start it. The cases are posting the last known fix with the
 * default message, doing nothing while auto_update is off, and notifying the user when there is no
 * session or no fix. Each test first sets preferences, a session and a fix. runService then runs
 * one start and waits until the service stops itself. After that the test checks the server's
 * records, the notification text and last_update_success.
 */
package com.cyvoria.flu15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FLUServiceTest extends FLUTestBase {

	/** Starts the service as the alarm does and waits until it stops itself. */
	private static void runService() throws Exception {
		// startCommand(0, 1) passes flags 0 and start id 1, like a single alarm delivery.
		final FLUService service = Robolectric.buildService(FLUService.class).create().startCommand(0, 1).get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
	}

	private static String notificationText() {
		List<Notification> all = shadowOf((NotificationManager)
				context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// FLUUtils.showNotification always uses the same id, so there is at most one entry and it
		// is the latest. null means no notification was shown.
		return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void postsTheLastFixWithTheDefaultMessage() throws Exception {
		prefs().edit().putBoolean("auto_update", true).putString("default_message", "On my way").commit();
		saveSession(mServer.signIn());
		setFix(LocationManager.GPS_PROVIDER, 10.0, 20.0, 1000);
		runService();
		assertEquals(1, mServer.mPosts.size());
		Map<String, String> post = mServer.mPosts.get(0);
		assertEquals("On my way", post.get("message"));
		// The geocoder gives no address here, so the name falls back to the coordinates: 10.0 and
		// 20.0 give "10.0, 20.0". The map link holds them as "10.0,20.0", with no space.
		assertEquals("10.0, 20.0", post.get("name"));
		assertTrue(post.get("link").contains("10.0,20.0"));
		assertTrue(prefs().getBoolean("last_update_success", false));
		assertEquals("onStartSession FLUService", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
	}

	@Test
	public void autoUpdateOffStopsWithoutPosting() throws Exception {
		saveSession(mServer.signIn());
		setFix(LocationManager.GPS_PROVIDER, 10.0, 20.0, 1000);
		runService();
		assertTrue(mServer.mPosts.isEmpty());
		assertFalse(prefs().contains("last_update_time"));
	}

	@Test
	public void noSessionOrNoFixNotifiesAndFails() throws Exception {
		prefs().edit().putBoolean("auto_update", true).commit();
		runService();
		assertEquals("Facebook not logged in", notificationText());
		assertFalse(prefs().getBoolean("last_update_success", true));

		saveSession(mServer.signIn());
		runService();
		assertEquals(context().getString(R.string.no_location), notificationText());
		assertTrue(mServer.mPosts.isEmpty());
	}
}
