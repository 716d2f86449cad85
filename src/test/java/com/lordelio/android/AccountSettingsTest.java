/*
 * Robolectric tests that drive the account, settings and theme screens as a user would, through
 * menu clicks, preference clicks and activity results, and then check what the app shows or
 * stores. Host logs in, starts sessions and hands over the activity that was started next. row,
 * click, choose, pref and menuItem turn adapter views, preference screens and menus into plain
 * values. Media takes the place of the media store provider so that copied tones can be counted.
 */
package com.lordelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.lordelio.android.activity.AccountDetailsActivity;
import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.MessagesActivity;
import com.lordelio.android.activity.SettingsActivity;
import com.lordelio.android.activity.SyncActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	/**
	 * Builds the row view for position i straight from the adapter, without a layout pass, and
	 * returns field and value joined as field=value; e.g. a row labelled A with value 10 gives
	 * A=10.
	 */
	static String row(ListView list, int i) {
		android.view.View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.field)).getText() + "=" + ((TextView) v.findViewById(R.id.value)).getText();
	}

	@Test
	public void accountShowsNumberAndCreditsPerCarrier() throws Exception {
		Host.login("09176000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.account);
		AccountDetailsActivity account = Host.next(AccountDetailsActivity.class);
		ListView numbers = (ListView) account.findViewById(R.id.list_account_details), credits = (ListView) account.findViewById(R.id.list_free_messages);
		// Credits arrive later than the screen, so the test waits up to five seconds for an
		// adapter before reading rows.
		Host.waitFor(() -> credits.getAdapter() != null, 5000);
		assertEquals(account.getString(R.string.oist_number) + "=+639176000001", row(numbers, 0));
		// Six credit rows are expected, and the first and the last, index 5, are checked by label
		// and count.
		assertEquals(6, credits.getAdapter().getCount());
		assertEquals("Globe=10", row(credits, 0));
		assertEquals("Voice message ( Sun)=5", row(credits, 5));
	}

	@Test
	public void openAccountScreenFollowsCreditsPushedAfterAText() throws Exception {
		Host.login("09176000013");
		AccountDetailsActivity account = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
		ListView credits = (ListView) account.findViewById(R.id.list_free_messages);
		// The credits must be on screen before the message is sent, so the later change is seen as
		// an update and not as the first load.
		assertTrue(Host.waitFor(() -> credits.getAdapter() != null, 5000));
		Host.service.sendMessage("09176000099", "to a Globe phone without the app");
		// After one message to a number without the app, the open screen's first row is expected
		// to read 9 without the screen being reopened.
		assertTrue(Host.waitFor(() -> row(credits, 0).equals("Globe=9"), 5000));
	}

	@Test
	public void accountOfflineShowsNoConnectionToast() throws Exception {
		// The session starts with the token no-such-token, and the screen is expected to show the
		// no-connection toast instead of credits.
		Host.start("09176000002", "no-such-token");
		Robolectric.buildActivity(AccountDetailsActivity.class).setup();
		// The condition is never true, so the call serves only to let 300 ms pass before the toast
		// is checked.
		Host.waitFor(() -> false, 300);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens settings through the menu item of the given screen and returns the SettingsActivity
	 * that the click started.
	 */
	static SettingsActivity settings(android.app.Activity from) {
		shadowOf(from).clickMenuItem(R.id.menu_settings);
		return Host.next(SettingsActivity.class);
	}

	static void click(SettingsActivity s, String key) {
		android.preference.PreferenceScreen root = s.getPreferenceScreen();
		// The click goes through the root adapter so the preference's own click handling runs as
		// on a tap. findPreference is compared by identity to find the item's position.
		for (int i = 0; i < root.getRootAdapter().getCount(); i++)
			if (root.getRootAdapter().getItem(i) == s.findPreference(key)) root.onItemClick(s.getListView(), null, i, i);
	}

	/** Picks the entry with the value in the list preference's dialog, as the user does. */
	static void choose(SettingsActivity s, String key, String value) {
		click(s, key);
		// The list preference shows its entries in an AlertDialog, and the latest one is the
		// dialog that click just opened.
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		// The value is turned into its position in the entries, so the click lands on the row that
		// holds that value.
		int i = ((ListPreference) s.findPreference(key)).findIndexOfValue(value);
		items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		ShadowAlertDialog.getLatestAlertDialog().dismiss(); // what ListPreference posts to the dialog's window
		// The condition already holds, so this ends at once; the tests call it after actions whose
		// effects are posted.
		Host.waitFor(() -> true, 0);
	}

	static boolean pref(String key) {
		// Reads the default preferences directly, not through PreferencesUtil, with false for a
		// key that was never written.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(key, false);
	}

	@Test
	public void autoSyncOnRunsPhoneBookSyncOffOnlyStores() throws Exception {
		PhoneBook.install();
		Host.login("09176000003");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingsActivity s = settings(main);
		// Turning auto sync on is expected to store the flag, close settings and start
		// SyncActivity2.
		click(s, "key_contact_auto_sync");
		assertTrue(pref("key_contact_auto_sync") && s.isFinishing());
		SyncActivity2 sync = Host.next(SyncActivity2.class);
		// SyncActivity2 finishes itself once its "contact sync" broadcast arrives, so waiting for
		// isFinishing waits for the phone-book sync to end.
		assertTrue(Host.waitFor(sync::isFinishing, 10000));
		// After the sync, SyncActivity2 has started MainActivity, and settings is opened from it
		// again.
		s = settings(Host.next(MainActivity.class));
		click(s, "key_contact_auto_sync");
		// Turning it off only stores false: settings stays open and no further activity is
		// started.
		assertFalse(pref("key_contact_auto_sync") || s.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void sendAsSmsOnlyForPhilippineCarrierWithTelephony() throws Exception {
		Host.start("09176000004", "t");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Each case holds the carrier, whether the device has telephony, and whether send-as-SMS
		// should be enabled. A known carrier with telephony enables it, while no telephony, or
		// OTHER as carrier, disables it.
		String[][] cases = {{"Globe", "true", "true"}, {"Sun", "false", "false"}, {"OTHER", "true", "false"}};
		for (String[] c : cases) {
			// The carrier and the telephony feature are set before each screen is built, so every
			// case gets a fresh SettingsActivity that reads them.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_carrier", c[0]).commit();
			shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, Boolean.parseBoolean(c[1]));
			SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			// The carrier name is the assertion message, so a failure names the case that broke.
			assertEquals(c[0], Boolean.parseBoolean(c[2]), s.findPreference("key_settings_send_as_sms").isEnabled());
		}
	}

	@Test
	public void aboutPrivacyTermsOpenTheirPages() throws Exception {
		Host.start("09176000005", "t");
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each case pairs a preference key with the URL string the app's resources hold for it.
		String[][] cases = {{"key_settings_about", s.getString(R.string.web_about_url)}, {"key_settings_privacy", s.getString(R.string.web_privacy_url)},
				{"key_settings_terms", s.getString(R.string.web_terms_url)}};
		for (String[] c : cases) {
			click(s, c[0]);
			// getNextStartedActivity takes the intent off the queue, so each loop turn sees only
			// the intent from its own click.
			Intent i = shadowOf(s).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(c[1], i.getDataString());
		}
	}

	/** The options menu as the screen builds it, and one of its items. */
	static android.view.MenuItem menuItem(android.app.Activity a, int id) {
		// A RoboMenu filled by the activity's own onCreatePanelMenu, so the item's title is
		// whatever the screen sets when it builds the menu.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu.findItem(id);
	}

	static int theme(android.app.Activity a) {
		// callGetThemeResId reads the theme resource the activity was given.
		return shadowOf(a).callGetThemeResId();
	}

	@Test
	public void themeFromSettingsAndTheMenuToggle() throws Exception {
		Host.login("09176000006");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		// Before any change the screen uses Theme_oist.
		assertEquals(R.style.Theme_oist, theme(mc.get()));
		// An account screen is built and paused first, to check that screens already in the back
		// stack take the new theme when they resume.
		ActivityController<AccountDetailsActivity> ac = Robolectric.buildActivity(AccountDetailsActivity.class).setup().pause();
		SettingsActivity s = settings(mc.get());
		// MainActivity is paused before the choice, as it would be while settings is in front.
		mc.pause();
		// Choosing the light theme is expected to close settings and open it again with
		// Theme_oistlight.
		choose(s, "key_settings_themes", "go_light");
		assertTrue(s.isFinishing());
		assertEquals(R.style.Theme_oistlight, theme(Host.next(SettingsActivity.class)));
		// Each paused screen, on resume, is expected to finish and start anew with the light
		// theme.
		ac.resume();
		assertTrue(ac.get().isFinishing());
		assertEquals(R.style.Theme_oistlight, theme(Host.next(AccountDetailsActivity.class)));
		mc.resume();
		assertTrue(mc.get().isFinishing());
		MainActivity main = Host.next(MainActivity.class);
		assertEquals(R.style.Theme_oistlight, theme(main));

		// With navigation item 1 selected, the menu's theme toggle is expected to offer the dark
		// theme while the light one is in use.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		android.view.MenuItem toggle = menuItem(main, R.id.menu_theme);
		assertEquals(main.getString(R.string.go_dark), toggle.getTitle().toString());
		// Picking the toggle is expected to restart MainActivity with Theme_oist.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toggle);
		assertEquals(R.style.Theme_oist, theme(Host.next(MainActivity.class)));
	}

	@Test
	public void fontSizeReachesContactListAndVibrateBuzzes() throws Exception {
		MainActivity main = ContactsTest.contacts("09176000007", new String[] {"1", "Ann", "Bee", "09176000008"});
		ListView all = (ListView) main.findViewById(android.R.id.list);
		// The list must hold exactly the one contact before the font changes, so the row checked
		// below is that contact.
		assertTrue(Host.waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 1, 5000));
		SettingsActivity s = settings(main);
		choose(s, "key_settings_font_size", "large");
		// getTextSize returns pixels, and the large setting is expected to give a 22-pixel title,
		// checked with a 0.1 tolerance.
		assertEquals(22f, ((TextView) ContactsTest.row(all, 0).findViewById(R.id.title)).getTextSize(), 0.1);
		Vibrator v = (Vibrator) s.getSystemService(Context.VIBRATOR_SERVICE);
		// Turning vibrate on is expected to buzz once for 300 ms. The vibrator is then cancelled
		// so the second click can be checked for no new buzz.
		click(s, "key_settings_vibrate");
		assertEquals(300, shadowOf(v).getMilliseconds());
		v.cancel();
		click(s, "key_settings_vibrate");
		// Turning vibrate off stores false and leaves the vibrator idle.
		assertFalse(pref("key_settings_vibrate") || shadowOf(v).isVibrating());
	}

	/** The device's media store under Robolectric: the audio rows the app adds, found by their file path. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so rows last across provider instances; the tone test clears it before it
		 * starts.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			rows.add(v);
			// Ids are 1-based positions in the list: the first insert returns id 1, so rows.get(i)
			// has id i+1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the first selection argument is matched, against each row's DATA path; the
			// selection string itself is not read, and every row with an equal path adds its id.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
			for (int i = 0; i < rows.size(); i++)
				if (args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) c.addRow(new Object[] {i + 1});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void bundledTonesCopiedOfferedAndUsedByNotification() throws Exception {
		// Rows and tone files from earlier runs are removed, so the app copies every tone again
		// and the ids start at 1.
		Media.rows.clear();
		java.io.File[] old = new java.io.File(com.lordelio.android.constants.Constants.URI_RINGTONE_LOCATION).listFiles();
		for (int i = 0; old != null && i < old.length; i++) old[i].delete(); // a fresh device
		// Registers Media under the media store authority so the app's inserts and lookups reach
		// it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		String me = "09176000009", other = "09176000010";
		Host.login(me);
		// Login is expected to copy the tones and store a default notification tone, and the wait
		// ends once that key is non-empty.
		assertTrue(Host.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("key_settings_notification_tone", "").isEmpty(), 5000));
		// Seven tones are expected, each a non-empty file at the path its row records.
		assertEquals(7, Media.rows.size());
		for (ContentValues v : Media.rows) assertTrue(new java.io.File(v.getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
		// Given the 1-based ids Media hands out, id 2 is the second tone inserted and id 5 the
		// fifth; the second is expected as the default.
		String oist = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2", rain = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/5";

		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(s, "key_settings_notification_tone");
		// Clicking the tone preference is expected to open the system ringtone picker with the
		// default preselected.
		Intent picker = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(oist, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI).toString());
		// Answering the picker with the fifth tone must store that URI.
		shadowOf(s).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(rain)));
		assertEquals(rain, PreferenceManager.getDefaultSharedPreferences(s).getString("key_settings_notification_tone", ""));
		// Vibrate is switched on so that the notification is expected to carry the vibrate
		// default.
		click(s, "key_settings_vibrate");

		MessagingTest.say(Host.peer(other, null), me, "ring");
		NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message from another number is expected to raise exactly one notification.
		assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 1, 5000));
		android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(rain, String.valueOf(n.sound));
		// Masking the defaults checks the vibrate bit alone, whatever other defaults are set.
		assertEquals(android.app.Notification.DEFAULT_VIBRATE, n.defaults & android.app.Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void customWallpaperCroppedAndShownBehindThread() throws Exception {
		Host.login("09176000011");
		// A thread screen for another number stays open while settings change, to see whether the
		// new wallpaper reaches it.
		MessagesActivity thread = Robolectric.buildActivity(MessagesActivity.class, new Intent().putExtra("contact", "09176000012")).setup().get();
		SettingsActivity s = settings(thread);
		// Choosing custom is expected to start a chooser that wraps an ACTION_GET_CONTENT intent.
		choose(s, "key_settings_wallpaper", "custom");
		Intent chooser = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		java.io.File picture = new java.io.File(s.getCacheDir(), "picture.png");
		// A 600 by 900 PNG written to the cache is the picture returned to the chooser.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(600, 900, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(s).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// The pick is expected to lead straight to a crop request.
		Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
		shadowOf(s).receiveResult(crop, android.app.Activity.RESULT_CANCELED, null);
		Host.waitFor(() -> true, 0);
		// Cancelling the crop must store no wallpaper path and leave the thread's background
		// without a bitmap.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(s).getString("wallpaper_url", ""));
		assertFalse(thread.findViewById(R.id.messageLayout).getBackground() instanceof BitmapDrawable);
		// The same pick is returned again to get a second crop request.
		shadowOf(s).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop = shadowOf(s).getNextStartedActivityForResult().intent;
		// Running CropImage on the crop intent is expected to end with RESULT_OK, writing the
		// cropped file to the intent's EXTRA_OUTPUT.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// The result carries no data, and the stored path is expected to be EXTRA_OUTPUT's path,
		// as checked next.
		shadowOf(s).receiveResult(crop, android.app.Activity.RESULT_OK, null);
		String file = PreferenceManager.getDefaultSharedPreferences(s).getString("wallpaper_url", "");
		assertEquals(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), file);
		assertTrue(new java.io.File(file).length() > 0);
		Host.waitFor(() -> true, 0);
		// Once posted work has run, the open thread is expected to show the crop as a bitmap
		// background.
		assertTrue(thread.findViewById(R.id.messageLayout).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void wallpaperCropReachesARecreatedSettingsScreen() throws Exception {
		// Checks that a crop started before settings is recreated still stores its output path in
		// the new instance.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		choose(c.get(), "key_settings_wallpaper", "custom");
		Intent chooser = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		java.io.File picture = new java.io.File(c.get().getCacheDir(), "picture.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(600, 900, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(c.get()).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// recreate destroys and rebuilds the activity, so anything kept only in the old instance's
		// fields is gone before the result arrives.
		c.recreate();
		Robolectric.buildActivity(CropImage.class, crop).setup();
		shadowOf(c.get()).receiveResult(crop, android.app.Activity.RESULT_OK, null);
		assertEquals(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
				PreferenceManager.getDefaultSharedPreferences(c.get()).getString("wallpaper_url", ""));
	}
}
