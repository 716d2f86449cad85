// Stands in for com.asolutions.widget.RowLayout (not served): a ViewGroup that lays its children out
// left to right and starts a new row when the next child does not fit the width.
package com.asolutions.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RowLayout extends ViewGroup {
	private int mUsedWidth;

	public RowLayout(Context context) {
		super(context);
	}

	public RowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int height = place(width, false);
		setMeasuredDimension(resolveSize(Math.max(Math.min(width, mUsedWidth + getPaddingRight()), getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l, true);
	}

	private int place(int width, boolean layout) {
		int right = width - getPaddingRight(), x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		mUsedWidth = x;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (x + w > right && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			if (layout) child.layout(x, y, x + w, y + h);
			x += w;
			mUsedWidth = Math.max(mUsedWidth, x);
			rowHeight = Math.max(rowHeight, h);
		}
		return y + rowHeight + getPaddingBottom();
	}
}
