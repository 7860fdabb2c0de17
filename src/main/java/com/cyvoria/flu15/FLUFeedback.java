/*
 * Collects a name, email and comment, checks that each is non-blank, then posts them as a
 * URL-encoded form to a fixed feedback address on a new background thread. The submit button is
 * disabled while a send runs and is re-enabled through a Handler bound to the main thread once the
 * attempt ends; success also closes the screen. doSendFeedback turns every failure into false, so
 * the worker handles just two outcomes. Flurry sessions follow onStart and onStop.
 */
package com.cyvoria.flu15;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class FLUFeedback extends Activity {
	public static final String FEEDBACK = "http://feedback.example/thankyou.php";
	private static final String TAG = "FLU";

	private EditText mEdtComments;
	private EditText mEdtName;
	private EditText mEdtEmail;
	private Button mBtnSubmit;
	/**
	 * Empties all three fields and sends nothing.
	 */
	private final View.OnClickListener mOnClear = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mEdtComments.setText("");
			mEdtName.setText("");
			mEdtEmail.setText("");
		}
	};
	/**
	 * Created on the main thread, so its messages are handled there and the button is re-enabled
	 * on the main thread even though the worker sends the message.
	 */
	private Handler mBtnSubmitEnabler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mBtnSubmit != null) {
				mBtnSubmit.setEnabled(true);
			}
		}
	};
	private final View.OnClickListener mOnSubmit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String name = mEdtName.getText().toString().trim();
			final String email = mEdtEmail.getText().toString().trim();
			final String comment = mEdtComments.getText().toString().trim();
			// Fields are checked in the order name, email, comment, and only the first blank one
			// is reported; input is trimmed first, so a whitespace-only entry counts as blank.
			if (name.length() <= 0) {
				Toast.makeText(FLUFeedback.this, R.string.feedback_name_blank, Toast.LENGTH_SHORT).show();
			} else if (email.length() <= 0) {
				Toast.makeText(FLUFeedback.this, R.string.feedback_email_blank, Toast.LENGTH_SHORT).show();
			} else if (comment.length() <= 0) {
				Toast.makeText(FLUFeedback.this, R.string.feedback_msg_blank, Toast.LENGTH_SHORT).show();
			} else {
				// The toasts are built here on the main thread; the worker only shows or cancels
				// them.
				final Toast plsWait = Toast.makeText(FLUFeedback.this, R.string.please_wait, Toast.LENGTH_SHORT);
				final Toast feedbackSuccess = Toast.makeText(FLUFeedback.this, R.string.feedback_sent, Toast.LENGTH_SHORT);
				final Toast feedbackError = Toast.makeText(FLUFeedback.this, R.string.feedback_not_sent, Toast.LENGTH_SHORT);
				// Disabling the button before starting the thread keeps a second tap from
				// launching a parallel send; both outcomes below send the message that enables it
				// again.
				mBtnSubmit.setEnabled(false);
				Runnable sendOps = new Runnable() {
					@Override
					public void run() {
						plsWait.show();
						boolean ret = doSendFeedback(name, email, comment);
						if (ret) {
							plsWait.cancel();
							mBtnSubmitEnabler.sendEmptyMessage(0);
							feedbackSuccess.show();
							// On success the screen closes after the button has been queued for
							// re-enabling.
							FLUFeedback.this.finish();
						} else {
							plsWait.cancel();
							mBtnSubmitEnabler.sendEmptyMessage(0);
							feedbackError.show();
						}
					}
				};
				// The network call runs off the main thread, so the screen stays responsive for up
				// to the ten-second timeouts.
				new Thread(sendOps).start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.feedback);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		setContentView(R.layout.feedback);
		mEdtComments = (EditText) this.findViewById(R.id.edt_feedback_comments);
		mEdtName = (EditText) this.findViewById(R.id.edt_feedback_name);
		mEdtEmail = (EditText) this.findViewById(R.id.edt_feedback_email);
		Button btnClear = (Button) this.findViewById(R.id.btn_feedback_clear);
		btnClear.setOnClickListener(mOnClear);
		mBtnSubmit = (Button) this.findViewById(R.id.btn_feedback_submit);
		mBtnSubmit.setOnClickListener(mOnSubmit);
		TextView footer = (TextView) this.findViewById(R.id.feedback_footer);
		Linkify.addLinks(footer, Linkify.WEB_URLS);
	}

	/**
	 * Returns true only for an HTTP 200 reply; any other status, or any of the caught exceptions,
	 * gives false.
	 */
	private boolean doSendFeedback(String name, String email, String comments) {
		try {
			HttpPost httppost = new HttpPost(FEEDBACK);
			httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
			// Each value is URL-encoded as UTF-8, so a name of "Ann Lee" is sent as name=Ann+Lee;
			// the fixed send=Submit pair is appended last.
			String data = "name=" + URLEncoder.encode(name, "utf-8") + "&email=" + URLEncoder.encode(email, "utf-8") + "&info="
					+ URLEncoder.encode(comments, "utf-8") + "&send=Submit";
			Log.v(TAG, "DATA: " + data);
			StringEntity entity = new StringEntity(data, "utf-8");
			httppost.setEntity(entity);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// Both the socket read timeout and the connect timeout are 10000 ms, so a stalled
			// server ends the attempt with an exception, which becomes false below.
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();
			// The client is used once, so its connection is closed here.
			httpclient.getConnectionManager().shutdown();
			if (statusCode != HttpStatus.SC_OK) {
				Log.v(TAG, "ERR: " + response.getStatusLine().getReasonPhrase());
				return false;
			}
			return true;
		} catch (IllegalArgumentException e) {
			Log.v(TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.v(TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
		} catch (IOException e) {
			Log.v(TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
		} catch (IllegalStateException e) {
			Log.v(TAG, "CLASS: " + e.getClass() + " MSG: " + e.getMessage());
		}
		return false;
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
