/*
 * Lets a signed-in user post a status message to their Facebook feed, optionally with a photo and
 * the place it was posted from. onCreate wires the controls, then restores or starts a Facebook
 * session, and the controls stay disabled until login succeeds. The camera and gallery buttons
 * return through onActivityResult, which scales the chosen picture into the shared mBitmap. The
 * share button starts a background thread that reads the newest location fix, uploads mBitmap and
 * shortens its address, then posts the feed entry asynchronously. Background threads and SDK
 * callbacks report back by sending codes to mHandler, which runs on the UI thread, shows alerts,
 * closes the progress dialog and resets the form.
 */
package com.cyvoria.flu15;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mBitmap holds the one photo waiting to be posted: each camera or gallery result replaces it, the
 * instance-state bundle carries it across recreation, and updateStatus recycles it once a post
 * ends.
 */
public class FLUUpdate extends Activity {
	private static final String TAG = "FLU";
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String IMAGE_DIR_NAME = "flu";
	/**
	 * Requested in the authorize call that onCreate makes when no saved session exists.
	 */
	private static final String [] PERMISSIONS = 
		new String[] {"publish_stream", "offline_access"};
	/**
	 * Longest edge, in pixels, that a picked or captured photo is scaled down to. PHOTO_SMALL is
	 * the gallery fallback when the photo_size preference does not parse as a number. A preference
	 * equal to PHOTO_LARGE's text makes the camera write a full-size file.
	 */
	private static final int PHOTO_SMALL = 320;
	private static final int PHOTO_LARGE = 720;
	// activity request code
	private static final int UPLOADPHOTO_REQUESTCODE = 0;
	/**
	 * Passed to startActivityForResult and matched in onActivityResult to tell gallery picks from
	 * camera shots.
	 */
	private static final int TAKEPHOTO_REQUESTCODE = 1;
	// handler message codes
	private static final int DIALOG_CANCEL = 2;
	/**
	 * Background threads send these so that resetting the form, showing alerts and closing the
	 * dialog happen on the UI thread, in the order the messages were sent.
	 */
	private static final int STATUS_UPDATESUCCESS = 3;
	private static final int STATUS_UPDATEFAILED = 4;
	private static final int SHOW_ALERT = 5;
	// custom action to exit application
	private static final String ACTION_EXIT = "com.cyvoria.EXIT";
	
	private TextView mLabel;
	private TextView mAttachPhoto;
	private EditText mMessage;
	private LinearLayout mTakePhoto;
	private LinearLayout mUploadPhoto;
	private ImageView mThumbnail;
	private TextView mLastUpdate;
	private ImageButton mShare;
	private Bitmap mBitmap;
	private ProgressDialog mProgress;
	private Uri mImageUri;
	private FLUFacebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private FLUSession mSession;
	/**
	 * Set by the logout button of a Facebook error alert. onDestroy then logs out even when the
	 * logout_on_exit preference is off.
	 */
	private boolean mDoLogout = false;
	
