// Stands in for com.facebook.Session of the Facebook Android SDK 3 (not served), a sign-in service:
// a plain stand-in with the members RegistrationActivity calls. openForRead opens at once (no login
// screen) and reports OPENED to the callback on the main thread. The access token comes from the
// system property facebook.access.token (default "local-facebook-token").
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {}

		/**
		 * The permissions are dropped here; the real SDK asks the user to grant them.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	private static Session sActive;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public Session(Context context) {}

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) bundle.putString("com.facebook.sdk.Session.saveSessionKey", session.accessToken);
	}

	public void openForRead(final OpenRequest request) {
		accessToken = System.getProperty("facebook.access.token", "local-facebook-token");
		state = SessionState.OPENED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (request.callback != null) request.callback.call(Session.this, state, null);
			}
		});
	}

	/**
	 * Always false here; the real Session handles the result of its login activity and reports
	 * whether it did.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
