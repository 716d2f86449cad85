/*
 * End-to-end messaging tests. The app, signed in through Host.login, exchanges messages with other
 * numbers that Host.peer signs in as plain XMPP connections, so every message passes through the
 * server. Results are read from the store with Message.getConversationWith, from the last stored
 * row's broadcast, from the NotificationManager shadow, and from list rows after a forced layout.
 * The tests cover the conversation list, sending and receiving with notifications and carbons, the
 * send time of offline messages, the composer's recipient bubbles and limit, resend and forward,
 * and sends made before the service is bound.
 */
package com.lordelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelio.android.activity.ContactPickerActivity;
import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.MessagesActivity;
import com.lordelio.android.activity.NewMessageActivity;
import com.lordelio.android.activity.fragment.MessagesFragment;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.Message;
import com.lordelio.android.util.PhoneUtils;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Messaging jobs 1-5 of issue 4; the other end is a plain XMPP client signed in to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	/**
	 * Appended to a formatted number to make the address a peer sends to.
	 */
	static final String DOMAIN = "@chatservice.example";
	final Context app = RuntimeEnvironment.getApplication();

	ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The row last stored, as its broadcast carried it. */
	Message stored() {
		List<Intent> l = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Scans broadcasts from newest to oldest for one with an "obj" extra. If none has it, the
		// index runs below zero and get throws.
		for (int i = l.size() - 1; ; i--) if (l.get(i).hasExtra("obj")) return (Message) l.get(i).getSerializableExtra("obj");
	}

	List<Message> thread(String number) {
		return Message.getConversationWith(app, number);
	}

	static void say(XMPPConnection from, String to, String body) {
		// The recipient is formatted with PhoneUtils.formatNumber before the domain is added, and
		// the message type is chat.
		org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(PhoneUtils.formatNumber(to) + DOMAIN, org.jivesoftware.smack.packet.Message.Type.chat);
		m.setBody(body);
		from.sendPacket(m);
	}

	/** Lays the list out and answers its row views. */
	static View row(ListView lv, int i) {
		// Rows exist as children only after measure and layout. At 480×1600 every row used here
		// fits, and i is turned from an adapter position into a child index by subtracting the
		// first visible position.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 1600);
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Stores a contact as the app does for its own list. */
	void contact(String first, String number) {
		// contact_id is "oist-" plus the number and the last name is always Cruz, so the title
		// shown for the contact is "<first> Cruz".
		Contact k = new Contact();
		k.contact_id = "oist-" + number;
		k.first_name = first;
		k.last_name = "Cruz";
		k.setTelNoRaw(number);
		k.tel_no_formatted = PhoneUtils.formatNumber(number);
		Contact.addOistContact(DatabaseManager.getInstance(app).getDatabase(), k);
	}

	/**
	 * Unlike the fragment-level helper in MessageDeletionTest, this goes through the activity with
	 * FEATURE_CONTEXT_MENU. Position and id are 0, so the row view is the only selector.
	 */
	static boolean context(MessagesActivity act, int item, View row) {
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, 0);
		return act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static int shown(ListView lv, int i) {
		return ((Message) lv.getItemAtPosition(i)).status;
	}

	static String body(PacketCollector in) {
		// nextResult returns null after five seconds, and the cast-and-call then throws, which
		// fails the test.
		return ((org.jivesoftware.smack.packet.Message) in.nextResult(5000)).getBody();
	}

	@Test
	public void conversationListShowsThreadsAndOpensOne() throws Exception {
		String a = "09172000021", b = "09172000022", c = "09172000023";
		Host.login(a);
		XMPPConnection pb = Host.peer(b, null);
		Host.service.sendMessage(b, "one");
		say(pb, a, "two");
		// a sends "one" and b answers "two". Only b's message raises a notification.
		assertTrue(Host.waitFor(() -> thread(b).size() == 2 && notes().size() == 1, 5000));
		contact("Carla", c);
		Host.service.sendMessage(c, "to carla");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = (ListView) main.findViewById(android.R.id.list);
		// Two threads: b's, and Carla's, which is stored as a contact.
		assertTrue(Host.waitFor(() -> lv.getCount() == 2, 3000));
		// The result is ignored; the assertions below report it if the name never appears.
		Host.waitFor(() -> text(row(lv, 0), R.id.title).startsWith("Carla"), 3000);
		View r0 = row(lv, 0), r1 = row(lv, 1);
		// Carla's thread holds the newest message and is listed first, under her stored name. With
		// only an outgoing message, it shows no unread indicator.
		assertEquals("Carla Cruz", text(r0, R.id.title));
		assertEquals("to carla", text(r0, R.id.subtitle));
		assertEquals(View.GONE, r0.findViewById(R.id.new_msg_indicator).getVisibility());
		// b has no stored contact, so the title is the number in +63 form, with the unread
		// indicator for "two".
		assertEquals("+639172000022", text(r1, R.id.title));
		assertEquals("two", text(r1, R.id.subtitle));
		assertEquals(View.VISIBLE, r1.findViewById(R.id.new_msg_indicator).getVisibility());
		assertFalse(text(r1, R.id.date).isEmpty());
		lv.performItemClick(r1, 1, 1);
		// The thread is opened with the formatted number as its contact extra.
		assertEquals("+639172000022", Host.next(MessagesActivity.class).getIntent().getStringExtra("contact"));
	}

	@Test
	public void sendTextFromThread() throws Exception {
		String a = "09172000001", b = "09172000002";
		Host.login(a);
		XMPPConnection peer = Host.peer(b, null);
		PacketCollector in = peer.createPacketCollector(new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));
		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", b)).setup().get();
		((EditText) act.findViewById(R.id.message)).setText("hello b");
		act.findViewById(R.id.send).performClick();
		// Right after the click, the stored row has status 0. It becomes 1 once the server has the
		// message.
		assertEquals(0, stored().status);
		assertFalse(act.findViewById(R.id.send).isEnabled());
		assertTrue(Host.waitFor(() -> thread(b).get(0).status == 1, 5000));
		assertEquals("hello b", body(in));
	}

	@Test
	public void receiveTextWithNotificationAndCarbon() throws Exception {
		String a = "09172000011", b = "09172000012", c = "09172000013";
		Host.login(a);
		XMPPConnection pb = Host.peer(b, null);
		say(pb, a, "hi a");
		assertTrue(Host.waitFor(() -> thread(b).size() == 1, 5000));
		assertTrue(thread(b).get(0).unread);
		assertEquals("hi a", thread(b).get(0).body);
		ShadowNotificationManager nm = notes();
		assertTrue(Host.waitFor(() -> nm.size() == 1, 3000));
		// The notification's content intent opens the thread. Opening it marks the message read
		// and removes the notification.
		Intent tap = shadowOf(nm.getAllNotifications().get(0).contentIntent).getSavedIntent();
		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, tap).setup().get();
		assertTrue(Host.waitFor(() -> !thread(b).get(0).unread, 3000));
		assertEquals(1, ((ListView) act.findViewById(android.R.id.list)).getCount());
		assertEquals(0, nm.size());
		// while the thread is shown, its messages raise no notification and are read at once
		say(pb, a, "while open");
		// While the thread is on screen, a new message is stored already read and raises no
		// notification.
		assertTrue(Host.waitFor(() -> thread(b).size() == 2 && !thread(b).get(1).unread, 3000));
		assertEquals(0, nm.size());
		// a second resource of the same account takes the message; the app gets it as a carbon
		XMPPConnection a2 = Host.peer(a, PreferenceManager.getDefaultSharedPreferences(app).getString("key_auth_token", null));
		PacketCollector in = a2.createPacketCollector(new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));
		say(Host.peer(c, null), a, "carbon copy");
		assertNotNull(in.nextResult(5000));
		// The copy the app gets is stored as unread in c's thread and raises a notification.
		assertTrue(Host.waitFor(() -> thread(c).size() == 1, 5000));
		assertTrue(thread(c).get(0).unread);
		assertEquals("carbon copy", thread(c).get(0).body);
		assertTrue(Host.waitFor(() -> nm.size() == 1, 3000));
	}

	@Test
	public void receivedWhileOfflineKeepsItsSendingTime() throws Exception {
		String a = "09172000051", b = "09172000052";
		Host.account(a);
		// The account exists but the app is not signed in, so the server holds the message until
		// login.
		say(Host.peer(b, null), a, "while away");
		long sent = System.currentTimeMillis();
		Thread.sleep(1000);
		Host.login(a);
		assertTrue(Host.waitFor(() -> thread(b).size() == 1, 5000));
		// The message arrives at least a second after it was sent, so a date before sent + 500 ms
		// can only be the sending time.
		assertTrue(thread(b).get(0).date.getTime() < sent + 500);
	}

	@Test
	public void composeWithBubblesSuggestionsPickerAndLimit() throws Exception {
		String a = "09172000031", d = "09172000032", e = "09172000033";
		Host.login(a);
		contact("Dina", d);
		contact("Emil", e);
		NewMessageActivity act = Robolectric.buildActivity(NewMessageActivity.class, new Intent()).setup().get();
		ViewGroup rows = (ViewGroup) act.findViewById(R.id.row_layout);
		AutoCompleteTextView auto = (AutoCompleteTextView) rows.findViewWithTag("autoCompleteTextView1");
		// base is the child count before any recipient bubble is added.
		int base = rows.getChildCount();
		// a suggestion from the contacts
		auto.setText("Din");
		assertTrue(Host.waitFor(() -> auto.getAdapter().getCount() == 1, 3000));
		// The item listener is called directly with the suggestion's view, as a tap on it would
		// do.
		auto.getOnItemClickListener().onItemClick(null, auto.getAdapter().getView(0, null, rows), 0, 0);
		assertEquals("Dina Cruz", ((TextView) rows.getChildAt(1)).getText().toString());
		// the picker button, then the picker's list
		act.findViewById(R.id.contact_picker_button).performClick();
		ContactPickerActivity picker = Host.next(ContactPickerActivity.class);
		ListView pl = (ListView) picker.findViewById(R.id.contactPickerList);
		assertTrue(Host.waitFor(() -> pl.getCount() == 2, 3000));
		pl.performItemClick(row(pl, 1), 1, 1);
		assertTrue(picker.isFinishing());
		// Hands the picker's result intent back to the composer by hand, using the request the
		// composer started.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// typed numbers, committed by a comma or a semicolon; a name that matches no one is dropped
		auto.setText("bob,");
		// "bob," matches no one and is dropped, so only Dina's bubble and the picked contact's are
		// added.
		assertEquals(base + 2, rows.getChildCount());
		auto.setText("09172000034,");
		auto.setText("09172000035;");
		auto.setText("09172000036,");
		// Three typed numbers bring the bubbles to five, and the last typed number is the child at
		// index 5.
		assertEquals(base + 5, rows.getChildCount());
		assertEquals("09172000036", ((TextView) rows.getChildAt(5)).getText().toString());
		auto.setText("0");
		// A sixth recipient is refused with the maximum-recipients dialog, and no bubble is added.
		assertEquals(act.getString(R.string.max_no_of_recipients), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(base + 5, rows.getChildCount());
		// Del on the empty field takes the last bubble back
		auto.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// Del on the empty field removes the last bubble, leaving four. The number is then added
		// back, for five again.
		assertEquals(base + 4, rows.getChildCount());
		auto.setText("09172000036,");
		shadowOf(act).clickMenuItem(R.id.contacts);
		assertNotNull(Host.next(ContactPickerActivity.class));
		((EditText) act.findViewById(R.id.message)).setText("to five");
		act.findViewById(R.id.send).performClick();
		String to = Host.next(MessagesActivity.class).getIntent().getStringExtra("contact");
		// The thread's contact extra joins the five recipients with commas, and that joined value
		// names a thread that holds all five messages.
		assertEquals(5, to.split(",").length);
		assertTrue(act.isFinishing());
		assertTrue(Host.waitFor(() -> thread(to).size() == 5, 3000));
	}

	@Test
	public void resendFailedAndForward() throws Exception {
		String a = "09172000041", f = "+15550172041", g = "09172000042";
		Host.login(a);
		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", f)).setup().get();
		EditText field = (EditText) act.findViewById(R.id.message);
		ListView lv = (ListView) act.findViewById(android.R.id.list);
		field.setText("first");
		act.findViewById(R.id.send).performClick();
		field.setText("second");
		act.findViewById(R.id.send).performClick();
		// No peer has signed in as f yet, so both sends fail (status 2).
		assertTrue(Host.waitFor(() -> lv.getCount() == 2 && shown(lv, 0) == 2 && shown(lv, 1) == 2, 5000));
		// the number can be reached now: tap the first failed bubble, resend the second from its menu
		PacketCollector in = Host.peer(f, null).createPacketCollector(new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));
		row(lv, 0).findViewById(R.id.bubble_sent).performClick();
		context(act, R.id.menu_resend, row(lv, 1));
		assertTrue(Host.waitFor(() -> shown(lv, 0) == 1 && shown(lv, 1) == 1, 5000));
		// The resends update the two rows in place; no new rows are added.
		assertEquals(2, thread(f).size());
		// The two resends may arrive in either order, so they are compared as a set.
		assertEquals(Set.of("first", "second"), Set.of(body(in), body(in)));
		// once sent, a tap on the bubble resends nothing
		row(lv, 0).findViewById(R.id.bubble_sent).performClick();
		// A tap on a bubble already sent must deliver nothing within one second.
		assertNull(in.nextResult(1000));
		// forward the first to another number
		context(act, R.id.menu_forward, row(lv, 0));
		NewMessageActivity compose = Host.next(NewMessageActivity.class);
		// Forward opens the composer with the chosen message's body already in the message field.
		assertEquals("first", ((EditText) compose.findViewById(R.id.message)).getText().toString());
		((AutoCompleteTextView) compose.findViewById(R.id.row_layout).findViewWithTag("autoCompleteTextView1")).setText(g);
		compose.findViewById(R.id.send).performClick();
		assertEquals(g, Host.next(MessagesActivity.class).getIntent().getStringExtra("contact"));
		assertTrue(Host.waitFor(() -> thread(g).size() == 1 && thread(g).get(0).status == 1, 5000));
		assertEquals("first", thread(g).get(0).body);
	}

	@Test
	public void composerSendsNothingToANameAndKeepsItsRecipientsWhenRecreated() throws Exception {
		String a = "09172000071", d = "09172000072";
		Host.login(a);
		NewMessageActivity blank = Robolectric.buildActivity(NewMessageActivity.class, new Intent()).setup().get();
		((AutoCompleteTextView) blank.findViewById(R.id.row_layout).findViewWithTag("autoCompleteTextView1")).setText("bob");
		((EditText) blank.findViewById(R.id.message)).setText("to no one");
		blank.findViewById(R.id.send).performClick();
		// A recipient that is only a name is not sent to. The message text stays in the field and
		// no screen is started.
		assertEquals("to no one", ((EditText) blank.findViewById(R.id.message)).getText().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Contact k = new Contact();
		// A Contact with only a raw number, passed in the "recipient" list extra, must still show
		// the same rows after recreation.
		k.setTelNoRaw(d);
		ActivityController<NewMessageActivity> c = Robolectric.buildActivity(NewMessageActivity.class,
				new Intent().putExtra("recipient", new ArrayList<>(List.of(k)))).setup();
		int shown = ((ViewGroup) c.get().findViewById(R.id.row_layout)).getChildCount();
		c.recreate();
		assertEquals(shown, ((ViewGroup) c.get().findViewById(R.id.row_layout)).getChildCount());
	}

	@Test
	public void sendAndResendBeforeTheServiceIsBound() throws Exception {
		String a = "09172000061", b = "09172000062";
		Host.login(a);
		// created, started and resumed only: the service's binding still waits on the main looper
		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", b)).create().start().resume().get();
		EditText field = (EditText) act.findViewById(R.id.message);
		field.setText("too early");
		act.findViewById(R.id.send).performClick();
		Message failed = new Message();
		failed.contact = b;
		act.resendMessage(failed);
		act.resendVM(failed);
		// The test expects the binding to be complete after this point, since thread(b) ends with
		// "bound now" as its only row. The send and resends made before it stored nothing.
		Host.waitFor(() -> true, 0);
		field.setText("bound now");
		act.findViewById(R.id.send).performClick();
		assertTrue(Host.waitFor(() -> thread(b).size() == 1 && thread(b).get(0).status == 1, 5000));
		assertEquals("bound now", thread(b).get(0).body);
	}

	@Test
	public void sendToIntentKeepsThePlusAndMayLackANumber() throws Exception {
		Host.start(null, null);
		// An smsto: URI keeps the plus and drops the dashes, giving "+15550172071".
		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+1-555-0172-071"))).setup().get();
		assertEquals("+15550172071", ((MessagesFragment) act.getSupportFragmentManager().findFragmentById(android.R.id.content)).getData());
		MessagesActivity none = Robolectric.buildActivity(MessagesActivity.class, new Intent(Intent.ACTION_SENDTO)).setup().get();
		// A SENDTO intent without a number still builds the screen and its options menu.
		assertNotNull(ContactsTest.menu(none).findItem(R.id.menu_theme));
	}
}
