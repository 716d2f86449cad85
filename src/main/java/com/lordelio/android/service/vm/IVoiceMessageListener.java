/*
 * Callbacks for voice-message outcomes, each keyed by a reference id, plus the keys of the
 * message-data maps: MSG_ID holds the reference id as a String, FROM the sender and TIMESTAMP a
 * Date.
 */
package com.lordelio.android.service.vm;

import java.util.Date;
import java.util.HashMap;

public interface IVoiceMessageListener {
	String FROM = "key_from";
	String TO = "key_to";
	String BODY = "key_body";
	String STATUS = "key_status";
	String TIMESTAMP = "key_timestamp";
	String MSG_ID = "key_id";
	
	void onVoiceMessageUploaded(String refId);
	void onVoiceMessageErrorSendingFailed(String refId);
	void onVoiceMessageDownloaded(String refId, String filename, String senderBareAddress, Date date);
	void onDownloadUrlRetrieved(String refId, HashMap<String, Object> messageData, String URL);
}
