/*
 * Runs MainActivity with large landscape qualifiers, so the list sits in leftFragment and the
 * detail pane in rightFragment. The messaging test signs in, sends from the composer, then drives
 * the right pane through a notification tap and a left-list click, checking each thread by its
 * fragment tag. The contacts tests use the PhoneBook provider and ContactsTest helpers. They check
 * the add flow, search refresh and how the checked row is kept.
 */
package com.lordelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelio.android.activity.AddEditContactActivity;
import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.fragment.AddContactFragment;
import com.lordelio.android.activity.fragment.ContactDetailsFragment;
import com.lordelio.android.activity.fragment.ContactsFragment;
import com.lordelio.android.activity.fragment.ConversationsFragment;
import com.lordelio.android.activity.fragment.MessagesFragment;
import com.lordelio.android.activity.fragment.NewMessageFragment;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A large screen: MainActivity shows the list on the left and the thread, composer or contact on the right. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class TwoPaneTest {

	/**
	 * Returns whatever fragment currently sits in the given container, or null if it is empty.
	 */
	static Fragment pane(MainActivity main, int id) {
		return main.getSupportFragmentManager().findFragmentById(id);
	}

	/**
	 * Fills the message field of a composer or thread view and taps send.
	 */
	static void send(View pane, String text) {
		((EditText) pane.findViewById(R.id.message)).setText(text);
		pane.findViewById(R.id.send).performClick();
	}

	@Test
	public void composeSendAndOpenThreadsOnTheRight() throws Exception {
		String me = "09176000040", b = "09176000041", c = "09176000042";
		Host.login(me);
		XMPPConnection pb = Host.peer(b, null), pc = Host.peer(c, null);
		// Each collector is created before any message is sent, since a Smack collector only
		// gathers packets that arrive after it exists.
		PacketCollector inB = pb.createPacketCollector(new MessageTypeFilter(Message.Type.chat)), inC = pc.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		assertTrue(pane(main, R.id.leftFragment) instanceof ConversationsFragment);
		// With no thread open, the right pane is expected to settle on the composer.
		assertTrue(Host.waitFor(() -> pane(main, R.id.rightFragment) instanceof NewMessageFragment, 5000));

		View composer = pane(main, R.id.rightFragment).getView();
		((AutoCompleteTextView) composer.findViewWithTag("autoCompleteTextView1")).setText(b + ",");
		send(composer, "from the tablet");
		assertEquals("from the tablet", MessagingTest.body(inB));
		// After sending, the right pane switches from the composer to the new thread.
		assertTrue(Host.waitFor(() -> pane(main, R.id.rightFragment) instanceof MessagesFragment, 5000));

		// a reply's notification opens its thread on the right, where the answer goes
		MessagingTest.say(pc, me, "hello tablet");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		ListView threads = (ListView) pane(main, R.id.leftFragment).getView().findViewById(android.R.id.list);
		// Waits for both the single notification and the second conversation in the left list.
		assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 1 && threads.getCount() == 2, 5000));
		// Reads the intent saved inside the notification's PendingIntent, which must target
		// MainActivity.
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// Delivers the tap to the existing activity as a new intent rather than building a second
		// one.
		mc.newIntent(tap);
		Host.waitFor(() -> true, 0);
		// Thread fragments are tagged "msg-" plus the formatted number: c's "09176000042" gives
		// "msg-+639176000042".
		Fragment thread = main.getSupportFragmentManager().findFragmentByTag("msg-+639176000042");
		assertTrue(thread == pane(main, R.id.rightFragment));
		send(thread.getView(), "answer on the right");
		assertEquals("answer on the right", MessagingTest.body(inC));

		// the list on the left opens the other thread
		threads.performItemClick(threads.getAdapter().getView(1, null, threads), 1, 1);
		Host.waitFor(() -> true, 0);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("msg-+639176000041") == pane(main, R.id.rightFragment));
	}

	@Test
	public void contactsShowDetailsOrAddOnTheRight() throws Exception {
		PhoneBook.install();
		Host.login("09176000043");
		// The selected_tab extra of 1 opens the contacts list on the left.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_tab", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		assertTrue(pane(main, R.id.leftFragment) instanceof ContactsFragment);
		// With no contact chosen, the right pane is expected to offer adding one.
		assertTrue(Host.waitFor(() -> pane(main, R.id.rightFragment) instanceof AddContactFragment, 5000));
		pane(main, R.id.rightFragment).getView().findViewById(R.id.btnAddContact).performClick();
		AddEditContactActivity add = Host.next(AddEditContactActivity.class);
		((EditText) add.findViewById(R.id.firstName)).setText("Ivy");
		((EditText) add.findViewById(R.id.lastName)).setText("Jo");
		ContactsTest.number(add, 0).setText("09176000044");
		add.findViewById(R.id.save).performClick();
		// Saving must replace the add pane with the new contact's details, titled "Ivy Jo".
		assertTrue(Host.waitFor(() -> pane(main, R.id.rightFragment) instanceof ContactDetailsFragment, 10000));
		assertTrue(Host.waitFor(() -> "Ivy Jo".equals(((TextView) pane(main, R.id.rightFragment).getView().findViewById(R.id.contact_name)).getText().toString()), 5000));

		// the search field: cleared, then the same text typed again shows its matches again
		View left = pane(main, R.id.leftFragment).getView();
		EditText search = (EditText) left.findViewWithTag("searchEditText");
		// Typing "Iv", clearing and typing "Iv" again must still show the filtered list, so the
		// same text after a clear is not treated as unchanged.
		search.setText("Iv");
		search.setText("");
		search.setText("Iv");
		assertEquals(View.VISIBLE, left.findViewById(R.id.filteredContactsList).getVisibility());
	}

	@Test
	public void theCheckedContactStaysCheckedWhenTheListReloads() throws Exception {
		PhoneBook.install();
		Host.login("09176000045");
		ContactsTest.addOist("Cy", "Do", "09176000046");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_tab", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		ListView all = (ListView) pane(main, R.id.leftFragment).getView().findViewById(android.R.id.list);
		assertTrue(Host.waitFor(() -> all.getCount() == 1, 5000));
		// Checks "Cy Do" at position 0. Adding "Al Bo" at 486 reloads the list, and the same
		// contact must stay checked at its new position 1.
		all.performItemClick(all.getAdapter().getView(0, null, all), 0, all.getItemIdAtPosition(0));
		ContactsTest.addOist("Al", "Bo", "09176000047");
		assertTrue(Host.waitFor(() -> all.getCount() == 2 && all.getCheckedItemPosition() == 1, 5000));
	}
}
