/*
 * A mutable holder filled through setters, where both fields stay null until set; the messages map
 * has the shape that ActivityUtil.launchRequestSMSDialog takes.
 */
package com.lordelio.android.model;

import java.util.HashMap;

/**
 * Outcome of a send: its status and the sent messages (message id to recipient).
 */
public class MessagingResult {

	public enum Status { Sending, NetworkError, RequestSMS }

	private Status status;
	private HashMap<String, String> messages;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public HashMap<String, String> getMessages() {
		return messages;
	}

	public void setMessages(HashMap<String, String> messages) {
		this.messages = messages;
	}
}
