/*
 * UI tests for the contact screens: merging, sorting, sections and search in the list, details
 * with actions per number, and adding, editing, deleting, picking and blocking contacts. Each test
 * starts with contacts(), which signs in, syncs a phone book and opens MainActivity on its
 * Contacts tab. It then adds "oist" contacts through the service with addOist and checks both the
 * screens and the server's "oist" roster. Activities the app starts are opened with Host.next or
 * checked with started(), and every wait goes through Host.waitFor so the main looper keeps
 * running while background work finishes. The DropsForUnregistered shadow applies to every test in
 * the class.
 */
package com.lordelio.android;

import static com.lordelio.android.ContactSyncTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.lordelio.android.activity.AddEditContactActivity;
import com.lordelio.android.activity.ContactDetailsActivity;
import com.lordelio.android.activity.ContactPickerActivity;
import com.lordelio.android.activity.ContactPickerActivity2;
import com.lordelio.android.activity.DeleteContactsActivity;
import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.MessagesActivity;
import com.lordelio.android.activity.NewMessageActivity;
import com.lordelio.android.activity.RecordingActivity;
import com.lordelio.android.activity.SettingsActivity;
import com.lordelio.android.activity.fragment.NewMessageFragment;
import com.lordelio.android.activity.widgets.BlockButton;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.Message;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactsTest.DropsForUnregistered.class)
public class ContactsTest {

	/** Signs in, syncs the given phone book and opens the Contacts tab. */
	static MainActivity contacts(String me, String[]... book) throws Exception {
		// Each array is one PhoneBook.add argument list: id, first name, last name, then one or
		// more numbers.
		PhoneBook.install();
		for (String[] c : book) PhoneBook.add(c);
		Host.login(me);
		Host.service.syncContacts();
		// Waits until the device roster has one entry per book contact and sync_inserts is empty,
		// so the test starts after a finished sync. With no arrays it waits for an empty roster.
		assertTrue(Host.waitFor(() -> Host.server.roster(me, ContactSyncTest.DEVICE).size() == book.length
				&& rows("SELECT count(*) FROM sync_inserts").equals("0;"), 10000));
		// The intent extra chooses the tab that MainActivity opens on.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selected_tab", 1);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	static void addOist(String first, String last, String... numbers) {
		Host.service.addOistContact(first, last, Arrays.asList(numbers));
		// Polls the local Contacts table, not the server, for an oist row with the first raw
		// number. The numbers argument must hold at least one entry, or numbers[0] throws. The
		// number is pasted into the SQL between quotes, so it must not contain a quote.
		assertTrue(Host.waitFor(() -> !rows("SELECT * FROM Contacts WHERE type = 'oist' AND tel_no_raw = '" + numbers[0] + "'").isEmpty(), 10000));
	}

