/*
 * Backs a spinner of country codes whose drop-down rows show the country name next to the code.
 * Names come from a string-array resource and are paired with codes by index, so both arrays must
 * be in the same order and each code position needs a name.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.activity.RegistrationActivity;

public class CountryAdapter extends ArrayAdapter<String> {

	 private Context mContext;
	 
	 private String[] country_code_list;
	 private String[] country_name_list;
	 
	 
	 public CountryAdapter(Context context, int textViewResourceId,
			   String[] cc_list) {

			 super(context, textViewResourceId, cc_list);
			 		    
			 this.mContext = context;
			 country_code_list = cc_list; 
			 country_name_list = mContext.getResources().getStringArray(R.array.countries);
			}

			@Override 
			public String getItem(int position) 
			{ 
			  // Reads straight from the array given to the constructor.
			  return country_code_list[position]; 
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
			  return getCustomViewDropDown(position, convertView, parent);
			}

			public View getCustomViewDropDown(int position, View convertView,
			   ViewGroup parent) 
			   {

			  // The context must be a RegistrationActivity, or this cast throws.
			  LayoutInflater inflater = ((RegistrationActivity) mContext).getLayoutInflater();
			  View row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

			  TextView tv = (TextView) row.findViewById(android.R.id.text1);
			  // Example: a name N and the code C at the same index show as "N (C)".
			  tv.setText(country_name_list[position] + " (" + country_code_list[position] + ")");

			  return row;
			 }
}
