/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner: each call runs on a thread of its
 * own and hands the raw answer, or the error, to the listener.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook mFb;

	public interface RequestListener {
		void onComplete(String response);
		void onIOException(IOException e);
		void onFileNotFoundException(FileNotFoundException e);
		void onMalformedURLException(MalformedURLException e);
		void onFacebookError(FacebookError e);
	}

	private interface Call {
		String run() throws IOException;
	}

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			RequestListener listener) {
		start(new Call() {
			public String run() throws IOException {
				return mFb.request(graphPath, parameters, httpMethod);
			}
		}, listener);
	}

	public void logout(final Context context, RequestListener listener) {
		start(new Call() {
			public String run() throws IOException {
				return mFb.logout(context);
			}
		}, listener);
	}

	private void start(final Call call, final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					listener.onComplete(call.run());
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
