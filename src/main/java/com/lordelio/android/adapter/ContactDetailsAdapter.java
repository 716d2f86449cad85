/*
 * Lists the phone numbers of one contact, with message, voicemail and block buttons on each row.
 * Each button press goes to a ContactNumberActionListener passed in by the host, along with the
 * row's number. Rows cache their child views in a Wrapper kept in the view tag. The ContactNumber
 * is also stored under R.id.number_key so that other code can recover it from the view.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.activity.widgets.BlockButton;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.ContactNumber;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsAdapter extends ArrayAdapter<ContactNumber> {

    private Context mContext;
    private LayoutInflater inflater;
    ArrayList<ContactNumber> numbers;
    private ContactNumberActionListener mListener;
    private static final String TAG = "ContactDetailsAdapter";

    public ContactDetailsAdapter(Context context, int textViewResourceId,
                              ArrayList<ContactNumber> objects,
                              ContactNumberActionListener listener) {
        super(context, textViewResourceId, objects);
        this.numbers = objects;
        this.mContext = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row can be selected as a whole, so the buttons inside it are the only way to act on a
        // number.
        return false;
    }

    /**
     * Count and items come from the numbers list that was passed in, so changes to that list show
     * up after notifyDataSetChanged.
     */
    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public ContactNumber getItem(int position) {
        return numbers.get(position);
    }


    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ContactNumber item = getItem(position);
        Wrapper wrapper;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_details_list_item,
                    null);

            wrapper = new Wrapper(convertView);
            convertView.setTag(wrapper);
        }
        else {
            wrapper = (Wrapper) convertView.getTag();
        }
        // The keyed tag sits beside the untagged Wrapper tag, so both remain on the view. It is
        // reset on each bind so that a recycled row never carries the previous number.
        convertView.setTag(R.id.number_key, item);

        TextView numberTextView = wrapper.getNumberTextView();
        numberTextView.setText(item.getNumber());

        // Returning false marks the long press as not consumed, so a long press does nothing on
        // the row itself.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        ImageView msgBtn = wrapper.getMsgBtn();
        ImageView vmBtn = wrapper.getVMBtn();
        BlockButton blockBtn = wrapper.getBlockBtn();

        // Any exception thrown by the message callback is caught and printed here, so it does not
        // propagate out of the click handler.
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mListener.messageActionSelected(item.getNumber());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        vmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.vmActionSelected(item.getNumber());
            }
        });
        // The button shows the blocked state as of this bind.
        blockBtn.setBlocked(item.isBlocked());
        blockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads isBlocked at press time, so the action follows the item's
                // current state. A blocked number asks for unblock, and any other number asks for
                // block.
                if (item.isBlocked()) {
                    mListener.unblockActionSelected(item.getNumber());
                } else {
                    mListener.blockActionSelected(item.getNumber());
                }
            }
        });

        return convertView;
    }


    /**
     * Actions the host must handle. This adapter calls only the message, voicemail, block and
     * unblock methods.
     */
    public interface ContactNumberActionListener {
        void editSelectedContact(Contact c);
        void vmActionSelected(String number);
        void messageActionSelected(String number);
        void blockActionSelected(String number);
        void unblockActionSelected(String number);
        void updateContactNumbers(String first_name, String last_name,
                                          String org_name,
                                          List<String> numbers);

        // To update the display name
        void refreshDisplayName(String display_name);
        void refreshDisplayName(Contact contact);
    }

    /**
     * Caches the child views of one row so that findViewById runs only when a row is first
     * inflated.
     */
    private class Wrapper {
        private View root; // For reference to the root View
        private TextView mNumber;
        private ImageView mActionMsg;
        private ImageView mActionVM;
        private BlockButton mActionBlock;

        private Wrapper(View v) {
            root = v;
            mNumber = (TextView) root.findViewById(R.id.number);
            mActionMsg = (ImageView) root.findViewById(R.id.action_msg);
            mActionVM = (ImageView) root.findViewById(R.id.action_vm);
            mActionBlock = (BlockButton) root.findViewById(R.id.action_block);
        }

        public TextView getNumberTextView() {
            return mNumber;
        }
        public ImageView getMsgBtn() {
            return mActionMsg;
        }
        public ImageView getVMBtn() {
            return mActionVM;
        }
        public BlockButton getBlockBtn() {
            return mActionBlock;
        }
    }


}
