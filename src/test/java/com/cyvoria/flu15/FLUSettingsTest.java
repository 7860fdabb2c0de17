/*
 * Tests FLUSettings through its preference list. Turning on auto_update schedules a repeating
 * alarm for FLUService and disables logout_on_exit. Changing update_frequency replaces that alarm
 * with the new interval. The summaries show the chosen photo size and default message. The tests
 * tap rows and dialog items as a user would, and idle the main looper after each tap so the
 * handlers have run before the checks.
 */
package com.cyvoria.flu15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FLUSettingsTest {

	/** Taps the preference's row in the settings list. */
	private static void click(FLUSettings activity, String key) {
		// The root adapter lists the preferences in screen order, so the index that matches the
		// key is the row position to click.
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				activity.getListView().performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void autoUpdateSchedulesFLUServiceAndFrequencyReschedules() {
		// logout_on_exit starts checked, so the test can see that turning on auto_update unchecks
		// and disables it.
		FLUTestBase.prefs().edit().putBoolean("logout_on_exit", true).commit();
		FLUSettings activity = Robolectric.buildActivity(FLUSettings.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		click(activity, "auto_update");
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The default frequency gives 15 minutes in milliseconds. Picking list entry 1 later gives
		// 30 minutes.
		assertEquals(15 * 60000, alarm.interval);
		assertEquals(FLUService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		CheckBoxPreference logout = (CheckBoxPreference) activity.findPreference("logout_on_exit");
		assertFalse(logout.isChecked());
		assertFalse(logout.isEnabled());

		click(activity, "update_frequency");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(30 * 60000, alarms.peekNextScheduledAlarm().interval);
		assertEquals("30", activity.findPreference("update_frequency").getSummary());

		click(activity, "auto_update");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(logout.isEnabled());
	}

	@Test
	public void summariesShowPhotoSizeAndDefaultMessage() {
		FLUTestBase.prefs().edit().putString("photo_size", "720").putString("default_message", "Hi").commit();
		FLUSettings activity = Robolectric.buildActivity(FLUSettings.class).setup().get();
		assertEquals("Large (720)", activity.findPreference("photo_size").getSummary());
		assertEquals("Hi", activity.findPreference("default_message").getSummary());
	}
}
