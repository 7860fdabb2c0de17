/*
 * Tests FLUUpdate, the main screen, under Robolectric. It covers sign-in and saved sessions,
 * sharing a fix with a message and photo, photo scaling from the gallery and the camera, error
 * alerts, state kept across recreation, and logout on exit. mController keeps the controller of
 * the last started activity so a test can recreate it, send it intents or destroy it. Photos come
 * from images registered on the shadow content resolver or written to the camera's output file.
 * Background results are awaited through mServer's records, the dialogs and waitFor.
 */
package com.cyvoria.flu15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FLUUpdateTest extends FLUTestBase {
	/**
	 * Set by start. Tests that recreate the activity, send it a new intent or end its lifecycle
	 * use it after the activity is running.
	 */
	private ActivityController<FLUUpdate> mController;

	private FLUUpdate start() {
		mController = Robolectric.buildActivity(FLUUpdate.class).setup();
		return mController.get();
	}

	private static Bitmap thumbnail(Activity activity) {
		// Reads the bitmap now shown in the thumbnail view; its size shows how the attached photo
		// was scaled.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
	}

	/**
	 * Registers a blank PNG of the given size under a media Uri that ends in the width. Each image
	 * in one test therefore needs its own width to get its own Uri.
	 */
	private static Uri image(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		final byte[] bytes = out.toByteArray();
		Uri uri = Uri.parse("content://media/external/images/media/" + width);
		// A new stream is made on each open, so the activity can read the same image more than
		// once.
		shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
			public InputStream get() {
				return new ByteArrayInputStream(bytes);
			}
		});
		return uri;
	}

	/** Picks the image in the gallery chooser that upload_photo starts. */
	private static void attach(Activity activity, Uri uri) {
		activity.findViewById(R.id.upload_photo).performClick();
		// Taking the started intent off the queue lets a later attach in the same test find its
		// own chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The result is delivered against the chooser intent, so it matches the request the
		// activity made.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private void waitForPosts(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mServer.mPosts.size() == count;
			}
		});
	}

	/** The alert that FLUUtils.showAlert shows, not the progress dialog. */
	private static AlertDialog alert() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog, so it is excluded by name, and only a
			// dialog that is still showing counts.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static AlertDialog waitForAlert() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alert() != null;
			}
		});
		return alert();
	}

	private static boolean progressShowing() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstStartSignsInAndSavesTheSession() throws Exception {
		final FLUUpdate activity = start();
		// The first wait ends once a valid session has been saved; the second ends once the label
		// shows the server's user name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FLUSession.restore(context()) != null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.label).equals("Jane Doe");
			}
		});
		assertTrue(activity.findViewById(R.id.share).isEnabled());
		assertTrue(activity.findViewById(R.id.message).isEnabled());
		assertEquals("Jane Doe", FLUSession.restore(context()).getName());
		// The server issued exactly one token, the one from this sign-in.
		assertEquals(1, mServer.mTokens.size());
	}

	@Test
	public void savedSessionSkipsSignIn() {
		FLUFacebook fb = new FLUFacebook();
		fb.setAccessToken(mServer.signIn());
		new FLUSession(fb, mServer.mUid, "Stored Name").save(context());
		FLUUpdate activity = start();
		// The label shows the stored name rather than the server's, and the server still holds
		// only the token from signIn above, so no second sign-in happened.
		assertEquals("Stored Name", text(activity, R.id.label));
		assertTrue(activity.findViewById(R.id.upload_photo).isEnabled());
		assertTrue(activity.findViewById(R.id.take_photo).isEnabled());
		assertEquals(1, mServer.mTokens.size());
	}

	@Test
	public void sharePostsTheNewestFixWithTheMessage() throws Exception {
		saveSession(mServer.signIn());
		setFix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 1000);
		// The network fix is newer (time 2000 against 1000), so it is the one posted even though a
		// GPS fix was set too.
		setFix(LocationManager.NETWORK_PROVIDER, 48.5, 2.25, 2000);
		FLUUpdate activity = start();
		((TextView) activity.findViewById(R.id.message)).setText("Hello");
		activity.findViewById(R.id.share).performClick();
		waitForPosts(1);
		Map<String, String> post = mServer.mPosts.get(0);
		assertEquals("Hello", post.get("message"));
		assertEquals("48.5, 2.25", post.get("name"));
		assertTrue(post.get("link"), post.get("link").contains("48.5,2.25"));
		// The progress dialog closing marks the end of the share. Only then are the preferences,
		// the cleared message and the status text checked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progressShowing();
			}
		});
		assertTrue(prefs().getBoolean("last_update_success", false));
		assertTrue(prefs().getLong("last_update_time", 0) > 0);
		assertEquals("", text(activity, R.id.message));
		assertTrue(text(activity, R.id.last_update).endsWith("Update successful"));
		assertEquals("Update successful", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noFixAsksThenPostsWithoutLocation() throws Exception {
		saveSession(mServer.signIn());
		FLUUpdate activity = start();
		activity.findViewById(R.id.share).performClick();
		AlertDialog alert = waitForAlert();
		assertEquals(activity.getString(R.string.proceed_post), shadowOf(alert).getMessage().toString());
		// Cancel on the proceed prompt drops the share, leaving neither the alert nor a progress
		// dialog open.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		assertFalse(progressShowing());

		// Yes uploads the photo off the UI thread: the click returns while the upload is held.
		attach(activity, image(400, 300));
		// The latch makes the server hold the photo upload. mPhotos is still empty after the click
		// and an idle, so the upload must run off the main thread.
		mServer.mHoldPhotos = new CountDownLatch(1);
		activity.findViewById(R.id.share).performClick();
		waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mServer.mPhotos.isEmpty());
		mServer.mHoldPhotos.countDown();
		waitForPosts(1);
		// With no fix, the post carries no name or link field.
		assertFalse(mServer.mPosts.get(0).containsKey("name"));
		assertFalse(mServer.mPosts.get(0).containsKey("link"));
		assertEquals(1, mServer.mPhotos.size());
	}

	@Test
	public void galleryPhotoIsScaledToThePhotoSizeLimitAndNeverEnlarged() {
		saveSession(mServer.signIn());
		FLUUpdate activity = start();
		attach(activity, image(1600, 1200));
		// 1600x1200 is scaled to 320x240, which fits the default photo size and keeps the 4:3
		// ratio. A 200x100 image is already below that size and is kept as it is.
		assertEquals(320, thumbnail(activity).getWidth());
		assertEquals(240, thumbnail(activity).getHeight());
		assertEquals(activity.getString(R.string.change_photo), text(activity, R.id.attach_photo));

		attach(activity, image(200, 100));
		assertEquals(200, thumbnail(activity).getWidth());
		assertEquals(100, thumbnail(activity).getHeight());

		// A photo that can't be opened keeps the one attached.
		attach(activity, Uri.fromFile(new File("/no/such/photo.jpg")));
		// When the new Uri cannot be read, the previous thumbnail is neither replaced nor
		// recycled.
		assertFalse(thumbnail(activity).isRecycled());
		assertEquals(200, thumbnail(activity).getWidth());
	}

	/** The device's media store, which Android asks to scan a file Uri handed to the camera. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Answers any call with the given path as a file Uri under EXTRA_STREAM. Every other
		 * operation returns null, 0 or true without doing anything.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void takenPhotoIsReadFromTheFileAt720() throws Exception {
		// The provider is registered before the activity starts, so any media store call the
		// activity makes reaches it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		saveSession(mServer.signIn());
		// At photo size 720 the camera is given an output file. Below 720 it is not, as
		// takenPhotoBelow720IsTheSmallDataBitmap checks.
		prefs().edit().putString("photo_size", "720").commit();
		FLUUpdate activity = start();
		activity.findViewById(R.id.take_photo).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The output file must lie in a "flu" folder on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "flu"), file.getParentFile());
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// 2000x1500 scaled to width 720 keeps the 4:3 ratio and gives 720x540.
		assertEquals(720, thumbnail(activity).getWidth());
		assertEquals(540, thumbnail(activity).getHeight());

		// A second photo whose file is gone, with no small bitmap, keeps the first.
		activity.findViewById(R.id.take_photo).performClick();
		camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
		// The empty result intent carries no "data" bitmap and the file has been deleted, so there
		// is nothing to read and the first photo stays.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertFalse(thumbnail(activity).isRecycled());
		assertEquals(720, thumbnail(activity).getWidth());
	}

	@Test
	public void takenPhotoBelow720IsTheSmallDataBitmap() {
		saveSession(mServer.signIn());
		FLUUpdate activity = start();
		activity.findViewById(R.id.take_photo).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Without EXTRA_OUTPUT, the camera returns only the small bitmap in the "data" extra, and
		// that bitmap is used at its own 160-pixel width.
		assertFalse(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		assertEquals(160, thumbnail(activity).getWidth());
	}

	@Test
	public void shareWithPhotoUploadsItAndPostsTheShortUrl() throws Exception {
		saveSession(mServer.signIn());
		setFix(LocationManager.GPS_PROVIDER, 10.0, 20.0, 1000);
		FLUUpdate activity = start();
		((TextView) activity.findViewById(R.id.message)).setText("Hi");
		attach(activity, image(640, 480));
		activity.findViewById(R.id.share).performClick();
		waitForPosts(1);
		Map<String, String> photo = mServer.mPhotos.get(0);
		assertTrue(photo.get("photo").startsWith("\u00ff\u00d8"));
		// The caption joins the message, a blank line, the place name "10.0, 20.0" and then the
		// map link.
		assertTrue(photo.get("caption"), photo.get("caption").startsWith("Hi\n\n10.0, 20.0\nhttp"));
		String picture = mServer.mPosts.get(0).get("picture");
		// The post's picture is a short URL that the server maps back to the first uploaded
		// photo's address for this user.
		assertEquals("http://photos.example/" + mServer.mUid + "_1.jpg", mServer.mShortUrls.get(picture));
	}

	@Test
	public void requestErrorsShowAnAlert() throws Exception {
		saveSession(mServer.signIn());
		setFix(LocationManager.GPS_PROVIDER, 10.0, 20.0, 1000);
		FLUUpdate activity = start();
		// Stopping the server first makes the request fail to connect. That must show an error
		// alert with only Cancel and record the update as failed.
		mServer.stop();
		activity.findViewById(R.id.share).performClick();
		AlertDialog alert = waitForAlert();
		assertEquals(activity.getString(R.string.error), shadowOf(alert).getTitle().toString());
		assertTrue(alert.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		assertFalse(prefs().getBoolean("last_update_success", true));
	}

	@Test
	public void facebookErrorAlertLogsOutAndExits() throws Exception {
		// The server does not know this token, so it answers with an OAuth error. The alert shows
		// that message, and its positive button is Logout.
		saveSession("unknown-token");
		setFix(LocationManager.GPS_PROVIDER, 10.0, 20.0, 1000);
		FLUUpdate activity = start();
		activity.findViewById(R.id.share).performClick();
		AlertDialog alert = waitForAlert();
		assertEquals("Invalid OAuth access token.", shadowOf(alert).getMessage().toString());
		assertEquals(activity.getString(R.string.logout), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// The session is checked only after destroy, so the clearing may happen at any point up to
		// the end of the lifecycle.
		mController.pause().stop().destroy();
		assertNull(FLUSession.restore(context()));
	}

	@Test
	public void messageAndPhotoSurviveRecreation() {
		saveSession(mServer.signIn());
		FLUUpdate activity = start();
		((TextView) activity.findViewById(R.id.message)).setText("Kept");
		attach(activity, image(400, 300));
		ShadowLocationManager locations = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
		int listeners = locations.getLocationUpdateListeners().size();
		// recreate runs a full destroy and create with saved instance state, so the message text
		// and the 320-wide thumbnail must come back from that state.
		activity = mController.recreate().get();
		assertEquals("Kept", text(activity, R.id.message));
		assertEquals(320, thumbnail(activity).getWidth());
		// The destroyed activity's listener is removed; the new one registers its own.
		assertTrue(listeners > 0);
		assertEquals(listeners, locations.getLocationUpdateListeners().size());
	}

	@Test
	public void exitWithLogoutOnExitClearsTheSession() throws Exception {
		saveSession(mServer.signIn());
		prefs().edit().putBoolean("logout_on_exit", true).commit();
		FLUUpdate activity = start();
		// newIntent delivers the EXIT action that the other screens' exit item sends. With
		// logout_on_exit on, the activity must finish, the saved session must be gone after
		// destroy, and the server's token list must empty. That last step is awaited because it
		// completes after the lifecycle calls return.
		mController.newIntent(new Intent(activity, FLUUpdate.class).setAction("com.cyvoria.EXIT"));
		assertTrue(activity.isFinishing());
		mController.pause().stop().destroy();
		assertNull(FLUSession.restore(context()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mServer.mTokens.isEmpty();
			}
		});
	}
}
