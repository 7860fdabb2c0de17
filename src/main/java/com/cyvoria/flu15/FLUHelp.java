/*
 * Shows a help menu as a list of three entries: About, Feedback and an external web page. Each
 * entry is a map holding a title, an icon and the Intent to launch. The adapter binds only the
 * icon and title to the row views, and a tap reads the same map back by position and starts its
 * Intent. The options menu offers update, settings and exit, without its own help entry.
 */
package com.cyvoria.flu15;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FLUHelp extends ListActivity {
	private static final String ACTION_EXIT = "com.cyvoria.EXIT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.help);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		// The "intent" key is not in the from-array, so it stays in the row data without being
		// displayed.
		SimpleAdapter adapter = new SimpleAdapter(this, getData(), R.layout.menu_list_item, new String[] { "icon", "title" }, new int[] { R.id.icon,
				R.id.text });
		setListAdapter(adapter);
	}

	/**
	 * The order of entries here is the list order: position 0 is About, 1 is Feedback and 2 is the
	 * external page.
	 */
	protected List<Map<String, Object>> getData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> item;
		Intent intent;
		intent = new Intent(this, FLUAbout.class);
		item = new HashMap<String, Object>();
		item.put("title", getText(R.string.about));
		item.put("intent", intent);
		item.put("icon", R.drawable.help_about);
		data.add(item);
		intent = new Intent(this, FLUFeedback.class);
		item = new HashMap<String, Object>();
		item.put("title", getText(R.string.feedback));
		item.put("intent", intent);
		item.put("icon", R.drawable.help_feedback);
		data.add(item);
		// This entry uses an implicit ACTION_VIEW Intent, so the system chooses an app to open the
		// address.
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://apps.example/mobile.html"));
		item = new HashMap<String, Object>();
		item.put("title", getText(R.string.other_app));
		item.put("intent", intent);
		item.put("icon", R.drawable.help_other_app);
		data.add(item);
		return data;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Map<?, ?> map = (Map<?, ?>) l.getItemAtPosition(position);
		Intent intent = (Intent) map.get("intent");
		startActivity(intent);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		// The shared menu is inflated whole and then the help item is removed, since this screen
		// is already help.
		menu.removeItem(R.id.menu_help);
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
		case R.id.menu_settings:
			// CLEAR_TOP with SINGLE_TOP reuses a settings screen already in the task and closes
			// whatever sits above it, instead of stacking a new copy.
			Intent settings = new Intent(this, FLUSettings.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(settings);
			handled = true;
			break;
		case R.id.menu_exit:
			// Exit is not done here; it is requested by starting FLUUpdate with the EXIT action.
			Intent exit = new Intent(this, FLUUpdate.class).setAction(ACTION_EXIT);
			startActivity(exit);
			handled = true;
			break;
		}
		// Unknown item ids return false, so the system can go on handling them.
		return handled;
	}
}