	static String oist(String me) {
		// Gives the values of the server's "oist" roster in map order, for example "[Gil Ho
		// +639175004001]". Each entry is first name, last name and the comma-joined formatted
		// numbers, so an empty last name leaves two spaces, as in "Hal  +639175004002".
		return Host.server.roster(me, "oist").values().toString();
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static View row(ListView lv, int i) {
		// A null convertView makes the adapter build a new row on each call, so the row shows the
		// adapter's current data. The block-state checks depend on this.
		return lv.getAdapter().getView(i, null, lv);
	}

	static void click(ListView lv, int i) {
		// Fires the list's item click with a freshly built row for position i and an id of 0.
		lv.performItemClick(row(lv, i), i, 0);
	}

	static String titles(ListView lv) {
		StringBuilder b = new StringBuilder();
		// The adapter is checked on every pass, so a list with no adapter yet yields "" instead of
		// throwing; each title is followed by "|".
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			b.append(((TextView) row(lv, i).findViewById(R.id.title)).getText()).append("|");
		return b.toString();
	}

	static EditText number(Activity a, int i) {
		// Child i of contactListLinearLayout is one number row, and its EditText is found by the
		// "contactNumber" tag. Indexes shift when a row is removed.
		return (EditText) ((ViewGroup) a.findViewById(R.id.contactListLinearLayout)).getChildAt(i).findViewWithTag("contactNumber");
	}

	static Intent started(Class<?> type) {
		// Takes the next started intent off the queue, so a later Host.next sees the one after it.
		// If nothing was started, the null intent makes getComponent throw.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	static void contextItem(Activity a, int id, ListView lv, int pos) {
		// Builds the menu info that a long press on row pos would carry, so a handler that reads
		// getMenuInfo gets that row and position.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(lv, pos), pos, 0);
		// Delivers the item through onMenuItemSelected with the context-menu feature id, the route
		// a real context menu takes.
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static void confirm() {
		// Clicks the positive button of the alert dialog shown most recently.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The options menu as the window builds it. */
	static android.view.Menu menu(Activity a) {
		RoboMenu m = new RoboMenu(a);
		// A new menu is created and then prepared on every call, so titles and visibility set by
		// the activity's prepare step reflect its current state.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	static String title(Activity a, int item) {
		// Throws a NullPointerException if the item is not in the menu.
		return menu(a).findItem(item).getTitle().toString();
	}

	static void waitEquals(Object expected, Supplier<Object> actual) {
		// The waitFor result is not checked; on timeout the assertEquals below fails and reports
		// the last actual value.
		Host.waitFor(() -> expected.equals(actual.get()), 5000);
		assertEquals(expected, actual.get());
	}

	/** Android drops a broadcast still queued for a receiver that has been unregistered; Robolectric would deliver it. */
	@Implements(BroadcastReceiver.class)
	public static class DropsForUnregistered extends ShadowBroadcastReceiver {
		/**
		 * The real receiver this shadow wraps, compared by identity with the registered ones.
		 */
		@RealObject BroadcastReceiver self;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			// Forwards the broadcast only while this receiver is still among the application's
			// registered receivers. Otherwise the intent is dropped and abort is left as it was.
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
				if (w.broadcastReceiver == self) {
					super.onReceive(context, intent, abort);
					return;
				}
		}
	}

	@Test
	public void contactListMergesSortsIndexesAndFilters() throws Exception {
		// Phone-book contacts Carl and Ann and the oist contact Beth are expected together in one
		// list, ordered by first name.
		MainActivity main = contacts("09175002000", new String[] {"1", "Carl", "Dee", "09175002001", "09175002002"},
				new String[] {"2", "Ann", "Bee", "09175002003"});
		addOist("Beth", "Oist", "09175002004");
		ListView all = list(main, android.R.id.list), found = list(main, R.id.filteredContactsList);
		waitEquals("Ann Bee|Beth Oist|Carl Dee|", () -> titles(all));
		// The full list's adapter implements SectionIndexer; the expected positions are those of
		// Beth and Carl in the sorted list.
		SectionIndexer index = (SectionIndexer) all.getAdapter();
		assertEquals(1, index.getPositionForSection(2));
		assertEquals(2, index.getPositionForSection(3));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("key_settings_contacts_display")).setValue("last_name");
		waitEquals("Bee, Ann|Dee, Carl|Oist, Beth|", () -> titles(all));

		// The search item's action view holds the SearchView as its first child.
		SearchView search = (SearchView) ((ViewGroup) menu(main).findItem(R.id.search).getActionView()).getChildAt(0);
		search.setQuery("Be", false);
		// Two rows are expected for "Be", and the filtered list replaces the full one while a
		// query is set.
		assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 2, 5000));
		assertEquals(View.GONE, all.getVisibility());
		// Clearing the query shows the full list again and hides the filtered one at once, with no
		// wait.
		search.setQuery("", false);
		assertEquals(View.VISIBLE, all.getVisibility());
		assertEquals(View.GONE, found.getVisibility());
		search.setQuery("Be", false);
		assertEquals(View.VISIBLE, found.getVisibility());
		// A query can match a number as well as a name.
		search.setQuery("09175002002", false);
		assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 1, 5000));
		// A query of several words is also expected to match, here with two rows.
		search.setQuery("Car De", false);
		assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 2, 5000));
	}

	@Test
	public void contactDetailsShowNumbersWithActions() throws Exception {
		// Dan is a phone-book contact with two numbers, and Fay is an oist contact.
		MainActivity main = contacts("09175003000", new String[] {"1", "Dan", "Eve", "09175003001", "09175003002"});
		addOist("Fay", "Gee", "09175003003");
		ListView all = list(main, android.R.id.list);
		waitEquals("Dan Eve|Fay Gee|", () -> titles(all));
		click(all, 0);
		ContactDetailsActivity d = Host.next(ContactDetailsActivity.class);
		ListView numbers = list(d, android.R.id.list);
		assertTrue(Host.waitFor(() -> numbers.getAdapter() != null && numbers.getAdapter().getCount() == 2, 5000));
		assertEquals("Dan Eve", ((TextView) d.findViewById(R.id.contact_name)).getText().toString());
		// A phone-book contact gets no edit button; for the oist contact Fay below it becomes
		// visible once she is loaded.
		assertEquals(View.GONE, d.findViewById(R.id.editBtn).getVisibility());
		View r = row(numbers, 1);
		// Rows show the raw number as written in the phone book, and the message and voice-message
		// actions pass that raw number as the "contact" extra.
		assertEquals("09175003002", ((TextView) r.findViewById(R.id.number)).getText().toString());
		r.findViewById(R.id.action_msg).performClick();
		assertEquals("09175003002", started(MessagesActivity.class).getStringExtra("contact"));
		r.findViewById(R.id.action_vm).performClick();
		assertEquals("09175003002", started(RecordingActivity.class).getStringExtra("contact"));
		// Only the block button's type is checked here; blocking itself is covered in
		// blockAndUnblockNumbersAndContacts.
		assertTrue(r.findViewById(R.id.action_block) instanceof BlockButton);

		click(all, 1);
		ContactDetailsActivity f = Host.next(ContactDetailsActivity.class);
		assertTrue(Host.waitFor(() -> f.findViewById(R.id.editBtn).getVisibility() == View.VISIBLE, 5000));
		f.findViewById(R.id.editBtn).performClick();
		AddEditContactActivity e = Host.next(AddEditContactActivity.class);
		// The edit screen opened from details shows the edit title, while the one opened from the
		// menu shows the add title.
		assertEquals(e.getString(R.string.edit_contact), e.getSupportActionBar().getTitle());
	}

	@Test
	public void addContactFromMenuAndFromAThread() throws Exception {
		String me = "09175004000";
		MainActivity main = contacts(me);
		shadowOf(main).clickMenuItem(R.id.add);
		AddEditContactActivity add = Host.next(AddEditContactActivity.class);
		assertEquals(add.getString(R.string.add_contact), add.getSupportActionBar().getTitle());
		((EditText) add.findViewById(R.id.firstName)).setText("Gil");
		((EditText) add.findViewById(R.id.lastName)).setText("Ho");
		EditText n = number(add, 0);
		// A short number is refused before the screen closes: the field turns red, a toast
		// explains why and the form stays open.
		n.setText("12345");
		add.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(() -> n.getCurrentTextColor() == Color.RED, 5000));
		assertEquals(add.getString(R.string.contact_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		n.setText("09175004001");
		add.findViewById(R.id.save).performClick();
		// A valid number saves and closes the screen, and broadcasts "oist contact added" limited
		// to the app's own package.
		assertTrue(Host.waitFor(add::isFinishing, 5000));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getAction().equals("oist contact added") && i.hasExtra("contact") && add.getPackageName().equals(i.getPackage())));
		// The server keeps the formatted number, not the raw one that was typed.
		assertEquals("[Gil Ho +639175004001]", oist(me));
		assertTrue(Host.waitFor(() -> "Gil Ho|".equals(titles(list(main, android.R.id.list))), 5000));

		MessagesActivity thread = Robolectric.buildActivity(MessagesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("contact", "09175004002")).setup().get();
		shadowOf(thread).clickMenuItem(R.id.menu_add_to_contacts);
		// Item 0 of the add-to-contacts dialog starts a new contact with the thread's number
		// filled in. Item 1, used in addNumberToExistingContact, opens a picker instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AddEditContactActivity add2 = Host.next(AddEditContactActivity.class);
		assertEquals("09175004002", number(add2, 0).getText().toString());
		((EditText) add2.findViewById(R.id.firstName)).setText("Hal");
		add2.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(add2::isFinishing, 5000));
		waitEquals("[Gil Ho +639175004001, Hal  +639175004002]", () -> oist(me));
	}

	@Test
	public void unchangedSaveJustClosesAndOfflineSaveKeepsTheForm() throws Exception {
		String me = "09175001100";
		contacts(me);
		addOist("Uma", "V", "09175001101");
		// The Contacts table holds only Uma's single row here, so the query yields one id; with
		// more rows the ids would run together.
		Contact uma = Contact.getContact(RuntimeEnvironment.getApplication(), rows("SELECT contact_id FROM Contacts").replace(";", ""));
		AddEditContactActivity e = Robolectric.buildActivity(AddEditContactActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AddEditContactActivity.class).putExtra("contact", uma)).setup().get();
		assertTrue(Host.waitFor(() -> ((ViewGroup) e.findViewById(R.id.contactListLinearLayout)).getChildCount() == 1, 5000));
		// Saving with nothing changed finishes the screen at once, without waiting on the service.
		e.findViewById(R.id.save).performClick();
		assertTrue(e.isFinishing());

		// Restarts the server and the service with a wrong token, so the service cannot sign in.
		// The final roster check relies on the server still holding Uma's entry after this
		// restart.
		Host.start(me, "not-the-token");
		AddEditContactActivity add = Robolectric.buildActivity(AddEditContactActivity.class).setup().get();
		number(add, 0).setText("09175001102");
		add.findViewById(R.id.save).performClick();
		// With no connection, saving shows the no-connection toast, leaves no dialog showing and
		// keeps the form open.
		waitEquals(add.getString(R.string.no_internet_connection), ShadowToast::getTextOfLatestToast);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isFinishing());
		assertEquals("[Uma V +639175001101]", oist(me));
	}

	@Test
	public void editRenamesChangesNumbersAndEmptyingDeletes() throws Exception {
		String me = "09175005000";
		MainActivity main = contacts(me);
		addOist("Ike", "Jo", "09175005001", "09175005002");
		ListView all = list(main, android.R.id.list);
		assertTrue(Host.waitFor(() -> all.getAdapter().getCount() == 1, 5000));
		click(all, 0);
		ContactDetailsActivity d = Host.next(ContactDetailsActivity.class);
		// Both the edit button and the two numbers must be loaded before editing starts.
		assertTrue(Host.waitFor(() -> d.findViewById(R.id.editBtn).getVisibility() == View.VISIBLE && list(d, android.R.id.list).getCount() == 2, 5000));
		d.findViewById(R.id.editBtn).performClick();
		AddEditContactActivity e = Host.next(AddEditContactActivity.class);
		assertTrue(Host.waitFor(() -> ((ViewGroup) e.findViewById(R.id.contactListLinearLayout)).getChildCount() == 2, 5000));
		((EditText) e.findViewById(R.id.firstName)).setText("Ivy");
		((ViewGroup) e.findViewById(R.id.contactListLinearLayout)).getChildAt(0).findViewById(R.id.btnRemoveContact).performClick();
		e.findViewById(R.id.addContact).performClick();
		number(e, 1).setText("09175005003");
		e.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(e::isFinishing, 5000));
		// The removed first number is gone, and the new one follows the number that was kept.
		assertEquals("[Ivy Jo +639175005002,+639175005003]", oist(me));
		assertTrue(Host.waitFor(() -> "Ivy Jo|".equals(titles(all)), 5000));

		ListView numbers = list(d, android.R.id.list);
		assertTrue(Host.waitFor(() -> numbers.getCount() == 2, 5000));
		// a number removed from the details menu leaves the list at once, and the new name stays
		contextItem(d, R.id.menu_delete, numbers, 0);
		// Checked without waiting, so the row must leave the adapter synchronously, before the
		// looper runs.
		assertEquals(1, numbers.getCount());
		assertTrue(Host.waitFor(() -> "[Ivy Jo +639175005003]".equals(oist(me)) && numbers.getCount() == 1
				&& ReflectionHelpers.<List<?>>getField(d, "contactNumbers").size() == 1, 5000));
		d.findViewById(R.id.editBtn).performClick();
		AddEditContactActivity e2 = Host.next(AddEditContactActivity.class);
		assertTrue(Host.waitFor(() -> ((ViewGroup) e2.findViewById(R.id.contactListLinearLayout)).getChildCount() == 1, 5000));
		// Emptying the only number and saving deletes the whole contact: both screens finish and
		// no Contacts rows remain.
		number(e2, 0).setText("");
		e2.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(() -> e2.isFinishing() && d.isFinishing(), 5000));
		assertEquals("[]", oist(me));
		assertEquals("0;", rows("SELECT count(*) FROM Contacts"));
	}

	@Test
	public void addNumberToExistingContact() throws Exception {
		String me = "09175006000";
		contacts(me);
		addOist("Kim", "Lu", "09175006001");
		MessagesActivity thread = Robolectric.buildActivity(MessagesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("contact", "09175006002")).setup().get();
		shadowOf(thread).clickMenuItem(R.id.menu_add_to_contacts);
		// Item 1 of the dialog opens ContactPickerActivity2 so an existing contact can be chosen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ContactPickerActivity2 picker = Host.next(ContactPickerActivity2.class);
		ListView lv = list(picker, R.id.contactPickerList);
		assertTrue(Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 5000));
		click(lv, 0);
		// Picking finishes the picker and opens the edit screen, with the thread's number added,
		// already formatted, after the contact's own number.
		assertTrue(picker.isFinishing());
		AddEditContactActivity e = Host.next(AddEditContactActivity.class);
		assertTrue(Host.waitFor(() -> ((ViewGroup) e.findViewById(R.id.contactListLinearLayout)).getChildCount() == 2, 5000));
		assertEquals("+639175006002", number(e, 1).getText().toString());
		e.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(e::isFinishing, 5000));
		assertEquals("[Kim Lu +639175006001,+639175006002]", oist(me));
	}

	@Test
	public void deleteOneContactAndSeveral() throws Exception {
		String me = "09175007000";
		MainActivity main = contacts(me);
		addOist("Mo", "A", "09175007001");
		addOist("Ned", "B", "09175007002");
		addOist("Oz", "C", "09175007003");
		ListView all = list(main, android.R.id.list);
		assertTrue(Host.waitFor(() -> all.getAdapter().getCount() == 3, 5000));
		// Deletes the first sorted row, Mo A, through the context menu; nothing is removed until
		// the dialog is confirmed.
		contextItem(main, R.id.menu_delete, all, 0);
		confirm();
		assertTrue(Host.waitFor(() -> "Ned B|Oz C|".equals(titles(all)), 5000));
		assertEquals(2, Host.server.roster(me, "oist").size());

		shadowOf(main).clickMenuItem(R.id.menu_delete_contacts);
		DeleteContactsActivity del = Host.next(DeleteContactsActivity.class);
		ListView lv = list(del, R.id.list_messages);
		assertTrue(Host.waitFor(() -> lv.getAdapter().getCount() == 2, 5000));
		// The delete button stays disabled until rows are selected; each click below selects one
		// of the two rows.
		assertFalse(del.findViewById(R.id.delete_messages).isEnabled());
		click(lv, 0);
		click(lv, 1);
		del.findViewById(R.id.delete_messages).performClick();
		confirm();
		assertTrue(Host.waitFor(del::isFinishing, 5000));
		assertTrue(Host.waitFor(() -> "".equals(titles(all)), 5000));
		assertEquals("[]", oist(me));
	}

	@Test
	public void pickRecipientReturnsContactToComposer() throws Exception {
		contacts("09175008000");
		addOist("Pat", "Q", "09175008001");
		NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		compose.findViewById(R.id.contact_picker_button).performClick();
		// Peeks so the request stays queued for Host.next and can be handed back with the picker's
		// result below.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		ContactPickerActivity picker = Host.next(ContactPickerActivity.class);
		ListView lv = list(picker, R.id.contactPickerList);
		assertTrue(Host.waitFor(() -> lv.getAdapter().getCount() == 1, 5000));
		click(lv, 0);
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are delivered to the composer by hand, because the
		// two activities were built separately.
		shadowOf(compose).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		NewMessageFragment f = (NewMessageFragment) compose.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The composer's fragment receives the picked contact with its raw number.
		assertEquals("09175008001", f.getContacts().get(0).tel_no_raw);
	}

	@Test
	public void blockAndUnblockNumbersAndContacts() throws Exception {
		String me = "09175009000", other = "09175009001";
		// The other account is made first, so its token can still be used by the peer client after
		// contacts() has started the server again.
		String token = Host.account(other);
		MainActivity main = contacts(me);
		addOist("Rex", "S", other, "09175009002");
		ListView all = list(main, android.R.id.list);
		assertTrue(Host.waitFor(() -> all.getAdapter().getCount() == 1, 5000));
		click(all, 0);
		ContactDetailsActivity d = Host.next(ContactDetailsActivity.class);
		ListView numbers = list(d, android.R.id.list);
		assertTrue(Host.waitFor(() -> numbers.getAdapter() != null && numbers.getAdapter().getCount() == 2, 5000));
		assertEquals(d.getString(R.string.block_contact), title(d, R.id.menu_block));

		// The block button on row 0 blocks only that number. The server's list holds it in
		// formatted form, and row 1 stays unselected.
		row(numbers, 0).findViewById(R.id.action_block).performClick();
		assertTrue(Host.waitFor(() -> Host.server.blocklist(me).equals(java.util.Set.of("+639175009001"))
				&& row(numbers, 0).findViewById(R.id.action_block).isSelected(), 5000));
		assertFalse(row(numbers, 1).findViewById(R.id.action_block).isSelected());

		XMPPConnection sender = Host.peer(other, token);
		org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(me + "@chatservice.example", org.jivesoftware.smack.packet.Message.Type.chat);
		m.setBody("while blocked");
		// The collector matches replies that carry the sent message's packet id; for a blocked
		// sender that reply is an error-type message.
		PacketCollector refused = sender.createPacketCollector(new PacketIDFilter(m.getPacketID()));
		sender.sendPacket(m);
		assertEquals(org.jivesoftware.smack.packet.Message.Type.error, ((org.jivesoftware.smack.packet.Message) refused.nextResult(5000)).getType());

		((RoboMenuItem) menu(d).findItem(R.id.menu_block)).click();
		waitEquals(d.getString(R.string.unblock_contact), () -> title(d, R.id.menu_block));
		assertEquals(2, Host.server.blocklist(me).size());
		((RoboMenuItem) menu(d).findItem(R.id.menu_block)).click();
		assertTrue(Host.waitFor(() -> Host.server.blocklist(me).isEmpty() && !row(numbers, 0).findViewById(R.id.action_block).isSelected(), 5000));

		m = new org.jivesoftware.smack.packet.Message(me + "@chatservice.example", org.jivesoftware.smack.packet.Message.Type.chat);
		m.setBody("after unblock");
		sender.sendPacket(m);
		// After unblocking, the message is delivered and stored under the sender's formatted
		// number.
		assertTrue(Host.waitFor(() -> Message.getConversationWith(RuntimeEnvironment.getApplication(), "+639175009001").size() == 1, 5000));
		assertEquals("after unblock", Message.getConversationWith(RuntimeEnvironment.getApplication(), "+639175009001").get(0).body);
		sender.disconnect();

		MessagesActivity thread = Robolectric.buildActivity(MessagesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("contact", "09175009003")).setup().get();
		// A thread with a number that is not a contact can be blocked from its own menu, and both
		// the server and Contact.isNumberBlocked must report it.
		shadowOf(thread).clickMenuItem(R.id.menu_block);
		assertTrue(Host.waitFor(() -> Host.server.blocklist(me).contains("+639175009003") && Contact.isNumberBlocked("+639175009003"), 5000));
		assertEquals(thread.getString(R.string.unblock_contact), title(thread, R.id.menu_block));
	}

	@Test
	public void partlyRefusedAddSavedAgainMakesOneContact() throws Exception {
		String me = "09175001300";
		contacts(me);
		AddEditContactActivity add = Robolectric.buildActivity(AddEditContactActivity.class).setup().get();
		((EditText) add.findViewById(R.id.firstName)).setText("Wes");
		// One valid and one short number: the short one is refused and marked red, while a contact
		// is still made from the valid one.
		number(add, 0).setText("09175001301");
		add.findViewById(R.id.addContact).performClick();
		EditText bad = number(add, 1);
		bad.setText("12345");
		// the refusal arrives before the contact made from the accepted number
		CountDownLatch hold = new CountDownLatch(1);
		((ExecutorService) ReflectionHelpers.getField(Host.service, "rosterPushPool")).submit(() -> {
			hold.await();
			return null;
		});
		add.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(() -> bad.getCurrentTextColor() == Color.RED, 5000));
		hold.countDown();
		assertTrue(Host.waitFor(() -> !rows("SELECT * FROM Contacts WHERE type = 'oist'").isEmpty(), 5000));
		// A zero timeout still idles the main looper once, because waitFor runs the looper before
		// its first check; this lets queued main-thread work run before the second save.
		Host.waitFor(() -> true, 0);
		bad.setText("09175001302");
		add.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(add::isFinishing, 5000));
		// Saving again adds the fixed number to the contact already made, giving one roster entry
		// with both numbers.
		assertEquals("[Wes  +639175001301,+639175001302]", oist(me));
	}

	@Test
	public void pickerSavedBeforeItsListLoadedLoadsItOnRestore() throws Exception {
		contacts("09175001400");
		addOist("Xan", "Y", "09175001401");
		SQLiteDatabase db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
		// An open transaction on the shared database keeps the picker's list query from
		// completing, so the state below is saved before the list has loaded.
		db.beginTransaction();
		ActivityController<ContactPickerActivity2> first = Robolectric.buildActivity(ContactPickerActivity2.class).setup();
		Bundle state = new Bundle();
		first.saveInstanceState(state);
		db.endTransaction();
		// A new picker restored from that state must still load and show the one contact.
		ContactPickerActivity2 picker = Robolectric.buildActivity(ContactPickerActivity2.class).setup(state).get();
		ListView lv = list(picker, R.id.contactPickerList);
		assertTrue(Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 5000));
	}

	@Test
	public void detailsMenuOffersDeleteOnceTheContactIsLoaded() throws Exception {
		String me = "09175010000";
		contacts(me);
		addOist("Ted", "U", "09175010001");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
				.putExtra("selected_contact_id", rows("SELECT contact_id FROM Contacts").replace(";", ""));
		// Built with create, start and resume only, and the main looper has not been idled yet, so
		// the contact is not loaded when the menu is first checked.
		ContactDetailsActivity d = Robolectric.buildActivity(ContactDetailsActivity.class, i).create().start().resume().get();
		assertFalse(menu(d).findItem(R.id.menu_delete).isVisible());
		waitEquals(true, () -> menu(d).findItem(R.id.menu_delete).isVisible());
		// Once the contact has loaded, the delete item is visible, and choosing it and confirming
		// removes the contact from the server.
		shadowOf(d).clickMenuItem(R.id.menu_delete);
		confirm();
		waitEquals("[]", () -> oist(me));
	}
}
