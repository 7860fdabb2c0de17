/*
 * Keeps a FLUFacebook token and its expiry, with the user's id and name, in one private
 * preferences file and rebuilds them on a later start. save writes all four values in one commit.
 * restore reads them back into a new FLUFacebook and returns a session only while isSessionValid
 * accepts that token and expiry. clearSavedSession empties the file.
 */
package com.cyvoria.flu15;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A signed-in Facebook session with the user's id and name, kept in the app's preferences so that
 * the next start and FLUService need no sign-in.
 */
public class FLUSession {
	/**
	 * Name of the preferences file. save, restore and clearSavedSession must all use the same
	 * name, or a saved session would not be found or cleared.
	 */
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "access_expires";
	private static final String UID = "uid";
	private static final String NAME = "name";

	private FLUFacebook mFb;
	private String mUid;
	private String mName;

	public FLUSession(FLUFacebook fb, String uid, String name) {
		mFb = fb;
		mUid = uid;
		mName = name;
	}

	public FLUFacebook getFb() {
		return mFb;
	}

	public String getName() {
		return mName;
	}

	public boolean save(Context context) {
		SharedPreferences.Editor editor =
			context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, mFb.getAccessToken());
		editor.putLong(EXPIRES, mFb.getAccessExpires());
		editor.putString(UID, mUid);
		editor.putString(NAME, mName);
		// commit writes synchronously and returns false when the write fails, and save passes that
		// result on.
		return editor.commit();
	}

	/**
	 * @return the saved session, or null when none was saved or its token is no longer valid
	 */
	public static FLUSession restore(Context context) {
		SharedPreferences saved = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		FLUFacebook fb = new FLUFacebook();
		fb.setAccessToken(saved.getString(TOKEN, null));
		fb.setAccessExpires(saved.getLong(EXPIRES, 0));
		if (fb.isSessionValid()) {
			return new FLUSession(fb, saved.getString(UID, ""), saved.getString(NAME, ""));
		}
		return null;
	}

	public static void clearSavedSession(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
