/*
 * Inflates a layout whose single button starts AddEditContactActivity with no extras, each time it
 * is pressed.
 */
package com.lordelio.android.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.lordelio.android.R;
import com.lordelio.android.activity.AddEditContactActivity;

/**
 * Pane shown while there are no contacts: its button opens the contact editor.
 */
public class AddContactFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_add_contact, container, false);
		v.findViewById(R.id.btnAddContact).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), AddEditContactActivity.class));
			}
		});
		return v;
	}
}
