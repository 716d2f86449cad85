/*
 * Stores SMS and voice messages in the SQLite table "Messages" and maps its rows to and from
 * Message objects, which are both row values and the payload of broadcasts. Writers get the shared
 * database from DatabaseManager, insert, update or delete rows, then send a "new message"
 * broadcast limited to this app's package so screens can refresh; some writers attach the affected
 * Message under OBJ. Readers turn cursor rows back into Message objects. Conversations are keyed
 * by the number PhoneUtils formats, and archive methods replace local rows from server JSON or ask
 * OistRestClient to delete server copies after local rows go.
 */
package com.lordelio.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.http.OistRestClient;
import com.lordelio.android.util.OISTDateUtils;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the Messages table, also passed whole in broadcast extras as a Serializable, which is
 * why the fields are plain public values.
 */
public class Message implements Serializable
{
	/**
	 * Fixed so a Message serialized into an Intent extra deserializes on the receiving side of the
	 * same build.
	 */
	private static final long serialVersionUID = -8850078920976952372L;

	/**
	 * Table name shared by every query in this class and by CREATE_TABLE.
	 */
	public static String DB_TABLE = "Messages";
	
	/**
	 * Raw number as given by the caller; setConversationToRead matches on this column.
	 */
	public static String COLUMN_CONTACT = "Contact";
	/**
	 * Number after PhoneUtils.formatNumber; conversation grouping, archive replacement and thread
	 * deletion match on this column.
	 */
	public static String COLUMN_FORMATTED_CONTACT = "Formatted_Contact";
	public static String COLUMN_TYPE = "Type";
	public static String COLUMN_FROM = "Sender";
	public static String COLUMN_BODY = "Body";
	public static String COLUMN_STATUS = "Status";
	public static String COLUMN_DATE = "Date";
	public static String COLUMN_UNREAD = "Unread";
	public static String COLUMN_REF_ID = "RefId";
	public static String COLUMN_INDIV_RECIPIENT = "Individual_Recipient";
	
	/**
	 * NOT NULL columns use ON CONFLICT FAIL, so an insert with a null body, contact or formatted
	 * contact is rejected. Dates are epoch milliseconds, Unread is stored as 0 or 1, and RefId and
	 * Individual_Recipient may be null.
	 */
	public static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DB_TABLE + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
										COLUMN_BODY + " TEXT NOT NULL ON CONFLICT FAIL, " +
										COLUMN_CONTACT + " TEXT NOT NULL ON CONFLICT FAIL, " +
										COLUMN_DATE + " LONG NOT NULL ON CONFLICT FAIL, " +
										COLUMN_FORMATTED_CONTACT + " TEXT NOT NULL ON CONFLICT FAIL, " +
										COLUMN_REF_ID + " TEXT, " +
										COLUMN_INDIV_RECIPIENT + " TEXT, " +
										COLUMN_FROM + " INTEGER NOT NULL ON CONFLICT FAIL, " +
										COLUMN_STATUS + " INTEGER NOT NULL ON CONFLICT FAIL, " +
										COLUMN_TYPE + " INTEGER NOT NULL ON CONFLICT FAIL, " +
										COLUMN_UNREAD + " INTEGER NOT NULL ON CONFLICT FAIL);";
	
	/**
	 * Values stored in the Type column; a voice row keeps a URL or local file path in Body instead
	 * of text.
	 */
	public static final int TYPE_VOICE = 0;
	public static final int TYPE_SMS = 1;
	
	public String contact;
	public String formatted_contact;
	public int type;
	public int from;
	public String body;
	public int status;
	public Date date;
	public boolean unread;
	public String refId;
	public String individualRecipient;
	
	/**
	 * Values stored in Sender, telling whether the local user or the contact wrote the message.
	 */
	public static final int FROM_USER = 0;
	public static final int FROM_CONTACT = 1;
	
