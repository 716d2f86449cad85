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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.StandInServer;

/**
 * The host's part under Robolectric: runs the stand-in server, builds OistService and hands its binder to
 * bindService (Robolectric does not create a bound service by itself), and lets the main looper run.
 */
public final class Host {

	public static StandInServer server;
	public static OistService service;

	/** Starts the stand-in server and the service, with the given credentials stored (none when user is null). */
	public static OistService start(String user, String token) throws Exception {
		server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		if (user != null) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_auth_user", user)
					.putString("key_auth_token", token).commit();
		}
		service = Robolectric.buildService(OistService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OistService.class),
				service.onBind(null));
		return service;
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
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
		if (i == null || !type.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + i);
		}
		return Robolectric.buildActivity(type, i).setup().get();
	}
}
