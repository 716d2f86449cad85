/*
 * Tests sending while the device has no active network, so XMPP stays down and every send ends
 * failed (status 2). For a carrier the app accepts, it then asks once whether to send as SMS. The
 * test checks this through Robolectric's SmsManager shadow, firing the sent and delivery
 * PendingIntents by hand. Before each test, TelephonyUtil's singleton is cleared and telephony
 * hardware is declared. Other tests check that a SENDTO sms: intent resolves to MessagesActivity
 * and that server errors show a toast and fail the message.
 */
package com.lordelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.lordelio.android.activity.MessagesActivity;
import com.lordelio.android.activity.fragment.MessagesFragment;
import com.lordelio.android.model.Message;
import com.lordelio.android.util.PreferencesUtil;
import com.lordelio.android.util.TelephonyUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingOfflineTest {
	final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		// TelephonyUtil keeps the first context it is given: one per process on a device, one per test here.
		ReflectionHelpers.setStaticField(TelephonyUtil.class, "INSTANCE", null);
		// Without the telephony feature declared, the SMS route would not be available to the app
		// in these tests.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	List<Message> thread(String number) {
		return Message.getConversationWith(app, number);
	}

	/** A thread screen on the number with the device off line, so XMPP stays down. */
	MessagesActivity offlineThread(String carrier, String number) throws Exception {
		// A null active network tells the app the device is offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host.start(null, null);
		// as registration stores them for a Globe number (the stand-in's /me answer)
		PreferencesUtil.getInstance(app).putString("key_carrier", carrier);
		PreferencesUtil.getInstance(app).putString("key_sms_short_codes", "2910");
		return Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", number)).setup().get();
	}

	static void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.message)).setText(text);
		a.findViewById(R.id.send).performClick();
	}

	/**
	 * Only the last SMS sent is visible, so this waits until that one carries text. Earlier texts
	 * cannot be checked once a later one has gone out.
	 */
	ShadowSmsManager.TextSmsParams sms(String text) {
		ShadowSmsManager sm = shadowOf(SmsManager.getDefault());
		assertTrue(Host.waitFor(() -> sm.getLastSentTextMessageParams() != null && text.equals(sm.getLastSentTextMessageParams().getText()), 5000));
		return sm.getLastSentTextMessageParams();
	}

	@Test
	public void offlineSendAsksOnceThenGoesAsSms() throws Exception {
		String b = "09173000002";
		MessagesActivity act = offlineThread("Globe", b);
		send(act, "first");
		// The XMPP send fails first, and only then does the SMS question appear.
		assertTrue(Host.waitFor(() -> thread(b).get(0).status == 2, 5000));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowSmsManager.TextSmsParams p = sms("first");
		// The destination is the stored short code followed by the recipient in international form
		// without the plus: 09173000002 becomes 639173000002.
		assertEquals("2910639173000002", p.getDestinationAddress());
		// Firing the sent intent with RESULT_OK moves the row from failed (2) to sent (1).
		p.getSentIntent().send(Activity.RESULT_OK);
		assertTrue(Host.waitFor(() -> thread(b).get(0).status == 1, 5000));
		// key_settings_send_as_sms is now stored: the next one goes without asking
		ShadowAlertDialog.reset();
		send(act, "second");
		// A radio-off result fails the second row, while the first stays sent, and no dialog is
		// shown for the second.
		sms("second").getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Host.waitFor(() -> thread(b).size() == 2 && thread(b).get(1).status == 2, 5000));
		assertEquals(1, thread(b).get(0).status);
		// each SMS has its own delivery report
		assertEquals(thread(b).get(0).refId, shadowOf(p.getDeliveryIntent()).getSavedIntent().getStringExtra(TelephonyUtil.KEY_SMS_ID));
	}

	@Test
	public void offlineWithoutPhilippineCarrierFails() throws Exception {
		String b = "09173000003";
		// With a carrier the app does not accept, the send just fails: no dialog and no SMS.
		MessagesActivity act = offlineThread("OTHER", b);
		send(act, "hi");
		assertTrue(Host.waitFor(() -> thread(b).get(0).status == 2, 5000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void declinedSmsIsNotAskedAgain() throws Exception {
		String b = "09173000008";
		MessagesActivity act = offlineThread("Globe", b);
		send(act, "one");
		// Declining is remembered like accepting: the second send fails with no dialog and no SMS.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowAlertDialog.reset();
		send(act, "two");
		assertTrue(Host.waitFor(() -> thread(b).size() == 2 && thread(b).get(0).status == 2 && thread(b).get(1).status == 2, 5000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void sendtoIntentOpensThread() throws Exception {
		Host.start(null, null);
		// The dashes in the sms: URI are dropped, leaving the 11-digit number as the thread's
		// data.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:0917-300-0004"));
		assertEquals(MessagesActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, i).setup().get();
		assertEquals("09173000004", ((MessagesFragment) act.getSupportFragmentManager().findFragmentById(android.R.id.content)).getData());
	}

	@Test
	public void serverErrorsShowToastAndFail() throws Exception {
		String a = "+639173000005", globe = "09173000006", unknown = "+15553000007";
		// The property is set only while Host.login runs and is cleared in finally, even if login
		// throws, so later tests never see it.
		System.setProperty("stub.credits.sms.Globe", "0");
		try {
			Host.login(a);
		} finally {
			System.clearProperty("stub.credits.sms.Globe");
		}
		// Each pair is a recipient and the toast text expected when the server refuses the send to
		// it. Each message must end failed (status 2), and the latest toast must match.
		String[][] cases = {{globe, app.getString(R.string.insufficient_credits)}, {unknown, app.getString(R.string.item_not_found)}};
		for (String[] c : cases) {
			send(Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", c[0])).setup().get(), "hi");
			assertTrue(c[0], Host.waitFor(() -> thread(c[0]).get(0).status == 2, 5000));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
	}
}
