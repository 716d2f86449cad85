/*
 * Subclasses get their content through setData and read the package-visible selectedId, which
 * either constructor or setSelectedId fills; it stays null when neither is used.
 */
package com.lordelio.android.activity.fragment;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.List;

/**
 * Base for list fragments; they keep the selected item's id and take their content through setData.
 */
public abstract class OistListFragment extends SherlockListFragment {

	String selectedId;

	public OistListFragment() {
	}

	public OistListFragment(String selectedId) {
		this.selectedId = selectedId;
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
	}

	public abstract void setData(List<?> data);
}
