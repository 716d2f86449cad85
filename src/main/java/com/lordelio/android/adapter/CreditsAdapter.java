/*
 * Lists credit balances, one row per CreditsPerTelco entry, each as a label and an integer value.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Credits.CreditsPerTelco;

import java.util.ArrayList;

public class CreditsAdapter extends ArrayAdapter<CreditsPerTelco>{

	private LayoutInflater inflater;
	ArrayList<CreditsPerTelco> objects; 	
	
	public CreditsAdapter(Context context, int resource, ArrayList<CreditsPerTelco> objects) {
		super(context, resource, objects);
		
		this.objects = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	public View getView(int pos, View convertView, ViewGroup parent) {
		CreditsPerTelco telcoCredit = getItem(pos);
		
		// Reuse existing row view
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered, but the two text views are
			// looked up on every call.
			convertView = inflater.inflate(R.layout.account_detail_item, null);
		}
		TextView fieldTextView = (TextView) convertView.findViewById(R.id.field);
		TextView valueTextView = (TextView) convertView.findViewById(R.id.value);
		
		//SMS credits show the name only, voice message credits get a label
		if (telcoCredit.getType() == CreditsPerTelco.TYPE_SMS)
			fieldTextView.setText(telcoCredit.getName());
		else
			fieldTextView.setText("Voice message ( "+telcoCredit.getName()+")");
		// The int is shown in decimal. The label above is set for both the SMS and the voice type,
		// so a recycled row never keeps an old label.
		valueTextView.setText(Integer.toString(telcoCredit.getValue()));
		
		return convertView;		
	}		
}
