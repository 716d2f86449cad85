/*
 * Drives registration screens end to end under Robolectric. Tests cover PIN sign-up, a malformed
 * number, Facebook sign-up, skipping the first sync, and losing the network and then recreating
 * the screen. Small helpers read the default preferences, check whether an activity launch is
 * queued, and match the latest alert dialog's message by prefix. register() and pinScreen() chain
 * the common first steps. Each test then checks the intent extras, preferences, the server's
 * recorded PIN, or the next activity.
 */
package com.lordelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.PinCodeActivity;
import com.lordelio.android.activity.RegistrationActivity;
import com.lordelio.android.activity.SyncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * The default shared preferences of the test application, where the tests expect keys such as
	 * key_auth_user and key_carrier.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Peeks at the queue, so the started intent stays queued for a later step to consume.
	 */
	private static boolean started() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	private static boolean dialogSays(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null-safe and a prefix match, so a message with extra text after the given start still
		// counts. String.valueOf turns a missing message into "null" rather than throwing.
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(text);
	}

	/** Types the digits after the default prefix (+63), taps register and confirms. */
	private static RegistrationActivity register(String digits) throws Exception {
		Host.start(null, null);
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) reg.findViewById(R.id.reg_num)).setText(digits);
		reg.findViewById(R.id.login_btn).performClick();
		// Confirms the dialog that the register click opens; this throws if no alert dialog was
		// shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return reg;
	}

	/**
	 * Registers, waits up to ten seconds for a launch and returns the started PinCodeActivity.
	 */
	private static PinCodeActivity pinScreen(String digits) throws Exception {
		register(digits);
		assertTrue(Host.waitFor(RegistrationTest::started, 10000));
		return Host.next(PinCodeActivity.class);
	}

	@Test
	public void numberRequestsPinAndOpensPinScreen() throws Exception {
		PinCodeActivity pin = pinScreen("9171000001");
		// The typed digits get the default prefix: "9171000001" becomes "+639171000001" in the
		// NUMBER extra.
		assertEquals("+639171000001", pin.getIntent().getStringExtra("NUMBER"));
		assertNotNull(Host.server.pin("+639171000001"));
		// The test expects the carrier looked up for this number to be stored under key_carrier.
		assertEquals("Globe", prefs().getString("key_carrier", null));
	}

	@Test
	public void malformedNumberShowsInvalidNumber() throws Exception {
		// Two digits are expected to be refused with the invalid-number dialog and no next screen.
		RegistrationActivity reg = register("12");
		assertTrue(Host.waitFor(() -> dialogSays(reg.getString(R.string.invalid_number)), 10000));
		assertFalse(started());
	}

	@Test
	public void wrongPinIsRefusedRightPinSignsInAndOpensSync() throws Exception {
		PinCodeActivity pin = pinScreen("9171000002");
		EditText field = (EditText) pin.findViewById(R.id.pin);
		// "00000" is expected not to match the PIN the server issued, so no activity may start.
		field.setText("00000");
		pin.findViewById(R.id.signup_btn).performClick();
		assertTrue(Host.waitFor(() -> dialogSays(pin.getString(R.string.incorrect_pin)), 10000));
		assertFalse(started());
		// Enters the PIN the server recorded for this number, which must sign in and store the
		// number under key_auth_user.
		field.setText(Host.server.pin("+639171000002"));
		pin.findViewById(R.id.signup_btn).performClick();
		assertTrue(Host.waitFor(RegistrationTest::started, 10000));
		assertEquals("+639171000002", prefs().getString("key_auth_user", null));
		Host.next(SyncActivity.class);
		assertTrue("stored token signs in", Host.waitFor(Host::connected, 10000));
	}

	@Test
	public void facebookSignUpShowsAllottedNumberThenSync() throws Exception {
		// The system property is cleared in finally so it cannot leak into other tests, even when
		// the wait fails.
		System.setProperty("facebook.user.id", "917100003");
		try {
			Host.start(null, null);
			RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
			reg.findViewById(R.id.fb_login_btn).performClick();
			assertTrue(Host.waitFor(() -> dialogSays("Thank you for joining."), 10000));
		} finally {
			System.clearProperty("facebook.user.id");
		}
		String number = prefs().getString("key_auth_user", null);
		// The full message must contain the number stored under key_auth_user, ending with a full
		// stop.
		assertTrue(dialogSays("Thank you for joining. Your Oist! number is " + number + "."));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(RegistrationTest::started, 5000));
		Host.next(SyncActivity.class);
		assertTrue("allotted token signs in", Host.waitFor(Host::connected, 10000));
	}

	@Test
	public void skipOnFirstRunOpensMain() throws Exception {
		// Starts already signed in, so the sync screen can be built directly.
		Host.start("+639171000004", Host.account("+639171000004"));
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		sync.findViewById(R.id.skip).performClick();
		Host.next(MainActivity.class);
		// Reads with default true, so false proves the skip wrote key_contact_auto_sync
		// explicitly.
		assertFalse(prefs().getBoolean("key_contact_auto_sync", true));
	}

	/** The progress dialog shown last. */
	private static Dialog progress() {
		// Keeps the last ProgressDialog in shown order; returns null when none was shown.
		Dialog p = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) p = d;
		return p;
	}

	@Test
	public void pinSignUpOfflineThenAcrossRecreation() throws Exception {
		register("9171000007");
		assertTrue(Host.waitFor(RegistrationTest::started, 10000));
		ActivityController<PinCodeActivity> c = Robolectric.buildActivity(PinCodeActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network is the offline state; the earlier value is kept so it can be
		// restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		c.get().findViewById(R.id.signup_btn).performClick();
		assertTrue(dialogSays(c.get().getString(R.string.no_internet_connection)));
		// The offline refusal must not leave a progress dialog showing.
		assertFalse(progress().isShowing());
		// the screen is recreated while the right PIN is being verified
		shadowOf(cm).setActiveNetworkInfo(online);
		((EditText) c.get().findViewById(R.id.pin)).setText(Host.server.pin("+639171000007"));
		c.get().findViewById(R.id.signup_btn).performClick();
		// Recreation happens while verification is still pending; the launch must still occur,
		// with the progress dialog gone and the old instance finishing.
		c.recreate();
		assertTrue(Host.waitFor(RegistrationTest::started, 10000));
		assertFalse(progress().isShowing());
		assertTrue(c.get().isFinishing());
		Host.next(SyncActivity.class);
	}
}
