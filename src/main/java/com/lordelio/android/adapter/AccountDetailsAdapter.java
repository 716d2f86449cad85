/*
 * Shows account details as a list in which each row holds a field label and its value. The adapter
 * inflates the account_detail_item layout once per recycled row and then fills both text views
 * from the AccountDetail at that position.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.AccountDetailsFragment;

import java.util.ArrayList;

public class AccountDetailsAdapter extends ArrayAdapter<AccountDetailsFragment.AccountDetail> {

    private Context mContext;
    private LayoutInflater inflater;
    ArrayList<AccountDetailsFragment.AccountDetail> accountDetails;

    public AccountDetailsAdapter(Context context, int textViewResourceId,
                              ArrayList<AccountDetailsFragment.AccountDetail> objects) {
        super(context, textViewResourceId, objects);

        this.accountDetails = objects;
        this.mContext = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AccountDetailsFragment.AccountDetail item = getItem(position);

        // A new row is inflated only when no recycled view is offered, so the findViewById lookups
        // below run on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_detail_item,
                    null);
        }
        TextView fieldTextView = (TextView) convertView.findViewById(R.id.field);
        TextView valueTextView = (TextView) convertView.findViewById(R.id.value);

        // Both texts are set on every call because a recycled view still shows the values of the
        // row it held before.
        fieldTextView.setText(item.getField());
        valueTextView.setText(item.getValue());

        return convertView;
    }

}