	// Facebook error alert button: log out and exit
	private final DialogInterface.OnClickListener mOnLogout =
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mDoLogout = true;
				FLUUpdate.this.finish();
			}
		};
	
	/**
	 * Created during field initialization on the UI thread, so it is bound to the main looper and
	 * handleMessage runs there, whichever thread sent the message.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// For SHOW_ALERT, arg1 and arg2 are string resource ids handed to FLUUtils.showAlert,
			// and the type of obj decides which form of alert is shown.
			switch (msg.what) {
			case DIALOG_CANCEL:
				if (mProgress != null) {
					mProgress.cancel();
				}
				break;
			case STATUS_UPDATESUCCESS:
				updateStatus(true);
				break;
			case STATUS_UPDATEFAILED:
				updateStatus(false);
				break;
			case SHOW_ALERT:
				// A FacebookError gets a second button, labelled by arg2, wired to mOnLogout, which
				// logs out and exits.
				if (msg.obj instanceof FacebookError) {
					FLUUtils.showAlert(FLUUpdate.this, msg.arg1,
							(((Throwable) msg.obj).getMessage()), msg.arg2,
							mOnLogout, false);
				} else if (msg.obj instanceof Throwable) {
					// Any other Throwable shows only its message, with no second button and no
					// listener.
					FLUUtils.showAlert(FLUUpdate.this, msg.arg1,
							(((Throwable) msg.obj).getMessage()), 0,
							null, false);
				} else if (msg.obj instanceof String) {
					// A String obj is the no-location prompt from OnShareListener. Confirming
					// posts without a location; declining closes the progress dialog that the
					// share click opened.
					FLUUtils.showAlert(FLUUpdate.this, msg.arg1, (String) msg.obj,
							msg.arg2,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// The upload is a network call, so it runs off the UI thread.
										new Thread(new Runnable() {
											public void run() {
												uploadPhotoAndFeed(null);
											}
										}).start();
									} else {
										dialog.dismiss();
										mHandler.sendEmptyMessage(DIALOG_CANCEL);
									}
								}
							}, true);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};	

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.v(TAG, "jpeg");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		
		// The custom title feature must be requested before setContentView and its layout set
		// after it; requesting a feature once content is set throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.update);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		mLabel = (TextView) findViewById(R.id.label);
		mMessage = (EditText) findViewById(R.id.message);
		mMessage.setEnabled(false);  // will be enabled after successfully login
		mAttachPhoto = (TextView) findViewById(R.id.attach_photo);
		
		// take photo button to invoke built-in camera application
		mTakePhoto = (LinearLayout) findViewById(R.id.take_photo);
		mTakePhoto.setEnabled(false);  // will be enabled after successfully login
		mTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "start camera");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(FLUUpdate.this);
				// The photo_size preference is stored as a string, so it is compared with the text
				// form of PHOTO_LARGE. Without EXTRA_OUTPUT the camera returns only a small bitmap
				// in the "data" extra, which onActivityResult reads when mImageUri is null.
				if (preferences.getString("photo_size", "").equals(""+PHOTO_LARGE)) {
					// save the full-size photo to a file on external storage
					long dateTaken = System.currentTimeMillis();
					Date date = new Date(dateTaken);
					SimpleDateFormat dateFormat =
						new SimpleDateFormat(getString(R.string.image_file_name));
					String title = dateFormat.format(date);
					String filename = title + ".jpg";
					File dir = new File(Environment.getExternalStorageDirectory(),
										IMAGE_DIR_NAME);
					// Creates the directory and any missing parents so the camera has somewhere to
					// write the file.
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(dir, filename);
					// Kept in a field because the camera result may not carry the URI back;
					// onActivityResult falls back to this value.
					mImageUri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				} else {
					mImageUri = null;
				}
				startActivityForResult(intent, TAKEPHOTO_REQUESTCODE);
			}
		});
		
		// the button is disabled until login to Facebook successfully
		mUploadPhoto = (LinearLayout) findViewById(R.id.upload_photo);
		mUploadPhoto.setEnabled(false);
		mUploadPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CATEGORY_OPENABLE limits the choices to content that can be opened as a stream,
				// which onActivityResult needs because it opens the URI twice to decode it.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent,
						getResources().getString(
							R.string.image_chooser_title)),
						UPLOADPHOTO_REQUESTCODE);
			}
		});
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mLastUpdate = (TextView) findViewById(R.id.last_update);

		// the button is disabled until login to Facebook successfully
		mShare = (ImageButton) findViewById(R.id.share);
		mShare.setEnabled(false);
		mShare.setOnClickListener(new OnShareListener());

		// Created once here and reused by every share. OnShareListener shows it, and only a
		// DIALOG_CANCEL message cancels it.
		initProgressDialog();
		// Starts location updates early so that enabled providers can have a last known fix by the
		// time the user shares.
		enableLocation();
		
		// A fresh start loads the default message and the last post result saved by updateStatus.
		// A recreation instead restores what onSaveInstanceState stored.
		if (savedInstanceState == null) {
			SharedPreferences settings =
				PreferenceManager.getDefaultSharedPreferences(this);
			mMessage.setText(settings.getString("default_message", ""));
			long last_update_time = settings.getLong("last_update_time", 0);
			boolean last_update_success = settings.getBoolean("last_update_success", false);

			// Zero is the default when no post has been recorded yet, so the last-update line
			// stays empty.
			if (last_update_time > 0) {
				Date d = new Date(last_update_time);
				mLastUpdate.setText(new StringBuilder(" ")
						.append(DateFormat.getLongDateFormat(this)
								.format(d)) 
						.append(" ")
						.append(DateFormat.getTimeFormat(this)
								.format(d))
						.append(": ")
						.append(getResources()
									.getString(last_update_success?R.string.last_update_successful:
										R.string.last_update_failed))
						.toString());
			}
		} else {
			// restore message and photo
			Log.v(TAG, "restore saved instance state");
			mMessage.setText(savedInstanceState.getString("message"));
			if (savedInstanceState.containsKey("bm")) {
				mBitmap = (Bitmap) savedInstanceState.getParcelable("bm");
				mThumbnail.setImageBitmap(mBitmap);
			}
		}
		
		// restore returns null when no session is saved, which opens the login dialog; the
		// controls stay disabled until FLULoginListener reports success. A restored session
		// enables them at once and shows its stored name.
		mSession = FLUSession.restore(this);
		if (mSession == null) {
			// do login
			mFacebook = new FLUFacebook();
			// Requests made through the runner report to listener callbacks off the UI thread, so
			// their results come back through mHandler or runOnUiThread.
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mFacebook.authorize(this, APP_ID, PERMISSIONS, new FLULoginListener());
		} else {
			mFacebook = mSession.getFb();
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			onLoginComplete(true, mSession.getName());
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent");
		// An intent carrying the custom exit action finishes this activity; intents with any other
		// action, or none, are ignored.
		if (intent != null && intent.getAction() != null &&
			intent.getAction().equals(ACTION_EXIT)) {
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState");
		// The message and the current photo survive recreation, for example on rotation; onCreate
		// reads them back under the same keys.
		outState.putString("message", mMessage.getText().toString());
		if (mBitmap != null) {
			outState.putParcelable("bm", mBitmap);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		switch (requestCode) {
		case UPLOADPHOTO_REQUESTCODE:
			if (resultCode == Activity.RESULT_OK) {
				Log.v(TAG, "uri: " + data.getData());
				try {
					// The previous photo is recycled only once the new one has replaced it.
					Bitmap previous = mBitmap;
					InputStream stream = 
						getContentResolver().openInputStream(data.getData());
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// The first pass decodes only the bounds, which gives the image size without
					// allocating pixels. It consumes the stream, so a second stream is opened for
					// the real decode.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(stream, null, opts);
					stream.close();
					Log.v(TAG, "width: " + opts.outWidth);
					Log.v(TAG, "height: " + opts.outHeight);
					Log.v(TAG, "mime: " + opts.outMimeType);
					// TODO: inSampleSize will reduce the quality
					int max_size = PHOTO_SMALL;
					try {
						max_size = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
																.getString("photo_size", ""));
					} catch (NumberFormatException e) {
						Log.w(TAG, "NumberFormatException: " + e.getMessage());
					}
					// The sample size is the longest edge divided by the target, rounded down. The
					// decoder rounds it further down to a power of two and treats 0 or 1 as full
					// size. Example: 1600x1200 with a target of 320 gives 5, which decodes with 4
					// to 400x300.
					int scale = (int) Math.floor((1.0 * Math.max(opts.outWidth, opts.outHeight)) / (max_size));
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = scale;
					Log.v(TAG, "scale: " + scale);
					stream = getContentResolver().openInputStream(data.getData());
					mBitmap = BitmapFactory.decodeStream(stream, null, opts);
					stream.close();
					int width = mBitmap.getWidth();
					int height = mBitmap.getHeight();
					Log.v(TAG, "decoded width: " + opts.outWidth);
					Log.v(TAG, "decoded height: " + opts.outHeight);
					
					// The sampled bitmap can still exceed the target, so a matrix scales it to
					// exactly the target long edge. In the example, 320/400 = 0.8 gives 320x240. A
					// factor of 1 or more keeps the bitmap as it is, so small images are never
					// enlarged.
					float matrix_scale = (float) ((1.0 * max_size) / Math.max(width, height));
					Matrix matrix = new Matrix();
					matrix.postScale(matrix_scale, matrix_scale);
					Log.v(TAG, "matrix scale: " + matrix_scale);
					if (matrix_scale < 1.0f) {
						mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
					}
					mThumbnail.setImageBitmap(mBitmap);
					if (previous != null) {
						previous.recycle();
					}
					// Shows the change-photo text so the user can see a photo is attached;
					// updateStatus switches it back.
					mAttachPhoto.setText(R.string.change_photo);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "File not found", e);
				} catch (IOException e) {
					Log.e(TAG, "IOException", e);
				}
			}
			break;
		case TAKEPHOTO_REQUESTCODE: 
			Log.v(TAG, "take photo request return");
			Log.v(TAG, "resultCode: " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				// The previous photo is recycled only once a new one has replaced it.
				Bitmap previous = mBitmap;
				// A null mImageUri means no output file was requested, so the small bitmap from
				// the "data" extra is used as it is, without scaling.
				if (mImageUri == null) {
					mBitmap = (Bitmap) data.getParcelableExtra("data");
				} else {
					try {
						Uri uri = mImageUri;
						// A URI returned in the result takes precedence over the file URI that was
						// requested.
						if (data != null && data.getData() != null)
						{
							uri = data.getData();
						}
						Log.v(TAG, "Uri: " + uri);
						
						InputStream stream = 
							getContentResolver().openInputStream(uri);
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(stream, null, opts);
						stream.close();
						Log.v(TAG, "width: " + opts.outWidth);
						Log.v(TAG, "height: " + opts.outHeight);
						Log.v(TAG, "mime: " + opts.outMimeType);
						// TODO: inSampleSize will reduce the quality
						int scale = (int) Math.floor((1.0 * Math.max(opts.outWidth, opts.outHeight)) / (PHOTO_LARGE));
						opts.inJustDecodeBounds = false;
						opts.inSampleSize = scale;
						Log.v(TAG, "scale: " + scale);
						stream = getContentResolver().openInputStream(uri);
						mBitmap = BitmapFactory.decodeStream(stream, null, opts);
						stream.close();
						int width = mBitmap.getWidth();
						int height = mBitmap.getHeight();
						Log.v(TAG, "decoded width: " + opts.outWidth);
						Log.v(TAG, "decoded height: " + opts.outHeight);
						
						float matrix_scale = (float) ((1.0 * PHOTO_LARGE) / Math.max(width, height));
						Matrix matrix = new Matrix();
						matrix.postScale(matrix_scale, matrix_scale);
						Log.v(TAG, "matrix scale: " + matrix_scale);
						if (matrix_scale < 1.0f) {
							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
						}
					} catch (IOException e) {
						Log.w(TAG, "IOException: " + e.getMessage());
						// If the file can't be read, the small bitmap from the "data" extra is
						// used. Without it, the thumbnail and label are left unchanged.
						if (data != null && data.hasExtra("data")) {
							mBitmap = (Bitmap) data.getParcelableExtra("data");
						} else {
							break;
						}
					}
				}
			Log.v(TAG, "w: " + mBitmap.getWidth() + " h: " + mBitmap.getHeight());
				mThumbnail.setImageBitmap(mBitmap);
				if (previous != null) {
					previous.recycle();
				}
				mAttachPhoto.setText(R.string.change_photo);
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		// The activity is about to be destroyed; turn off location manager. A recreated activity
		// requests its own updates in onCreate.
		LocationManager lm =
			(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// mListener is the same object that enableLocation registered with each provider, so this
		// one call removes all of its updates.
		lm.removeUpdates(mListener);
		// Logout is done only when the activity is really ending, not when it is recreated, for
		// example on rotation.
		if (isFinishing()) {
			// logout from Facebook if preference is set
			SharedPreferences settings =
				PreferenceManager.getDefaultSharedPreferences(this);
			// A logout asked for by an error alert and one asked for by the logout_on_exit
			// preference both clear the saved session and end the Facebook session.
			if (mDoLogout || settings.getBoolean("logout_on_exit", false)) {
				logout();
			}
		}
	}
	
	private void initProgressDialog() {
		// Initialize the progress dialog
		mProgress = new ProgressDialog(this);
		// The user cannot cancel it, so it stays up until a DIALOG_CANCEL message arrives after
		// the post ends or after the no-location prompt is declined.
		mProgress.setTitle(R.string.app_name);
		mProgress.setMessage(getResources().
								getString(R.string.progress_dlg_msg));
		mProgress.setCancelable(false);
	}
	
	private void onLoginComplete(boolean success, String name) {
		// Enable controls
		mMessage.setEnabled(success);
		mShare.setEnabled(success);
		mUploadPhoto.setEnabled(success);
		mTakePhoto.setEnabled(success);
		if (name != null) {
			mLabel.setText(name);
		}
	}

	private void getUserInfo() {
		// Asks only for id and name. FLUGetUserInfoListener saves them with the Facebook object as
		// the session that the next onCreate restores.
		Bundle params = new Bundle();
		params.putString("fields","id,name");
	    mAsyncRunner.request("me", params, "GET", new FLUGetUserInfoListener());
	}
	
	/*
	 * Post a status update is done. Update screen accordingly
	 */
	private void updateStatus(boolean success) {
		// Reset message and photo
		mMessage.setText("");
		// Runs for both outcomes, so the typed message and the photo are cleared whether or not
		// the post succeeded.
		mAttachPhoto.setText(R.string.attach_photo);
		mThumbnail.setImageResource(R.drawable.no_photo_thumbnail);
		// The bitmap is recycled and dropped, so a later share made without picking a new photo
		// posts text only.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		Long update_time = System.currentTimeMillis();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// onCreate reads these keys on a fresh start to show the last-update line.
		editor.putLong("last_update_time", update_time);
		editor.putBoolean("last_update_success", success);
		editor.commit();
		Date d = new Date(update_time);
		mLastUpdate.setText(new StringBuilder(" ")
				.append(DateFormat.getLongDateFormat(this)
						.format(d)) 
				.append(" ")
				.append(DateFormat.getTimeFormat(this)
						.format(d))
				.append(": ")
				.append(getResources()
							.getString(success?R.string.last_update_successful:
								R.string.last_update_failed))
				.toString());
		Toast.makeText(this,
				success?R.string.last_update_successful:R.string.last_update_failed,
				Toast.LENGTH_SHORT).show();
	}
	
	/*
	 * Start to accept location updates from all available providers.
	 * @return true if there is at least one available provider, return
	 * false otherwise.
	 */
	private boolean enableLocation() {
		LocationManager lm = 
			(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers, and a minimum time and distance of zero
		// ask for every update. The listener ignores the updates; getLastFix later reads each
		// provider's last known location.
		List<String> list = lm.getProviders(true);
		if (!list.isEmpty()) {
			for (String p : list) {
				lm.requestLocationUpdates(p, 0, 0, mListener);
			}
			return true;
		}
		return false;
	}
	
	/*
	 * @return the last known location from all enabled providers
     * Null if no provider is available or no fix
	 */
	private Location getLastFix() {
		Location loc = null;
		LocationManager lm = 
			(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> list = lm.getProviders(true);
		// Keeps the newest fix by time across the enabled providers. The first fix found is copied
		// into a new Location, so later set calls overwrite that copy and not the object a
		// provider returned.
		for (String p : list) {
    		Location l = lm.getLastKnownLocation(p);
    		if (l != null) {
    			if (loc == null) {
    				loc = new Location(l);
    			} else {
        			if (l.getTime() > loc.getTime()) {
        				loc.set(l);
        			}
    			}
    		}
    	}
		return loc;
	}
	
	/**
	 * Its callbacks are empty. Registering it is what requests updates, and onDestroy removes it
	 * to stop them.
	 */
	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider,
				int status, Bundle extras) {
		}
	};
	
	/* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        // The update entry from the inflated menu is not offered on this screen.
        menu.removeItem(R.id.menu_update);
        return true;
    }


    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret;
        switch (item.getItemId()) {
        case R.id.menu_settings:
        	startActivity(new Intent(this, FLUSettings.class));
        	ret = true;
            break;
        case R.id.menu_help:
        	startActivity(new Intent(this, FLUHelp.class));
        	ret = true;
        	break;
        case R.id.menu_exit:
        	// Finishing here makes isFinishing true in onDestroy, so the logout_on_exit preference
        	// takes effect.
        	finish();
        	ret = true;
        	break;
        default:
            ret = false;
        }
        return ret;
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// The analytics session starts in onStart and ends in onStop, so it covers the time the
		// activity is visible.
		FlurryAgent.onStartSession(this,
				getText(R.string.flurry_api_key).toString());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void logout() {
		// The saved session is cleared first, so the next onCreate starts a fresh login even if
		// the remote logout fails. The listener only logs the outcome.
		FLUSession.clearSavedSession(this);
		mAsyncRunner.logout(this, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onMalformedURLException(MalformedURLException e) {
				Log.w(TAG, e.getMessage());
			}
			
			@Override
			public void onIOException(IOException e) {
				Log.w(TAG, e.getMessage());
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e) {
				Log.w(TAG, e.getMessage());
			}
			
			@Override
			public void onFacebookError(FacebookError e) {
				Log.w(TAG, "Facebook error: " + e.getMessage());
			}
			
			@Override
			public void onComplete(String response) {
				Log.v(TAG, "Logout: " + response);
			}
		});
	}
	
	private void uploadPhotoAndFeed(final Location loc) {
		// Runs on a background thread, started from OnShareListener or from the no-location
		// prompt, because photoUpload blocks on the network. With a null location, the place name
		// and map link stay null and are left out of the caption and the post.
		java.util.Locale locale = getResources().getConfiguration().locale;
    	String loc_name = null;
		if (loc != null) {
        	loc_name = FLUUtils.getLocName(this, loc,
        			getResources().getConfiguration().locale);
    	}
    	String loc_url = null;
    	if (loc != null) {
    		loc_url = FLUUtils.getGoogleMapUrl(loc,
        			locale.toString());
    	}
		// upload photo first
		Photo photo = null;
		// If the upload or the shortening fails, photoUpload has already queued an alert and
		// returns null, and the feed entry is still posted, without a picture.
		if (mBitmap != null) {
			photo = photoUpload(loc_name, loc_url, mBitmap);
		}
		// publish feed with upload photo
		if (photo != null) {
			publishFeed(loc_name, loc_url, photo.shortUrl);
		} else {
			publishFeed(loc_name, loc_url, null);
		}		
	}
	
	private void publishFeed(String locName, String locUrl, String photoUrl) {
		Log.v(TAG, "publishFeed");
		Bundle msg = new Bundle();
		// Each optional field is added only when present; the message is sent every time, even
		// when empty. FLUPublishStreamListener handles the result asynchronously, resetting the
		// form and closing the dialog.
		if (locName != null) {
			msg.putString("name", locName);
		}
    	if (locUrl != null) {
    		msg.putString("link", locUrl);
    	}
		msg.putString("message", mMessage.getText().toString());
		if (photoUrl != null) {
			msg.putString("picture", photoUrl);
		}
		mAsyncRunner.request("me/feed", msg, "POST",
				new FLUPublishStreamListener());
	}
	
	private Photo photoUpload(String locName, String locUrl, Bitmap image) {
		Log.v(TAG, "photoUpload");
		Bundle params = new Bundle();
		// The caption is the message, then a blank line and the place name, then the map link on
		// its own line; the link is added only when there is a name. Message "Hi", place P and
		// link L give "Hi\n\nP\nL".
		String caption = mMessage.getText().toString();
		if (locName != null) {
			caption = new StringBuilder(caption)
							.append("\n\n")
							.append(locName).toString();
			if (locUrl != null) {
				caption = new StringBuilder(caption).append("\n")
							  .append(locUrl).toString();
			}
		}
		params.putString("caption", caption);
		params.putString("method", "photos.upload");
		try {
			// This request blocks until the server answers, which is why the callers run off the
			// UI thread.
			String response = mFacebook.request(null, params, "photos.upload", image);
			Log.d(TAG, response);
			try {
				JSONObject jo = Util.parseJson(response);
				Photo photo = new Photo();
				// The src field of the response is the photo's address. shortenUrl then blocks on
				// a second request, and an IOException from it is caught by the outer handlers
				// below.
				photo.src = jo.getString("src");
				photo.shortenUrl();
				return photo;
			} catch (JSONException e) {
				Log.e(TAG, "JSON Error in response: " + e.getMessage());
				// Each failure in this method queues an error alert with a logout button, then
				// falls through to return null.
				Message msg = mHandler.obtainMessage(SHOW_ALERT,
						R.string.error, R.string.logout, e);
				mHandler.sendMessage(msg);
			} catch (FacebookError e) {
				Log.e(TAG, "FacebookError: " + e.getMessage());
				Message msg = mHandler.obtainMessage(SHOW_ALERT,
						R.string.error, R.string.logout, e);
				mHandler.sendMessage(msg);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage());
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}
		return null;
	}
	
	/**
	 * Holds the uploaded photo's address and, once shortenUrl succeeds, the short form that
	 * publishFeed sends as the picture.
	 */
	private class Photo {
		String src = null;
		String shortUrl = null;
		void shortenUrl() throws MalformedURLException, IOException {
			Bundle params = new Bundle();
			// The address is URL-encoded as UTF-8 before it is added, and whatever
			// FLUUtils.openUrl returns becomes shortUrl.
			params.putString("url", URLEncoder.encode(src, "UTF-8"));
			shortUrl = FLUUtils.openUrl("http://tinyurl.com/api-create.php", "GET", params, null);
			Log.v(TAG, "Response: " + shortUrl);
		}
	}
	
	private class FLUGetUserInfoListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(String response) {
			JSONObject json;
			try {
				// Runs off the UI thread, so the label is set through runOnUiThread and errors are
				// reported through mHandler.
				Log.d(TAG, "Response: " + response.toString());
				json = Util.parseJson(response);
				// optString returns an empty string for a missing field instead of throwing, so a
				// session can be saved with an empty id or name.
				final String uid = json.optString("id");
				final String name = json.optString("name");
				FLUSession session = new FLUSession(mFacebook, uid, name);
				session.save(FLUUpdate.this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLabel.setText(name);
					}
				});
			} catch (JSONException e) {
				Log.w(TAG, "JSON Error in response: " + e.getMessage());
				Message msg = mHandler.obtainMessage(SHOW_ALERT,
						R.string.error, R.string.logout, e);
				mHandler.sendMessage(msg);
			} catch (FacebookError e) {
				Log.w(TAG, "FacebookError: " + e.getMessage());
				Message msg = mHandler.obtainMessage(SHOW_ALERT,
						R.string.error, R.string.logout, e);
				mHandler.sendMessage(msg);
			}
		}
		
		@Override
		public void onIOException(IOException e) {
			Log.e(TAG, e.getMessage());
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			Log.e(TAG, e.getMessage());
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onFacebookError(FacebookError e) {
		}
		
	}
	
	/* OnClickListener for posting to user's timelines. */
	private class OnShareListener implements View.OnClickListener {
		public void onClick(View v) {
			// The dialog is shown on the UI thread before the work starts, and DIALOG_CANCEL
			// closes it once the post ends or the prompt is declined.
			mProgress.show();
			new Thread(new Runnable() {
			    public void run() {
			    	// With no fix from any provider, the user is asked whether to post anyway; the
			    	// yes button then runs uploadPhotoAndFeed with a null location.
			    	final Location loc = getLastFix();
					if (loc == null) {
						// there is no location fix so prompt user for action
						String msg =
							FLUUpdate.this.getResources().getString(R.string.proceed_post);
						Message prompt = mHandler.obtainMessage(SHOW_ALERT,
								R.string.error, R.string.yes, msg);
						mHandler.sendMessage(prompt);
					} else {
						uploadPhotoAndFeed(loc);
					}
			    }
			  }).start();
		}
	}
	
	private class FLUPublishStreamListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(String response) {
			try {
				// process the response here: (executed in background thread)
				Log.d(TAG, "Response: " + response);
				JSONObject json = Util.parseJson(response);
				final String post_id = json.getString("id");
				Log.v(TAG, "post_id: " + post_id);
				// On success the form is reset. The DIALOG_CANCEL sent after the try closes the
				// progress dialog after success and after both caught errors.
				mHandler.sendEmptyMessage(STATUS_UPDATESUCCESS);
			} catch (JSONException e) {
				Log.w(TAG, "JSON Error in response");
				mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
				Message msg = mHandler.obtainMessage(SHOW_ALERT,
						R.string.error, R.string.logout, e);
				mHandler.sendMessage(msg);
			} catch (FacebookError e) {
				Log.w(TAG, "FacebookError: " + e.getMessage());
				Message msg = mHandler.obtainMessage(SHOW_ALERT,
						R.string.error, R.string.logout, e);
				mHandler.sendMessage(msg);
				mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
			}
			mHandler.sendEmptyMessage(DIALOG_CANCEL);
		}

		@Override
		public void onIOException(IOException e) {
			Log.e(TAG, "PublishStream failed", e);
			mHandler.sendEmptyMessage(DIALOG_CANCEL);
			mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			Log.e(TAG, "PublishStream failed", e);
			mHandler.sendEmptyMessage(DIALOG_CANCEL);
			mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			Log.e(TAG, "PublishStream failed", e);
			mHandler.sendEmptyMessage(DIALOG_CANCEL);
			mHandler.sendEmptyMessage(STATUS_UPDATEFAILED);
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onFacebookError(FacebookError e) {
		}
		
	}
	
	private class FLULoginListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			// The result values are not read. The controls are enabled at once with an empty
			// label, and getUserInfo then fetches the name and saves the session.
			Log.v(TAG, "FLULoginListener:onComplete");
			FLUUpdate.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FLUUpdate.this.onLoginComplete(true, "");
				}
			});
			getUserInfo();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e(TAG, "Facebook error: " + e.getMessage());
			// A failed login keeps the controls disabled and shows an alert whose second button
			// logs out and exits.
			FLUUpdate.this.onLoginComplete(false, null);
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onError(DialogError e) {
			Log.e(TAG, e.getMessage());
			FLUUpdate.this.onLoginComplete(false, null);
			Message msg = mHandler.obtainMessage(SHOW_ALERT,
					R.string.error, R.string.logout, e);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onCancel() {
			Log.w(TAG, "FLULoginListener:onCancel");
			// A cancelled login leaves the controls disabled without an alert; the options menu
			// still offers settings, help and exit.
			FLUUpdate.this.onLoginComplete(false, null);
		}
	}
}
