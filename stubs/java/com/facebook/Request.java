// Stands in for com.facebook.Request of the Facebook Android SDK 3 (not served), a sign-in service:
// the me-request answers on the main thread with the user named by the system properties
// facebook.user.id and facebook.user.name (defaults "100000000000001" and "Facebook User").
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Answers on the main thread with no network call; the real SDK queries the Graph API and
	 * reports any failure in the Response.
	 */
	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request r : requests) {
					GraphUser user = r.session.isOpened() ? new GraphUser(System.getProperty("facebook.user.id", "100000000000001"),
							System.getProperty("facebook.user.name", "Facebook User")) : null;
					r.callback.onCompleted(user, new Response());
				}
			}
		});
	}
}
