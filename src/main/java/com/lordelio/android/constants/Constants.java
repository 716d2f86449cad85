/*
 * Collects the string keys, event names, status and type values, SQLite schema and queries,
 * network limits, request codes and carrier fees that the rest of the app refers to by name.
 * Everything is a public static member, and most are final, but the tab indexes, network limits,
 * theme names and request codes are plain mutable statics. The SQL strings depend on one another:
 * the query constants read the table and column names created by the CREATE strings, so changing
 * one means checking the others. The key strings are matched purely by their text, so code that
 * writes and code that reads a value must use the same constant.
 */
package com.lordelio.android.constants;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Constants {
	
	/**
	 * Built once when the class first loads, from the external storage root plus "Notifications"
	 * and a trailing separator, so a file name can be appended directly; if the root is
	 * /storage/emulated/0 the value is /storage/emulated/0/Notifications/.
	 */
	public static final String URI_RINGTONE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Notifications" + File.separator;
	public static final String KEY_AUTH_USER = "key_auth_user";
	public static final String KEY_AUTH_TOKEN = "key_auth_token";
	public static final String KEY_CARRIER = "key_carrier";
	
	public static final String KEY_USER_TYPE = "key_user_type";
	
	public static final String KEY_MSGS_COUNT = "key_messages_count";
	
	public static final String KEY_ENABLE_SYNC = "key_contact_auto_sync";
	
	public static final String KEY_ACCOUNT_DETAILS = "account_details";
	
	public static final String KEY_FILTER = "filter";
	public static final String KEY_IS_COMPOSING = "is_composing";
	
	public static final String KEY_SELECTED_TAB = "selected_tab";
	public static final String KEY_ALL_CONTACT_LIST = "contact_array_list";
	public static final String KEY_ARRAYLIST_CONTACT = "arraylist_contact";
	public static final String KEY_ARRAYLIST_CONTACT_FILTERED = "arraylist_contact_filtered";
	public static final String KEY_FILTERED_CONTACT_LIST = "filtered_contact_array_list";
	/**
	 * Several keys use spaces rather than underscores; any distinct text works, but changing a
	 * key's text means writer and reader no longer meet on the same key.
	 */
	public static final String KEY_IS_CONTACTS_FROM_DIFF_ORIENTATION = "contacts diff orientation";
	public static final String KEY_IS_ALL_CONTACTS_VISIBLE = "is_all_contacts_visible";
	
	/**
	 * Nested enums are implicitly static; the two modes are the values meant for
	 * KEY_CONTACTS_FRAGMENT_VIEW_MODE.
	 */
	public static enum ContactsFragmentViewMode {
		FILTERED,
		DEFAULT
	}
	public static final String KEY_CONTACTS_FRAGMENT_VIEW_MODE = "contacts_fragment_view_mode";
	
	public static final String KEY_SELECTED_CONTACT_ID = "selected_contact_id";
	public static final String KEY_SELECTED_CONTACT_POS = "selected_contact_position";
	public static final String KEY_SELECTED_CONTACT_OBJ = "selected_contact_object";
	
	public static final String KEY_ARRAYLIST_CONVO = "arraylist_conversation";
	public static final String KEY_SELECTED_CONVO_OBJ = "selected_conversation_object";
	public static final String KEY_SELECTED_CONVO = "selected_conversation_postition";
	
	public static final String KEY_BLOCKLIST = "blocklist";
	public static final String KEY_SMS_SHORT_CODES = "key_sms_short_codes";
	public static final String KEY_CREDITS = "credits";
	public static final String KEY_MSG_ID = "ref_id";
	public static final String KEY_DATA = "data";
	public static final String KEY_NATIVE_CONTACTS_IN_DB_COUNT = "native contacts count in db";
	public static final String KEY_DB_CHANGE = "key_db_change";
	public static final String KEY_THEME = "key_settings_themes";
	public static final String KEY_LIST_POSITION = "list position";
	public static final String KEY_LIST_TOP = "list top";
	public static final String KEY_LIST_SCROLLED_TO_BOTTOM = "list scrolled to bottom";
	public static final String SOURCE_LISTVIEW = "listview";
	public static final String KEY_UNREAD_MESSAGES = "unread messages";
	public static final String KEY_SMS_PROMPT_DISPLAYED = "key_sms_prompt_displayed";
	public static final String KEY_CALLING_ACTIVITY = "calling_activity";
	public static final String KEY_CONTACTS_FRAGMENT = "contacts fragment";
	public static final String KEY_FOCUS_LISTVIEW = "listview focus";
	public static final String KEY_SEARCH_TERM = "search term";
	public static final String KEY_SEARCH_VIEW = "search view";
	public static final String KEY_INVALID_ITEMS = "invalid items";
	
	public static final String SOURCE_SEARCH_CONTACTS = "search contacts";
	
	public static final String KEY_DISPLAY_NAME = "display_name";
	public static final String KEY_CONTACT_DISPLAY_NAME = "contact_display_name";
	public static final String KEY_CONTACT_TYPE = "contact_type";
	public static final String KEY_CONTACT_NUMBERS = "contact_numbers";
	
	public static final String KEY_RECORDING_TIMER = "recording_timer";
	public static final String KEY_RECORDING_HAS_RECORD_BUTTON_BEEN_CLICKED = "recording_has_record_button_been_clicked";
	
	public static final String KEY_SEND_SMS = "key_settings_send_as_sms";
	public static final String KEY_CONTACTS_CHANGED = "contacts changed";
	public static final String KEY_CONTACT = "contact";
	public static final String SOURCE_SYNC = "sync";
	public static final String KEY_ORDER_CONTACTS = "sort order";
	/**
	 * The two sort values are the same text as the first_name and last_name columns of the
	 * contacts table, and as KEY_FNAME and KEY_LNAME.
	 */
	public static final String ORDER_BY_FNAME = "first_name";
	public static final String ORDER_BY_LASTNAME = "last_name";
	
	public static final String KEY_IS_CURRENTLY_SYNCING = "is_currently_syncing";
	public static final String KEY_FRAGMENT_PREVIOUSLY_VISIBLE = "fragment_previously_visible";
	public static final String KEY_INIT_SYNC_PERFORMED = "initial sync performed";
	
	public static final String KEY_FRESH_INSTALL = "fresh install";
	
	public static final String KEY_FONT_SIZE = "key_settings_font_size"; 
	public static final String FONT_SMALL = "small"; 
	public static final String FONT_MEDIUM = "medium";
	public static final String FONT_LARGE = "large";
	
	public static final String KEY_FNAME = "first_name";
	public static final String KEY_LNAME = "last_name";
	
	public static final String EVENT_CHANGE_THEME = "theme changed";
	
	public static final String EVENT_DB_UPDATE = "db update";
	public static final String EVENT_CONTACT_SYNC = "contact sync";
	public static final String EVENT_NEW_MESSAGE = "new message";
	public static final String EVENT_SYNC_SCHEDULE = "sync schedule";
	public static final String EVENT_VM_DOWNLOADED = "vm downloaded";
	public static final String EVENT_GENERATE_NOTIFICATION = "generate notification";
	public static final String EVENT_BLOCKLIST_UPDATED = "blocklist updated";
	public static final String EVENT_CREDITS_UPDATED = "credits updated";
	public static final String EVENT_MSG_NETWORK_ERROR = "messaging network error";
	/**
	 * Unlike the other event names, this one is written as a package-qualified action string.
	 */
	public static final String EVENT_ON_BOOT_COMPLETE = "com.lordelio.android.service.BOOT_COMPLETED";
	public static final String EVENT_ON_ROSTER_UPDATE_ADD_EDIT_CONTACT = "oist contact added";
	public static final String EVENT_OIST_CONTACTS_NAME_CACHE_UPDATED = "name cache updated";
	public static final String EVENT_XMPP_DISCONNECTED = "xmpp disconnected";
	public static final String EVENT_OIST_ROSTER_UPDATE = "contact added";
	public static final String EVENT_OIST_ROSTER_DELETED = "contact deleted";
	public static final String EVENT_OIST_ROSTER_UPDATE_ERROR = "contact add error";
	
	public static final String EVENT_CHANGE_WALLPAPER = "wallpaper changed";
	public static final String EVENT_CHANGE_FONT_SIZE = "font size changed";
	public static final String EVENT_CHANGE_DISPLAY_NAME_ORDER = "display name order changed";
	public static final String EVENT_GET_NATIVE = "native sync";
	
	public static final String FROM_USER = "user";
	public static final String FROM_CONTACT = "contact";
	
	public static final String ACTION_ADD = "add";
	public static final String ACTION_DELETE = "delete";
	
	public static final int DATABASE_VERSION = 1;
	
	public static final String DATABASE_NAME = "oist";
	
	/**
	 * These are the texts kept in the status column of the messages table.
	 */
	public static final String STATUS_SENDING = "sending";
	public static final String STATUS_RETRY = "retry";
	public static final String STATUS_SENT = "sent";
	public static final String STATUS_RECV = "received";
	
	public static final String TYPE_OIST = "oist";
	public static final String TYPE_NATIVE = "native";
	public static final String TYPE_VOICE = "voice";
	public static final String TYPE_SMS = "sms";
	
	/**
	 * The archive type for SMS is "chat", not the "sms" of TYPE_SMS, so code passing between
	 * archive data and local types must map one to the other.
	 */
	public static final String ARCHIVE_TYPE_VOICE = "voice";
	public static final String ARCHIVE_TYPE_SMS = "chat";
	
	public static final String ARCHIVE_DIRECTION_SENT = "outgoing";
	public static final String ARCHIVE_DIRECTION_RECV = "incoming";
	
	public static final String ARCHIVE_KEY_MSG_ID = "msg_id";
	public static final String ARCHIVE_KEY_TYPE = "type";
	public static final String ARCHIVE_KEY_URL = "url";
	public static final String ARCHIVE_KEY_MSG_BODY = "msg";
	public static final String ARCHIVE_KEY_RECIPIENT = "recipient_id";
	public static final String ARCHIVE_KEY_OWNER_ID = "owner_id";
	public static final String ARCHIVE_KEY_TIMESTAMP = "timestamp";
	/**
	 * Holds the same text as ARCHIVE_KEY_MSG_ID, so both constants name the same field.
	 */
	public static final String ARCHIVE_KEY_MESSAGE = "msg_id";
	public static final String ARCHIVE_KEY_DIRECTION = "direction";
	public static final String ARCHIVE_KEY_DATA_ARRAY = "data";
	/**
	 * The single ? takes the contact. Dates from CURRENT_TIMESTAMP have one-second resolution, so
	 * two messages in the same second tie on date, and _id then keeps them in insert order.
	 */
	public static final String SELECT_MESSAGES_OF_THREAD = "SELECT * FROM messages WHERE contact = ? ORDER BY date ASC, _id ASC";
	/**
	 * GROUP BY contact gives one row per conversation; with MAX(date), SQLite takes the other
	 * columns from that contact's newest message. The newest threads come first, and _id breaks
	 * ties between equal dates.
	 */
	public static final String SELECT_UNIQUE_THREADS_WITH_LATEST_MESSAGE = "SELECT body, type, contact, raw_contact, date, MAX(date) FROM messages GROUP BY contact ORDER BY date DESC, _id DESC";
	/**
	 * Because contact is the primary key of this table, each contact appears at most once, and
	 * inserting the same contact again fails on the constraint.
	 */
	public static final String SELECT_CONTACTS_WITH_UNREAD_MESSAGES = "SELECT * FROM unread_messages";

	public static final String CONTACTS_TABLE = "contacts";
	public static final String CONTACTS_CHANGES_TABLE = "contacts_changes";
	public static final String MESSAGES_TABLE = "messages";
	public static final String UNREAD_MESSAGES_TABLE = "unread_messages";
	/**
	 * Tab indexes: messages at 0 and contacts at 1. These are not final, so any code can reassign
	 * them.
	 */
	public static int CONTACTS_TAB = 1;
	public static int MESSAGES_TAB = 0;
	/**
	 * Contacts live in an fts3 virtual table so that MATCH in SQL_CONTACT_FILTER can search names
	 * and numbers; in fts3 every column is full-text indexed as text, and key and default clauses
	 * are ignored. SQLite assigns each row its rowid, which the queries read as _id.
	 */
	public static final String CONTACTS_TABLE_CREATE = "CREATE VIRTUAL TABLE " + CONTACTS_TABLE + " USING fts3(contact_id integer, tel_no_raw text, tel_no_formatted text, photo_uri text, first_name text, last_name text, type text, date DATETIME DEFAULT CURRENT_TIMESTAMP);";
	/**
	 * Has the same layout as the contacts table, with an action column in place of type and date.
	 */
	public static final String CONTACTS_CHANGES_TABLE_CREATE = "CREATE VIRTUAL TABLE " + CONTACTS_CHANGES_TABLE + " USING fts3(contact_id integer, tel_no_raw text, tel_no_formatted text, photo_uri text, first_name text, last_name text, action text);";
	/**
	 * An ordinary table, unlike the two fts3 tables, so the key, autoincrement and default clauses
	 * take effect here; the date default is UTC text.
	 */
	public static final String MESSAGES_TABLE_CREATE = "CREATE TABLE messages (_id integer primary key autoincrement, type text, sender text, contact text, raw_contact text, body text, status text, ref_id text, date DATETIME DEFAULT CURRENT_TIMESTAMP);";
	public static final String UNREAD_MESSAGES_TABLE_CREATE = "CREATE TABLE " + UNREAD_MESSAGES_TABLE + " (contact text primary key);";
	/**
	 * Column names for the contacts table, leaving out _id, which SQLite assigns as the rowid. The
	 * date has no default in fts3, so an insert gives it.
	 */
	public static final String[] CONTACTS_TABLE_COLUMNS = {"contact_id", "tel_no_raw", "tel_no_formatted", "photo_uri", "first_name", "last_name", "type", "date"};
	/**
	 * Unlike the contacts table, this array has no date column, because the changes table has
	 * none.
	 */
	public static final String[] CONTACTS_CHANGES_TABLE_COLUMNS = {"contact_id", "tel_no_raw", "tel_no_formatted", "photo_uri", "first_name", "last_name", "action"};
	/**
	 * Omits _id and ref_id, so a query projected with this array returns neither.
	 */
	public static final String[] MESSAGES_TABLE_COLUMNS = {"contact", "raw_contact", "body", "type", "sender", "date", "status"};
	public static final String[] UNREAD_MESSAGES_TABLE_COLUMNS = {"contact"};
	
	/**
	 * The three ? placeholders are bound in order to first_name, last_name and tel_no_raw. UNION
	 * drops duplicate rows, so a contact named "Ann Annis" searched with "ann*" matches the first
	 * two branches but comes back once. With no ORDER BY, the result order is whatever SQLite
	 * produces.
	 */
	public static final String SQL_CONTACT_FILTER = "SELECT rowid AS _id, * FROM  " + CONTACTS_TABLE + " " + " WHERE first_name MATCH ? " +
													"UNION " + "SELECT rowid AS _id, * FROM  " + CONTACTS_TABLE + " " + " WHERE last_name MATCH ? " +
													"UNION " + "SELECT rowid AS _id, * FROM  " + CONTACTS_TABLE + " " +  " WHERE tel_no_raw MATCH ? ";

	/**
	 * The timeout is 20000 ms, or 20 seconds, and the retry pause is 1500 ms. The PIN limit of 1
	 * is lower than the general limit of 3. All four are mutable.
	 */
	public static int REST_CLIENT_TIMEOUT_MILLIS = 20000;
	public static int REST_CLIENT_MAX_RETRIES = 3;
	public static int REST_CLIENT_MAX_RETRIES_FOR_PIN = 1;
	public static int REST_CLIENT_RETRY_SLEEP_TIME_MILLIS = 1500;
	
	public static String THEME_GO_DARK = "go_dark";
	
	public static String THEME_GO_LIGHT = "go_light";
	/**
	 * Caps the recipients of a composed message at 5.
	 */
	public static int MAX_NO_OF_CONTACTS_COMPOSE_MSG = 5;
	
	/**
	 * The request codes 1 and 2 are distinct from each other. NOTIFICATION_ID shares the value 2,
	 * but notification ids and activity request codes are separate numbering spaces, so the
	 * overlap does not collide.
	 */
	public static int REQUEST_RECORDING = 1;
	public static int REQUEST_CONTACT_PICKER = 2;
	public static int NOTIFICATION_ID =2;
	
	/**
	 * Carrier names and the per-message SMS fee for each, kept as strings such as "2.50" rather
	 * than numbers.
	 */
	public static class Carrier{
		public static final String PH_Smart = "Smart";
		public static final String PH_Globe = "Globe";
		public static final String PH_Sun = "Sun";
		
		/**
		 * "OTHER" is in neither PHCarriers nor SMSFees, so SMSFees.get(Other) returns null and
		 * callers must handle that.
		 */
		public static final String Other = "OTHER";

		/**
		 * The reference is final, but the ArrayList itself can still be changed by add or remove.
		 * Its order is Globe, Smart, Sun, not the declaration order.
		 */
		public static final ArrayList<String> PHCarriers = new ArrayList<String>(Arrays.asList(PH_Globe, PH_Smart, PH_Sun));
		/**
		 * An anonymous HashMap subclass fills itself in an instance initializer, and the result is
		 * wrapped unmodifiable, so any later put throws UnsupportedOperationException. For
		 * example, SMSFees.get(PH_Sun) gives "2.00".
		 */
		public static final Map<String,String> SMSFees = Collections.unmodifiableMap(new HashMap<String, String>() {
			// HashMap is Serializable, so the anonymous subclass declares its own
			// serialVersionUID.
			private static final long serialVersionUID = 1L; 
			{
				put(PH_Smart, "2.50");
				put(PH_Globe, "2.50");
				put(PH_Sun, "2.00");
			}
		});
	}



}