	/**
	 * Values stored in Status; setVmAsDownloaded moves a voice message to DOWNLOADED or back to
	 * SENT or RECV.
	 */
	public static final int STATUS_SENDING = 0;
	public static final int STATUS_SENT = 1;
	public static final int STATUS_RETRY = 2;
	public static final int STATUS_RECV = 3;
	public static final int STATUS_LOADING = 4;
	public static final int STATUS_DOWNLOADED = 5;
	public static final int STATUS_REQUEST_SMS = 6;
	
	/**
	 * Extra key under which broadcasts carry the affected Message.
	 */
	public static final String OBJ = "obj";
	public static final String BODY = "body";
	
	/**
	 * Outgoing SMS starts as SENDING and read; a null date becomes the current time because
	 * addNewMessage calls date.getTime().
	 */
	public static void addNewSentSMSMessage(Context context, String contact, String message, Date date, String refId, String individualRecipient)
	{
		addNewMessage(context, contact, message, TYPE_SMS, FROM_USER, date == null ? new Date() : date, STATUS_SENDING, false, refId, individualRecipient);
	}
	
	/**
	 * Incoming messages are stored unread with status RECV, so they appear in getUnreadMessages
	 * until setConversationToRead clears them.
	 */
	public static void addNewReceivedSMSMessage(Context context, String contact, String message, Date date, String refId)
	{
		addNewMessage(context, contact, message, TYPE_SMS, FROM_CONTACT, date == null ? new Date() : date, STATUS_RECV, true, refId);
	}
	
	public static void addNewSentVoiceMessage(Context context, String contact, String file, Date date, String refId)
	{
		addNewMessage(context, contact, file, TYPE_VOICE, FROM_USER, date == null ? new Date() : date, STATUS_SENDING, false, refId);
	}
	
	public static void addNewReceivedVoiceMessage(Context context, String contact, String file, Date date, String refId)
	{
		addNewMessage(context, contact, file, TYPE_VOICE, FROM_CONTACT, date == null ? new Date() : date, STATUS_RECV, true, refId);
	}
	
	public Message()
	{
		
	}
	
	/**
	 * Formatting of the date is left entirely to OISTDateUtils.
	 */
	public String getTimestamp()
	{
		return OISTDateUtils.formatDate(date);
	}
	
