/*
 * Tests, under Robolectric, the menus of the three main screens, the help list's About, feedback
 * and other-apps rows, and the feedback form's send and refusal paths. Each test builds activities
 * against mServer from FLUTestBase. It reads what each action started from the shadow's queue of
 * started activities. It uses waitFor wherever the result comes after the click returns.
 */
package com.cyvoria.flu15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FLUScreensTest extends FLUTestBase {

	/** Checks that the screen's menu lacks its own entry, then selects item and returns what it started. */
	private static Intent select(Activity activity, int own, int item) {
		// The activity fills the RoboMenu itself, so the checks see exactly the items that this
		// screen's onCreateOptionsMenu adds.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(own));
		assertEquals(3, menu.size());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(item)));
		// getNextStartedActivity takes the intent off the queue, so each call sees only what this
		// selection started. It returns null when nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void optionsMenusStartTheOtherScreens() {
		// A saved session is written first, so the FLUUpdate setup skips sign-in.
		saveSession(mServer.signIn());
		FLUUpdate update = Robolectric.buildActivity(FLUUpdate.class).setup().get();
		assertEquals(FLUSettings.class.getName(), target(select(update, R.id.menu_update, R.id.menu_settings)));
		assertEquals(FLUHelp.class.getName(), target(select(update, R.id.menu_update, R.id.menu_help)));
		// On FLUUpdate, exit finishes the activity directly. On the other two screens, exit starts
		// FLUUpdate with the com.cyvoria.EXIT action, so the exit is handled there.
		select(update, R.id.menu_update, R.id.menu_exit);
		assertTrue(update.isFinishing());

		FLUSettings settings = Robolectric.buildActivity(FLUSettings.class).setup().get();
		assertEquals(FLUUpdate.class.getName(), target(select(settings, R.id.menu_settings, R.id.menu_update)));
		assertEquals(FLUHelp.class.getName(), target(select(settings, R.id.menu_settings, R.id.menu_help)));
		Intent exit = select(settings, R.id.menu_settings, R.id.menu_exit);
		assertEquals(FLUUpdate.class.getName(), target(exit));
		assertEquals("com.cyvoria.EXIT", exit.getAction());

		FLUHelp help = Robolectric.buildActivity(FLUHelp.class).setup().get();
		assertEquals(FLUUpdate.class.getName(), target(select(help, R.id.menu_help, R.id.menu_update)));
		assertEquals(FLUSettings.class.getName(), target(select(help, R.id.menu_help, R.id.menu_settings)));
		assertEquals("com.cyvoria.EXIT", select(help, R.id.menu_help, R.id.menu_exit).getAction());
	}

	@Test
	public void helpRowsOpenAboutFeedbackAndOtherApps() {
		ActivityController<FLUHelp> controller = Robolectric.buildActivity(FLUHelp.class).setup();
		FLUHelp help = controller.get();
		// FlurryAgent log entry 0 appears when setup starts the screen, and entry 1 appears once
		// pause and stop end it. This ties FLUHelp's FlurryAgent session to the time the screen is
		// visible.
		assertEquals("onStartSession FLUHelp", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		ListView list = help.getListView();
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(FLUAbout.class.getName(), target(shadowOf(help).getNextStartedActivity()));
		shadowOf(list).performItemClick(1);
		assertEquals(FLUFeedback.class.getName(), target(shadowOf(help).getNextStartedActivity()));
		shadowOf(list).performItemClick(2);
		Intent other = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		// Only the scheme is checked, so the test does not depend on the exact address of the
		// other-apps page.
		assertTrue(other.getData().toString().startsWith("http://"));
		controller.pause().stop();
		assertEquals("onEndSession FLUHelp", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);

		FLUAbout about = Robolectric.buildActivity(FLUAbout.class).setup().get();
		TextView details = (TextView) about.findViewById(R.id.about_fordetails);
		assertEquals(1, details.getUrls().length);
	}

	/**
	 * Fills the three fields on a fresh FLUFeedback and taps submit. Callers wait for the outcome,
	 * because it arrives after the click has returned.
	 */
	private static FLUFeedback feedback(String name, String email, String comments) {
		FLUFeedback activity = Robolectric.buildActivity(FLUFeedback.class).setup().get();
		((EditText) activity.findViewById(R.id.edt_feedback_name)).setText(name);
		((EditText) activity.findViewById(R.id.edt_feedback_email)).setText(email);
		((EditText) activity.findViewById(R.id.edt_feedback_comments)).setText(comments);
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		return activity;
	}

	@Test
	public void feedbackIsPostedAndClosesTheScreen() throws Exception {
		// The comment contains "&", and it is read back whole from the server's "info" field, so
		// the test shows the value arrived intact as one field.
		final FLUFeedback activity = feedback("Ann", "ann@example.org", "Nice & handy");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(1, mServer.mFeedback.size());
		assertEquals("Ann", mServer.mFeedback.get(0).get("name"));
		assertEquals("ann@example.org", mServer.mFeedback.get(0).get("email"));
		assertEquals("Nice & handy", mServer.mFeedback.get(0).get("info"));
	}

	@Test
	public void blankFieldsOrRefusedFeedbackKeepTheScreenOpen() throws Exception {
		// A name made of only a space counts as blank. Validation stops with a single toast before
		// anything is sent, and the button stays enabled.
		FLUFeedback blank = feedback(" ", "", "Comment");
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(blank.getString(R.string.feedback_name_blank), ShadowToast.getTextOfLatestToast());
		assertTrue(blank.findViewById(R.id.btn_feedback_submit).isEnabled());

		// The server refuses this address. The button is disabled while sending, so waiting for it
		// to be enabled again means waiting for the reply.
		final FLUFeedback refused = feedback("Ann", "no address", "Comment");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return refused.findViewById(R.id.btn_feedback_submit).isEnabled();
			}
		});
		assertFalse(refused.isFinishing());
		assertTrue(mServer.mFeedback.isEmpty());
		assertEquals(refused.getString(R.string.feedback_not_sent), ShadowToast.getTextOfLatestToast());
	}
}
