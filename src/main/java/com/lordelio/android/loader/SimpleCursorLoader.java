/*
 * The last delivered cursor is kept in mCursor and delivered again when loading restarts. A new
 * query runs on a content change or when nothing is cached, and a result that arrives after a
 * reset or cancel is closed, not kept.
 */
package com.lordelio.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor that subclasses query in loadInBackground. The loader owns the cursor: it closes
 * one that is replaced, cancelled or reset.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor mCursor;

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	@Override
	public abstract Cursor loadInBackground();

	@Override
	public void deliverResult(Cursor cursor) {
		// After a reset nothing reads the result, so it is closed instead of stored.
		if (isReset()) {
			close(cursor);
			return;
		}
		Cursor old = mCursor;
		mCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		// The old cursor is closed only after the new one is delivered, so the receiver swaps
		// before the old one goes away; delivering the same cursor again skips the close.
		if (old != cursor) {
			close(old);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		close(cursor);
	}

	@Override
	protected void onReset() {
		onStopLoading();
		close(mCursor);
		mCursor = null;
	}

	private static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
