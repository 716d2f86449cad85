/*
 * The text colours are taken from the inflated view once, so setInvalid can switch to plain red
 * and later put back the full colour state list.
 */
package com.lordelio.android.activity.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Number field of the contact editor; a number the server rejected is shown in red.
 */
public class ContactEditText extends EditText {

	/**
	 * Captured in the constructor, before any setInvalid call, so it holds the inflated colours
	 * and never red.
	 */
	private ColorStateList mColors;

	public ContactEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColors = getTextColors();
	}

	public void setInvalid(boolean invalid) {
		if (invalid) {
			setTextColor(Color.RED);
		} else {
			setTextColor(mColors);
		}
	}
}
