/*
 * Abstract base for detail-pane fragments: subclasses exchange an arbitrary payload through
 * setData and getData, alongside three shared int constants.
 */
package com.lordelio.android.activity.fragment;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class OistDetailsFragment extends SherlockFragment {

	public static final int OPEN_MESSAGE_THREAD = 1000;
	public static final int OPEN_CONTACT_DETAILS = 2000;
	public static final int START_NEW_MESSAGE_THREAD = 3000;
	Object data;

	public abstract void setData(Object data);

	public abstract Object getData();
}
