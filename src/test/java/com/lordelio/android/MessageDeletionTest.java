/*
 * Tests deleting single messages and whole threads, and checks each result both in the local store
 * and in the archive that Host.server keeps for the owner. Each test signs in with Host.login and
 * sends through sent, which waits until every message is archived. It then drives
 * MessagesActivity, the ConversationsFragment in MainActivity, DeleteMessagesActivity or
 * DeleteThreadsActivity through context items, options items and the confirmation dialog.
 * Deletions finish in the background, so every check polls with Host.waitFor. Other tests cover
 * refreshing a thread from the archive, a thread delete that outlives its screen, and selection
 * before loading and across recreation.
 */
package com.lordelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lordelio.android.activity.DeleteMessagesActivity;
import com.lordelio.android.activity.DeleteThreadsActivity;
import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.MessagesActivity;
import com.lordelio.android.activity.fragment.ConversationsFragment;
import com.lordelio.android.activity.fragment.MessagesFragment;
import com.lordelio.android.model.Message;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MessageDeletionTest {
	final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Message bodies for the number, in the order getConversationWith returns them.
	 */
	List<String> local(String number) {
		List<String> l = new ArrayList<>();
		for (Message m : Message.getConversationWith(app, number)) l.add(m.body);
		return l;
	}

	List<String> archived(String owner, String peer) {
		List<String> l = new ArrayList<>();
		// Keeps the archive entries whose recipient_id equals the peer with its leading character
		// replaced by "+63". For example, "09173000012" becomes "9173000012" and then
		// "+639173000012". Peers must therefore be given in their 0-prefixed form; a peer given as
		// "+63…" would never match.
		for (Map<String, Object> e : Host.server.archive(owner)) if (("+63" + peer.substring(1)).equals(e.get("recipient_id"))) l.add((String) e.get("msg"));
		return l;
	}

	/** Sends the texts from the signed-in service one at a time (the app sends on a pool, in no set order), each once the stand-in has archived the one before. */
	void sent(String owner, String peer, String... texts) {
		// n starts from what is already archived, so a thread that was used before does not throw
		// the count off.
		int n = archived(owner, peer).size();
		for (String t : texts) {
			Host.service.sendMessage(peer, t);
			// k is a fresh effectively-final copy for the lambda. Each send must raise the
			// archived count by exactly one before the next goes out, which keeps the archive in
			// the order of texts.
			int k = ++n;
			assertTrue(Host.waitFor(() -> archived(owner, peer).size() == k, 5000));
		}
	}

	/**
	 * Position and id in the menu info are always 0, so only the row view passed as target tells
	 * the handler which row was chosen.
	 */
	static android.view.MenuItem item(int id, View row) {
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, 0);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/**
	 * Fails the test unless the adapter is set and the row count equals count exactly within five
	 * seconds; a list that stops at more or fewer rows also fails.
	 */
	static ListView loaded(Activity a, int id, int count) {
		ListView lv = (ListView) a.findViewById(id);
		assertTrue(Host.waitFor(() -> lv.getAdapter() != null && lv.getCount() == count, 5000));
		return lv;
	}

	/**
	 * The order is required: the confirmation dialog exists only after the button click, and
	 * idling the main looper afterwards runs the work the positive button posted.
	 */
	static void confirm(Activity a, int button) {
		a.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deleteOneAndSeveralMessages() throws Exception {
		// own numbers formatted, as PinCodeActivity stores key_auth_user
		String a = "+639173000011", b = "09173000012";
		Host.login(a);
		sent(a, b, "m1", "m2", "m3", "m4");
		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", b)).setup().get();
		// Four rows, in the order sent: m1, m2, m3, m4.
		ListView lv = loaded(act, android.R.id.list, 4);
		MessagesFragment f = (MessagesFragment) act.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Row 0 is m1, so m2, m3 and m4 are left both locally and in the archive.
		f.onContextItemSelected(item(R.id.menu_delete, lv.getAdapter().getView(0, null, lv)));
		List<String> left = List.of("m2", "m3", "m4");
		assertTrue(Host.waitFor(() -> local(b).equals(left) && archived(a, b).equals(left), 5000));

		shadowOf(act).clickMenuItem(R.id.menu_delete_messages);
		DeleteMessagesActivity d = Host.next(DeleteMessagesActivity.class);
		ListView dl = loaded(d, R.id.list_messages, 3);
		// Select all followed by unselect all leaves nothing checked. The click on row 1 then
		// checks only m3 (rows are m2, m3, m4), so m2 and m4 are kept.
		shadowOf(d).clickMenuItem(R.id.menu_select_all);
		shadowOf(d).clickMenuItem(R.id.menu_unselect_all);
		dl.getAdapter().getView(1, null, dl).performClick();
		confirm(d, R.id.delete_messages);
		// The screen finishes as soon as the delete is confirmed, before the background deletions
		// are done; the wait below covers those.
		assertTrue(d.isFinishing());
		List<String> kept = List.of("m2", "m4");
		assertTrue(Host.waitFor(() -> local(b).equals(kept) && archived(a, b).equals(kept), 5000));

		shadowOf(act).clickMenuItem(R.id.menu_delete_messages);
		DeleteMessagesActivity d2 = Host.next(DeleteMessagesActivity.class);
		loaded(d2, R.id.list_messages, 2);
		shadowOf(d2).clickMenuItem(R.id.menu_select_all);
		confirm(d2, R.id.delete_messages);
		// Select all covers both remaining rows, so the thread is emptied locally and in the
		// archive.
		assertTrue(Host.waitFor(() -> local(b).isEmpty() && archived(a, b).isEmpty(), 5000));
	}

	@Test
	public void deletingTheLastMessageClosesTheThread() throws Exception {
		String a = "+639173000013", b = "09173000014";
		Host.login(a);
		sent(a, b, "only");
		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", b)).setup().get();
		ListView lv = loaded(act, android.R.id.list, 1);
		((MessagesFragment) act.getSupportFragmentManager().findFragmentById(android.R.id.content))
				.onContextItemSelected(item(R.id.menu_delete, lv.getAdapter().getView(0, null, lv)));
		// Checked at once, with no wait: removing the only message finishes the thread screen
		// synchronously.
		assertTrue(act.isFinishing());
	}

	@Test
	public void deleteOneAndSeveralThreads() throws Exception {
		String a = "+639173000021", b1 = "09173000022", b2 = "09173000023", b3 = "09173000024", b4 = "09173000025";
		Host.login(a);
		for (String b : new String[] {b1, b2, b3, b4}) sent(a, b, "to " + b);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ConversationsFragment cf = (ConversationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
		ListView lv = cf.getListView();
		assertTrue(Host.waitFor(() -> lv.getCount() == 4, 5000));
		View row = null;
		// Conversation order is not fixed, so the loop searches for b1 by the Message stored under
		// the conversation_key tag. If no row matches, row is left at the last row read.
		for (int i = 0; i < 4; i++) {
			row = lv.getAdapter().getView(i, null, lv);
			if (((Message) row.getTag(R.id.conversation_key)).contact.equals(b1)) break;
		}
		cf.onContextItemSelected(item(R.id.menu_delete_thread, row));
		// A count of 3 shows the list itself reloaded, not only the stores.
		assertTrue(Host.waitFor(() -> local(b1).isEmpty() && archived(a, b1).isEmpty() && lv.getCount() == 3, 5000));
		// The other threads' archive entries are untouched.
		assertEquals(1, archived(a, b2).size());

		shadowOf(main).clickMenuItem(R.id.menu_delete_threads);
		DeleteThreadsActivity d = Host.next(DeleteThreadsActivity.class);
		ListView dl = loaded(d, R.id.threads_list, 3);
		// After select all, performItemClick on b2's row toggles it off, so only b3 and b4 are
		// deleted. The contact is read from the adapter item; r is only the clicked view.
		shadowOf(d).clickMenuItem(R.id.menu_select_all);
		for (int i = 0; i < 3; i++) {
			View r = dl.getAdapter().getView(i, null, dl);
			if (((Message) dl.getAdapter().getItem(i)).contact.equals(b2)) dl.performItemClick(r, i, i);
		}
		confirm(d, R.id.delete_threads);
		// One conversation left means exactly b2 survived.
		assertTrue(Host.waitFor(() -> Message.getConversations(app).size() == 1 && archived(a, b3).isEmpty() && archived(a, b4).isEmpty(), 5000));
		assertEquals(List.of("to " + b2), local(b2));
		assertEquals(List.of("to " + b2), archived(a, b2));
	}

	/**
	 * Sends a message with only a body to the number's address on the chat service; no type is
	 * set.
	 */
	static void chat(XMPPConnection c, String to, String body) {
		org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(to + "@chatservice.example");
		m.setBody(body);
		c.sendPacket(m);
	}

	@Test
	public void refreshReplacesThreadWithArchive() throws Exception {
		String a = "+639173000031", b = "09173000032", token = Host.account(a);
		Host.start(a, token);
		assertTrue(Host.waitFor(Host::connected, 10000));
		// other is the same account signed in as a second connection with the stored token; peer
		// is b.
		XMPPConnection peer = Host.peer(b, null), other = Host.peer(a, token);
		sent(a, b, "from here");
		// the same account on another device: the stand-in archives it, this device never sees it
		chat(other, b, "from elsewhere");
		assertTrue(Host.waitFor(() -> archived(a, b).size() == 2, 5000));
		chat(peer, a, "from b");
		// Three archived but only two stored locally: "from here" and "from b".
		assertTrue(Host.waitFor(() -> archived(a, b).size() == 3 && local(b).size() == 2, 5000));
		other.disconnect();
		peer.disconnect();

		MessagesActivity act = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", b)).setup().get();
		// After refresh the local thread must match the archive, including "from elsewhere" in its
		// position between the other two.
		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		assertTrue(Host.waitFor(() -> local(b).equals(List.of("from here", "from elsewhere", "from b")), 5000));
		List<Message> t = Message.getConversationWith(app, b);
		// Messages the account sent come back as STATUS_SENT and the peer's as STATUS_RECV,
		// whichever connection sent them.
		assertEquals(List.of(Message.STATUS_SENT, Message.STATUS_SENT, Message.STATUS_RECV), List.of(t.get(0).status, t.get(1).status, t.get(2).status));
		assertEquals(Message.FROM_CONTACT, t.get(2).from);
		// The screen's list also shows all three rows after the refresh.
		loaded(act, android.R.id.list, 3);
	}

	@Test
	public void threadDeletedFromItsMenuGoesAlsoWhenTheScreenClosesFirst() throws Exception {
		String a = "+639173000041", b = "09173000042";
		Host.login(a);
		sent(a, b, "bye");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		ConversationsFragment cf = (ConversationsFragment) mc.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
		ListView lv = cf.getListView();
		assertTrue(Host.waitFor(() -> lv.getCount() == 1, 5000));
		// the delete waits behind other background work until the screen is gone
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		cf.onContextItemSelected(item(R.id.menu_delete_thread, lv.getAdapter().getView(0, null, lv)));
		// The screen is destroyed while the delete is still queued; after release the delete must
		// still reach both the local store and the archive.
		mc.pause().stop().destroy();
		hold.countDown();
		assertTrue(Host.waitFor(() -> local(b).isEmpty() && archived(a, b).isEmpty(), 5000));
	}

	/** Chooses an options item; the menu is built first, as the window has not built it yet. */
	static void option(Activity a, int id) {
		// The item is dispatched straight to onMenuItemSelected with FEATURE_OPTIONS_PANEL, so
		// this works on activities built without setup.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, ContactsTest.menu(a).findItem(id));
	}

	@Test
	public void selectionBeforeLoadingAndAcrossRecreation() throws Exception {
		String a = "+639173000051", b = "09173000052";
		Host.login(a);
		sent(a, b, "n1", "n2", "n3");
		// select-all and a recreation before the list has loaded
		ActivityController<DeleteMessagesActivity> c = Robolectric.buildActivity(DeleteMessagesActivity.class, new Intent().putExtra("contact", b)).create().start().resume();
		option(c.get(), R.id.menu_select_all);
		c.recreate();
		ListView dl = loaded(c.get(), R.id.list_messages, 3);
		// The end state, only n3 left, shows the early select all left nothing checked, so this
		// click checks n2 alone.
		dl.getAdapter().getView(1, null, dl).performClick();
		// n1 goes meanwhile; the checked n2 stays checked across the next recreation
		Message.deleteMessages(app, List.of(Message.getConversationWith(app, b).get(0)));
		c.recreate();
		loaded(c.get(), R.id.list_messages, 2);
		confirm(c.get(), R.id.delete_messages);
		assertTrue(Host.waitFor(() -> local(b).equals(List.of("n3")) && archived(a, b).equals(List.of("n3")), 5000));

		ActivityController<DeleteThreadsActivity> t = Robolectric.buildActivity(DeleteThreadsActivity.class).create().start().resume();
		// Select all and unselect all both happen before the threads load, so nothing is checked
		// after recreation until select all runs again on the loaded list.
		option(t.get(), R.id.menu_select_all);
		option(t.get(), R.id.menu_unselect_all);
		t.recreate();
		loaded(t.get(), R.id.threads_list, 1);
		shadowOf(t.get()).clickMenuItem(R.id.menu_select_all);
		confirm(t.get(), R.id.delete_threads);
		// The single remaining thread is deleted, so no conversations are left.
		assertTrue(Host.waitFor(() -> Message.getConversations(app).isEmpty(), 5000));
	}
}
