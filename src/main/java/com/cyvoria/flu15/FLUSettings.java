/*
 * Preference screen that keeps summaries in line with stored values and turns the auto_update
 * checkbox into a repeating AlarmManager schedule that starts FLUService every update_frequency
 * minutes. Turning auto update on also unchecks logout_on_exit. Changing the frequency while auto
 * update is on replaces the schedule with the new interval. The listeners take the new value from
 * their argument, because the stored preference still holds the old one while onPreferenceChange
 * runs. The options menu leaves out its own settings entry.
 */
package com.cyvoria.flu15;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.flurry.android.FlurryAgent;

public class FLUSettings extends PreferenceActivity {
	private static final String ACTION_EXIT = "com.cyvoria.EXIT";
	private static final String TAG = "FLU";
	/**
	 * A stored photo_size of 320 maps to the first label in R.array.size; any other number maps to
	 * the second.
	 */
	private static final int PHOTO_SMALL = 320;
	private SharedPreferences mSettings;
	/**
	 * Minutes used when update_frequency has no stored value.
	 */
	private static final String DEFAULT_UPDATE_FREQUENCY = "15";
	/**
	 * Shows the new text as the summary and accepts the change.
	 */
	private final Preference.OnPreferenceChangeListener mSummaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			preference.setSummary((CharSequence) newValue);
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom title is requested before super.onCreate and setContentView, because window
		// features must be requested before content is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_list);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		addPreferencesFromResource(R.xml.preferences);
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// Auto Update check box
		CheckBoxPreference autoUpdate = (CheckBoxPreference) findPreference("auto_update");
		autoUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = new Intent(FLUSettings.this, FLUService.class);
				// Request code 0 and an equal Intent give a matching PendingIntent each time, so
				// cancel and a later setRepeating act on the same alarm.
				PendingIntent pi = PendingIntent.getService(FLUSettings.this, 0, intent, 0);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				if ((Boolean) newValue == true) {
					// Disable logout on exit when auto update is checked
					CheckBoxPreference logoutOnExit = (CheckBoxPreference) findPreference("logout_on_exit");
					logoutOnExit.setChecked(false);
					// Check auto update to True
					long interval = DateUtils.MINUTE_IN_MILLIS * Integer.parseInt(mSettings.getString("update_frequency", DEFAULT_UPDATE_FREQUENCY));
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi);
				} else {
					// Check auto update to False
					am.cancel(pi);
				}
				return true;
			}
		});
		// Dependent preferences are disabled while this box is checked.
		autoUpdate.setDisableDependentsState(true);
		// Photo size
		ListPreference photoSize = (ListPreference) findPreference("photo_size");
		photoSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean handled = false;
				try {
					int size = Integer.parseInt((String) newValue);
					int idx = (size == PHOTO_SMALL) ? 0 : 1;
					preference.setSummary((getResources().getStringArray(R.array.size))[idx]);
					handled = true;
				} catch (NumberFormatException e) {
					Log.w(TAG, "NumberFormatException: " + e.getMessage());
				}
				return handled;
			}
		});
		try {
			// With no stored value, the empty default fails to parse, and the summary is left
			// unchanged.
			int size = Integer.parseInt(mSettings.getString("photo_size", ""));
			int idx = (size == PHOTO_SMALL) ? 0 : 1;
			photoSize.setSummary((getResources().getStringArray(R.array.size))[idx]);
		} catch (NumberFormatException e) {
		}
		// Update frequency
		ListPreference updateFrequency = (ListPreference) findPreference("update_frequency");
		updateFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary((CharSequence) newValue);
				// The stored auto_update flag is read because it is not the value being changed
				// here. The interval comes from newValue, since the new frequency is not stored
				// yet; for example, "30" gives 1800000 ms.
				if (mSettings.getBoolean("auto_update", false)) {
					Intent intent = new Intent(FLUSettings.this, FLUService.class);
					PendingIntent pi = PendingIntent.getService(FLUSettings.this, 0, intent, 0);
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					long interval = DateUtils.MINUTE_IN_MILLIS * Integer.parseInt((String) newValue);
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi);
				}
				return true;
			}
		});
		// The summary shows the raw minutes string, such as "15".
		updateFrequency.setSummary(mSettings.getString("update_frequency", DEFAULT_UPDATE_FREQUENCY));
		// Default message
		EditTextPreference defaultMessage = (EditTextPreference) findPreference("default_message");
		defaultMessage.setOnPreferenceChangeListener(mSummaryListener);
		defaultMessage.setSummary(mSettings.getString("default_message", ""));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		// The shared menu is inflated whole and then the settings item is removed, since this
		// screen is already settings.
		menu.removeItem(R.id.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_update:
			Intent update = new Intent(this, FLUUpdate.class);
			startActivity(update);
			handled = true;
			break;
		case R.id.menu_help:
			// CLEAR_TOP with SINGLE_TOP brings an existing help screen forward and closes anything
			// above it, instead of opening another copy.
			Intent help = new Intent(this, FLUHelp.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(help);
			handled = true;
			break;
		case R.id.menu_exit:
			Intent exit = new Intent(this, FLUUpdate.class).setAction(ACTION_EXIT);
			startActivity(exit);
			handled = true;
			break;
		}
		// Unknown item ids return false, so the system can go on handling them.
		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this.getText(R.string.flurry_api_key).toString());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
