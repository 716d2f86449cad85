// Stands in for com.facebook.SessionState of the Facebook Android SDK 3 (not served): a plain
// sign-in stand-in, see Session.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
