/*
 * Helpers for the tests: they bring up the server from StandInServer and OistService, make
 * accounts through the server's HTTP PIN calls, and drive Robolectric's main looper and its queue
 * of started activities. login is the usual entry point: it calls account, then start, then waits
 * for the XMPP connection. The static server and service fields are set again by every start or
 * account call and are read by the tests afterwards.
 */
package com.lordelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lordelio.android.service.OistService;
import com.lordelio.android.util.PhoneUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import stub.StandInServer;

/**
 * The host's part under Robolectric: runs the stand-in server, builds OistService and hands its binder to
 * bindService (Robolectric does not create a bound service by itself), and lets the main looper run.
 */
public final class Host {

	/**
	 * Reassigned on each start or account call, so it always holds the latest StandInServer.start
	 * result.
	 */
	public static StandInServer server;
	public static OistService service;

	/** Starts the stand-in server and the service, with the given credentials stored (none when user is null). */
	public static OistService start(String user, String token) throws Exception {
		server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Matches ContactSyncTest.DEVICE, the device key that tests read rosters under.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		if (user != null) {
			// The credentials are committed synchronously before the service is created, so they
			// are already stored when its onCreate runs.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_auth_user", user)
					.putString("key_auth_token", token).commit();
		}
		service = Robolectric.buildService(OistService.class).create().get();
		// From here on, every bindService call for OistService receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OistService.class),
				service.onBind(null));
		return service;
	}

	/** Makes (or reopens) an account for the number on the stand-in through its PIN calls; returns its token. */
	public static String account(String number) throws Exception {
		server = StandInServer.start();
		post("pin/request", "user=" + URLEncoder.encode(number, "UTF-8"));
		// The PIN is read straight from the server, then exchanged for the token found in the
		// verify reply's JSON.
		String pin = server.pin(number);
		return new JSONObject(post("pin/verify", "user=" + URLEncoder.encode(number, "UTF-8") + "&pin=" + pin)).getString("token");
	}

	/** Starts the service signed in to a new account for the number (stored formatted, as PinCodeActivity does), and waits until it is connected. */
	public static OistService login(String number) throws Exception {
		// The account is made under the raw number, while the formatted form is stored as
		// key_auth_user.
		start(PhoneUtils.formatNumber(number), account(number));
		// Fails the test if there is still no connection after ten seconds.
		if (!waitFor(Host::connected, 10000)) throw new AssertionError("not connected");
		return service;
	}

	/** The other end: a plain XMPP client signed in to the number's account (with a new token when none is given). */
	public static XMPPConnection peer(String number, String token) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("xmpp.chatservice.example", 5222, "chatservice.example"));
		c.connect();
		// A null token makes a new account, and through account that also starts the server again.
		c.login(number, token == null ? account(number) : token, "peer");
		return c;
	}

	public static boolean connected() {
		try {
			// isXMPPConnected is private, so it is called by reflection. Any reflection failure is
			// rethrown unchecked and ends a waitFor loop with an exception instead of returning
			// false.
			Method m = OistService.class.getDeclaredMethod("isXMPPConnected");
			m.setAccessible(true);
			return (Boolean) m.invoke(service);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://ws.chatservice.example:8000/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// A reply with an error status makes getInputStream throw an IOException, so a refused
		// call fails the test.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The looper is idled before each check, so even a zero timeout runs it once and tests
			// the condition at least once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			// The deadline is checked only after a false result, so each pass idles, tests and
			// then sleeps for 20 ms.
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the activity that the app asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> type) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Consumes the next queued intent. A missing intent, or one for another class, fails with
		// that intent in the message.
		if (i == null || !type.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + i);
		}
		// Built with the intent so its extras reach the activity, and taken through setup to a
		// resumed, visible state.
		return Robolectric.buildActivity(type, i).setup().get();
	}
}
