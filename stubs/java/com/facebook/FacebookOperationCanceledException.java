// Stands in for com.facebook.FacebookOperationCanceledException of the Facebook Android SDK 3 (not served).
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
