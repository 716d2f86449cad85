/*
 * The platform lock icon is always shown; setBlocked drives the selected state and the opacity
 * together, so the two never disagree.
 */
package com.lordelio.android.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Block toggle of a contact number: a lock, solid when the number is blocked and faint when not.
 */
public class BlockButton extends ImageView {

	public BlockButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(android.R.drawable.ic_lock_lock);
	}

	public void setBlocked(boolean blocked) {
		setSelected(blocked);
		setAlpha(blocked ? 1f : 0.4f);
	}
}
