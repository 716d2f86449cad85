/*
 * Used as the HTTP client's retry handler, it decides after each IOException whether to try again,
 * sleeping between tries on the calling thread. setResponseHandler has to be called before a
 * request so that its final failure reaches the right handler.
 */
package com.lordelio.android.http;

import android.os.SystemClock;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lordelio.android.constants.Constants;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Retries a failed request up to maxRetries times, REST_CLIENT_RETRY_SLEEP_TIME_MILLIS apart. When it
 * gives up, it tells the handler of the latest request "Connection timed out" once, on the request's
 * own (worker) thread.
 */
public class OistRetryHandler implements HttpRequestRetryHandler {

	private int maxRetries;
	private AsyncHttpResponseHandler responseHandler;

	public OistRetryHandler(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		// executionCount counts the executions so far, starting at 1. With maxRetries 2, failures
		// 1 and 2 retry and failure 3 gives up, so there are three tries in all.
		if (executionCount <= maxRetries) {
			SystemClock.sleep(Constants.REST_CLIENT_RETRY_SLEEP_TIME_MILLIS);
			return true;
		}
		AsyncHttpResponseHandler handler = responseHandler;
		// The field is cleared before the callback, so one handler is told at most once even if
		// later requests also fail before a new handler is set.
		responseHandler = null;
		if (handler != null) {
			handler.onFailure(exception, "Connection timed out");
		}
		return false;
	}
}