	/**
	 * Changes every row with this refId and broadcasts without extras, so receivers must reload
	 * rather than read a Message from the intent.
	 */
	public static void updateStatusOfMessage(Context context, String refId, int status)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, status);
		
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.update(DB_TABLE, values, COLUMN_REF_ID + " = ?", new String[]{refId});
		
		Intent i = new Intent();
		i.setAction("new message");
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
	
	/**
	 * Matches the raw Contact column, so the number must be written exactly as stored, not in its
	 * formatted form. The broadcast carries the number under "contact".
	 */
	public static void setConversationToRead(Context context, String number)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_UNREAD, false);
		
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.update(DB_TABLE, values, COLUMN_CONTACT + " = ?", new String[]{number});
		
		Intent i = new Intent();
		i.setAction("new message");
		i.putExtra("contact", number);
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
	
	/**
	 * Replaces the whole local conversation for one number with the server archive: all rows with
	 * the formatted number are deleted, then each JSON entry is inserted, inside one transaction
	 * so the old and new sets are committed together.
	 */
	public static void parseArchiveData(Context context, String number, JSONArray data)
	{
		int dataLength = data.length();
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.beginTransaction();
		db.delete(DB_TABLE, COLUMN_FORMATTED_CONTACT + " = ?", new String[]{PhoneUtils.formatNumber(number)});
		
		for(int i = 0; i < dataLength; i++)
		{
			try 
			{
				// A missing key in one entry throws JSONException and only that entry is skipped;
				// the rest are still inserted.
				JSONObject message = data.getJSONObject(i);
				String type = message.getString("type");
				String direction = message.getString("direction");
				String timestamp = message.getString("timestamp");
				String msgId = message.getString("msg_id");
				Message item = new Message();
				item.contact = number;
				item.formatted_contact = PhoneUtils.formatNumber(number);
				
				// The timestamp is in seconds, with or without a fractional part: "1400000000.25"
				// and "1400000000" both keep "1400000000", which becomes 1400000000000 ms.
				String unixtimestamp = timestamp.split("\\.")[0];
				item.date = new Date(Long.parseLong(unixtimestamp) * 1000);
				// Any direction other than "outgoing" is treated as from the contact, and archived
				// messages are stored as already read with final status SENT or RECV.
				item.from = direction.equals("outgoing") ? FROM_USER : FROM_CONTACT;
				item.refId = msgId;
				item.status = direction.equals("outgoing") ? STATUS_SENT : STATUS_RECV;
				item.unread = false;
				
				// Only "chat" and "voice" set the type and body; a chat stores its text and a
				// voice entry stores its URL.
				if(type.equals("chat"))
				{
					item.type = TYPE_SMS;
					item.body = message.getString("msg");
				}
				else if(type.equals("voice"))
				{
					item.type = TYPE_VOICE;
					item.body = message.getString("url");
				}
				ContentValues values = new ContentValues();
				values.put(COLUMN_CONTACT, item.contact);
				values.put(COLUMN_FORMATTED_CONTACT, item.formatted_contact);
				values.put(COLUMN_BODY, item.body);
				values.put(COLUMN_TYPE, item.type);
				values.put(COLUMN_FROM, item.from);
				values.put(COLUMN_DATE, item.date.getTime());
				values.put(COLUMN_STATUS, item.status);
				values.put(COLUMN_UNREAD, item.unread);
				// Individual_Recipient is not written, so archived rows keep it null.
				values.put(COLUMN_REF_ID, item.refId);
				db.insert(DB_TABLE, null, values);
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// Committed even when some entries were skipped, so the old rows are gone whatever the
		// entry count.
		db.setTransactionSuccessful();
		db.endTransaction();
		
		Intent i = new Intent();
		i.setAction("new message");
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
	
	/**
	 * Writes one row and broadcasts a Message built from the same values, so receivers can append
	 * it without querying. The date must be non-null.
	 */
	private static void addNewMessage(Context context, String contact, String message, int type, int from, Date date, int status, boolean unread, String refId)
	{
		Message item = new Message();
		item.contact = contact;
		item.formatted_contact = PhoneUtils.formatNumber(contact);
		item.body = message;
		item.type = type;
		item.from = from;
		item.date = date;
		item.status = status;
		item.unread = unread;
		item.refId = refId;
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_CONTACT, contact);
		values.put(COLUMN_FORMATTED_CONTACT, item.formatted_contact);
		values.put(COLUMN_BODY, message);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_FROM, from);
		values.put(COLUMN_DATE, date.getTime());
		values.put(COLUMN_STATUS, status);
		values.put(COLUMN_UNREAD, unread);
		values.put(COLUMN_REF_ID, refId);
		
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.insert(DB_TABLE, null, values);
		
		Intent i = new Intent();
		i.setAction("new message");
		i.putExtra(OBJ, item);
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
	
	/**
	 * Same as the other overload but also stores and broadcasts the individual recipient; only
	 * sent SMS uses this one.
	 */
	private static void addNewMessage(Context context, String contact, String message, int type, int from, Date date, int status, boolean unread, String refId, String individualRecipient)
	{
		Message item = new Message();
		item.contact = contact;
		item.formatted_contact = PhoneUtils.formatNumber(contact);
		item.body = message;
		item.type = type;
		item.from = from;
		item.date = date;
		item.status = status;
		item.unread = unread;
		item.refId = refId;
		item.individualRecipient = individualRecipient;
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_CONTACT, contact);
		values.put(COLUMN_FORMATTED_CONTACT, item.formatted_contact);
		values.put(COLUMN_BODY, message);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_FROM, from);
		values.put(COLUMN_DATE, date.getTime());
		values.put(COLUMN_STATUS, status);
		values.put(COLUMN_UNREAD, unread);
		values.put(COLUMN_REF_ID, refId);
		values.put(COLUMN_INDIV_RECIPIENT, individualRecipient);
		
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.insert(DB_TABLE, null, values);
		
		Intent i = new Intent();
		i.setAction("new message");
		i.putExtra(OBJ, item);
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
	
	/**
	 * Returns the first row with this refId, or null when there is none. Any non-zero Unread value
	 * reads as true.
	 */
	public static Message getMessage(Context context, String refId)
	{
		Message message = null;
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = db.query(DB_TABLE,
						    null,
						    COLUMN_REF_ID + " = ?",
						    new String[]{refId},
						    null,
						    null,
						    null,
						    "1");
		
		if(c.getCount() > 0)
		{
			if(c.moveToFirst())
			{
				message = new Message();
				message.contact = c.getString(c.getColumnIndex(COLUMN_CONTACT));
				message.body = c.getString(c.getColumnIndex(COLUMN_BODY));
				message.date = new Date(c.getLong(c.getColumnIndex(COLUMN_DATE)));
				message.formatted_contact = c.getString(c.getColumnIndex(COLUMN_FORMATTED_CONTACT));
				message.from = c.getInt(c.getColumnIndex(COLUMN_FROM));
				message.individualRecipient = c.getString(c.getColumnIndex(COLUMN_INDIV_RECIPIENT));
				message.refId = c.getString(c.getColumnIndex(COLUMN_REF_ID));
				message.status = c.getInt(c.getColumnIndex(COLUMN_STATUS));
				message.type = c.getInt(c.getColumnIndex(COLUMN_TYPE));
				message.unread = c.getInt(c.getColumnIndex(COLUMN_UNREAD)) == 0 ? false : true;
			}
		}
		c.close();
		return message;
	}
	
	/**
	 * Groups by formatted number and selects MAX(Date); SQLite fills the bare "*" columns from the
	 * row holding that maximum, so each entry is a conversation's newest message. Conversations
	 * are ordered newest first, with Id breaking date ties.
	 */
	public static List<Message> getConversations(Context context)
	{
		List<Message> results = new ArrayList<Message>();
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = db.query(DB_TABLE,
						    new String[]{"*", "MAX(" + COLUMN_DATE + ")"},
						    null,
						    null,
						    COLUMN_FORMATTED_CONTACT,
						    null,
						    new StringBuilder(COLUMN_DATE).append(" DESC, Id DESC").toString());
		
		while(c.moveToNext())
		{
			Message message = new Message();
			message.contact = c.getString(c.getColumnIndex(COLUMN_CONTACT));
			message.body = c.getString(c.getColumnIndex(COLUMN_BODY));
			message.date = new Date(c.getLong(c.getColumnIndex(COLUMN_DATE)));
			message.formatted_contact = c.getString(c.getColumnIndex(COLUMN_FORMATTED_CONTACT));
			message.from = c.getInt(c.getColumnIndex(COLUMN_FROM));
			message.individualRecipient = c.getString(c.getColumnIndex(COLUMN_INDIV_RECIPIENT));
			message.refId = c.getString(c.getColumnIndex(COLUMN_REF_ID));
			message.status = c.getInt(c.getColumnIndex(COLUMN_STATUS));
			message.type = c.getInt(c.getColumnIndex(COLUMN_TYPE));
			message.unread = c.getInt(c.getColumnIndex(COLUMN_UNREAD)) == 0 ? false : true;
			results.add(message);
		}
		c.close();
		return results;
	}
	
	/**
	 * Looks up by the formatted number, so callers may pass the raw number.
	 */
	public static List<Message> getConversationWith(Context context, String number)
	{
		List<Message> results = new ArrayList<Message>();
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		
		// Only the last 50 messages of the conversation, oldest first
		String query = "SELECT * FROM " + DB_TABLE + " WHERE " + COLUMN_FORMATTED_CONTACT + " = ? ORDER BY " + COLUMN_DATE + " ASC, Id ASC LIMIT ((SELECT COUNT(" + 
				COLUMN_DATE + ") FROM " + DB_TABLE + " WHERE " + COLUMN_FORMATTED_CONTACT + " = ?) -50),50";
		
		// The query's LIMIT uses SQLite's "offset, count" form: with 120 rows the offset is 70 and
		// rows 71 to 120 come back; with 30 rows the offset is -20, which SQLite treats as zero,
		// so all 30 come back.
		String formattedNumber = String.valueOf(PhoneUtils.formatNumber(number));
		Cursor c = db.rawQuery(query, new String[]{formattedNumber, formattedNumber});
		
		while(c.moveToNext())
		{
			Message message = new Message();
			message.contact = c.getString(c.getColumnIndex(COLUMN_CONTACT));
			message.body = c.getString(c.getColumnIndex(COLUMN_BODY));
			message.date = new Date(c.getLong(c.getColumnIndex(COLUMN_DATE)));
			message.formatted_contact = c.getString(c.getColumnIndex(COLUMN_FORMATTED_CONTACT));
			message.from = c.getInt(c.getColumnIndex(COLUMN_FROM));
			message.individualRecipient = c.getString(c.getColumnIndex(COLUMN_INDIV_RECIPIENT));
			message.refId = c.getString(c.getColumnIndex(COLUMN_REF_ID));
			message.status = c.getInt(c.getColumnIndex(COLUMN_STATUS));
			message.type = c.getInt(c.getColumnIndex(COLUMN_TYPE));
			message.unread = c.getInt(c.getColumnIndex(COLUMN_UNREAD)) == 0 ? false : true;
			results.add(message);
		}
		c.close();
		return results;
	}
	
	/**
	 * Every unread message across all contacts, oldest first, with Id breaking ties between equal
	 * dates.
	 */
	public static List<Message> getUnreadMessages(Context context)
	{
		List<Message> results = new ArrayList<Message>();
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = db.query(DB_TABLE,
						    null,
						    COLUMN_UNREAD + " = 1",
						    null,
						    null,
						    null,
						    new StringBuilder(COLUMN_DATE).append(" ASC, Id ASC").toString());
		
		while(c.moveToNext())
		{
			Message message = new Message();
			message.contact = c.getString(c.getColumnIndex(COLUMN_CONTACT));
			message.body = c.getString(c.getColumnIndex(COLUMN_BODY));
			message.date = new Date(c.getLong(c.getColumnIndex(COLUMN_DATE)));
			message.formatted_contact = c.getString(c.getColumnIndex(COLUMN_FORMATTED_CONTACT));
			message.from = c.getInt(c.getColumnIndex(COLUMN_FROM));
			message.individualRecipient = c.getString(c.getColumnIndex(COLUMN_INDIV_RECIPIENT));
			message.refId = c.getString(c.getColumnIndex(COLUMN_REF_ID));
			message.status = c.getInt(c.getColumnIndex(COLUMN_STATUS));
			message.type = c.getInt(c.getColumnIndex(COLUMN_TYPE));
			message.unread = c.getInt(c.getColumnIndex(COLUMN_UNREAD)) == 0 ? false : true;
			results.add(message);
		}
		c.close();
		return results;
	}
	
	/**
	 * Deletes the local rows by refId in one transaction, then asks the server to delete the same
	 * messages. The local delete is committed before the request is sent and is not undone if the
	 * request fails.
	 */
	public static void deleteMessages(Context context, List<Message> messages)
	{
		PreferencesUtil prefs = PreferencesUtil.getInstance(context.getApplicationContext());
		int listSize = messages.size();
		
		JSONArray messageData = new JSONArray();
		JSONObject data = null;
		
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.beginTransaction();
		
		// The stored user name is both the owner_id of each entry and the first argument of the
		// server call.
		String user = prefs.getString("key_auth_user", "");
		
		for(int i = 0; i < listSize; i++)
		{
			Message message = messages.get(i);
			
			try
			{
				data = new JSONObject();
				data.put("owner_id", user);
				// The server entry names the formatted number, while the local delete matches on
				// refId alone.
				data.put("recipient_id", message.formatted_contact);
				data.put("msg_id", message.refId);
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			messageData.put(data);
			
			db.delete(DB_TABLE, COLUMN_REF_ID + " = ?", new String[]{message.refId});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		
		// The request is asynchronous, so the broadcast below goes out before any response
		// arrives; a failure is only printed.
		OistRestClient.deleteMessagesFromArchive(user, prefs.getString("key_auth_token", ""), messageData, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
			
			}
			
			@Override
			public void onFailure(Throwable e, String content)
			{
				e.printStackTrace();
			}
		});
		
		Intent i = new Intent();
		i.setAction("new message");
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
	
	/**
	 * Wraps a single message in a list so it follows the same local and server deletion path.
	 */
	public static void deleteMessage(Context context, Message message)
	{
		ArrayList<Message> messages = new ArrayList<Message>();
		messages.add(message);
		deleteMessages(context, messages);
	}
	
	// Keeps only the 50 newest messages of the conversation
	public static void deleteMessagesWithLimit(Context context, String contact)
	{
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		String sql = new StringBuilder("DELETE FROM ").append(DB_TABLE)
		.append("  WHERE Id NOT IN")
		.append(" (SELECT Id FROM ").append(DB_TABLE)
		.append("  WHERE " + COLUMN_FORMATTED_CONTACT + "=? ")
		.append(" ORDER BY ").append(COLUMN_DATE).append(" DESC, Id DESC LIMIT ").append(50).append(") ")
		.append(" AND " + COLUMN_FORMATTED_CONTACT + "=?").toString();
		
		String contactArg = String.valueOf(contact);
		db.execSQL(sql, new Object[]{contactArg, contactArg});
	}
	
	/**
	 * Removes whole conversations locally by formatted number in one transaction, then asks the
	 * server to delete those threads; the server's answer is ignored either way.
	 */
	public static void deleteConversationsWithContacts(Context context, List<String> numbers)
	{
		PreferencesUtil prefs = PreferencesUtil.getInstance(context.getApplicationContext());
		int listSize = numbers.size();
		
		JSONArray messageData = new JSONArray();
		JSONObject data = null;
		
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.beginTransaction();
		
		for(int i = 0; i < listSize; i++)
		{
			String number = numbers.get(i);
			
			try
			{
				data = new JSONObject();
				// The server payload carries the number as given, while the local delete below
				// formats it first.
				data.put("recipient_id", number);
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			messageData.put(data);
			
			db.delete(DB_TABLE, COLUMN_FORMATTED_CONTACT + " = ?", new String[]{PhoneUtils.formatNumber(number)});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		
		OistRestClient.deleteThreadsFromArchive(prefs.getString("key_auth_user", ""), prefs.getString("key_auth_token", ""), messageData, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
				
			}
			
			@Override
			public void onFailure(Throwable e, String content)
			{
				
			}
		});
		
		Intent i = new Intent();
		i.setAction("new message");
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
	
	/**
	 * Does nothing when no row has this refId.
	 */
	public static void setVmAsDownloaded(Context context, String refId, String filepath)
	{
		Message message = getMessage(context, refId);
		if(message != null)
		{
			// A non-null path replaces the stored URL and marks the voice message downloaded; a
			// null path leaves the body as it was and returns the status to SENT or RECV by the
			// message's direction.
			if(filepath != null)
			{
				message.body = filepath;
				message.status = STATUS_DOWNLOADED;
			}
			else
			{
				if(message.from == FROM_USER)
				{
					message.status = STATUS_SENT;
				}
				else
				{
					message.status = STATUS_RECV;
				}
			}
			
			SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_BODY, message.body);
			values.put(COLUMN_STATUS, message.status);
			// Only Body and Status are written, and the broadcast carries the updated Message so
			// receivers see the new path or status.
			db.update(DB_TABLE, values, COLUMN_REF_ID + " = ?", new String[]{refId});
			
			Intent i = new Intent();
			i.setAction("new message");
			i.putExtra(OBJ, message);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
		}
	}
}
