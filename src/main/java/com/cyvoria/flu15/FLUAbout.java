/*
 * Shows a static about screen under the shared custom title bar and makes web addresses in its
 * details text tappable; a Flurry analytics session is open only between onStart and onStop.
 */
package com.cyvoria.flu15;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class FLUAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and its layout can be set only
		// after the content view exists.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView forDetails = (TextView) this.findViewById(R.id.about_fordetails);
		Linkify.addLinks(forDetails, Linkify.WEB_URLS);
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
