/*
 * Launches whatever activity the manifest names as the launcher and waits until its label shows
 * the signed-in name. It then prints the title, that name, which of the four controls are enabled,
 * and the last update text. Nothing is asserted; the output is for a person to read.
 */
package com.cyvoria.flu15;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part. It starts the manifest's launcher activity against the stand-in
 * server, lets sign-in complete and prints the screen. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class FLUStart extends FLUTestBase {

	@Test
	public void start() throws Exception {
		// The launch intent comes from the package manager, so a change of launcher activity is
		// followed without editing this test.
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		final Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
			.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.label).length() > 0;
			}
		});
		System.out.println(activity.getTitle() + ": signed in as " + text(activity, R.id.label));
		System.out.println("message enabled: " + activity.findViewById(R.id.message).isEnabled()
				+ ", take photo enabled: " + activity.findViewById(R.id.take_photo).isEnabled()
				+ ", attach photo enabled: " + activity.findViewById(R.id.upload_photo).isEnabled()
				+ ", share enabled: " + activity.findViewById(R.id.share).isEnabled());
		System.out.println("last update: " + text(activity, R.id.last_update));
	}
}
