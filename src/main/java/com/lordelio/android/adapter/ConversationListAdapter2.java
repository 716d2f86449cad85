/*
 * Shows conversation rows, each with a title, a snippet, a date and a checkbox whose tick comes
 * from the caller's selected list of contact values. Each title starts as the raw contact string
 * and is replaced by a name looked up on a background AsyncTask. Results go into nameCache so
 * later binds of the same contact skip the lookup, and resetCache empties it. Each row's Wrapper
 * records the position it currently shows, which lets a late lookup result tell whether the row
 * has since been recycled for another conversation.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//Checkbox is included here

public class ConversationListAdapter2 extends ArrayAdapter<Message> {

    private final static String TAG = "ConversationListAdapter";
	
    /**
     * One flag per item, sized to the list length when the adapter is built.
     */
    public boolean[] checkBoxState;
    private HashMap<String, String> nameCache;
	/**
	 * Contact values whose rows show a ticked checkbox. The caller's list is stored by reference,
	 * so the caller's changes show on the next bind.
	 */
	public ArrayList<String> selected;
    public List<Message> conversationItems;
	
    
    /**
     * Provides access to an enclosing activity, handling selection events on the
     * conversation.
     */
    public static interface ConversationActionListener {

        public void openThread(String threadId);
    	public void startNewMessageThread();
    }

    private Context mContext;
    private LayoutInflater inflater;

    /**
     * Holds the row last returned by getView; it is a field, so every call overwrites it.
     */
    View rowView;
	private class Wrapper {

		private View root;
	    
		/** The layout for this message item */
        private RelativeLayout itemLayout;

        /** The title of the message, usually the contact name */
        private TextView title;
        
        private CheckBox checkbox;
        
        /** Image for new message indicator */
        private ImageView newMsgIndicator;

        /** The date of the message */
        private TextView date;

        /** The snippet of the conversation */
        private TextView subtitle;

        /** Position of the conversation in the list */
        public int position = -1;

		/**
		 * Looks up each child view once per inflated row, so later binds skip findViewById.
		 */
		private Wrapper(View v) {
			this.root = v;
			this.itemLayout = (RelativeLayout) root.findViewById(R.id.message_list_item_layout2);
			this.title = (TextView) root.findViewById(R.id.title);
			this.newMsgIndicator = (ImageView) root.findViewById(R.id.new_msg_indicator);
			this.date = (TextView) root.findViewById(R.id.date);
			this.subtitle = (TextView) root.findViewById(R.id.subtitle);
			this.checkbox = (CheckBox) root.findViewById(R.id.checkbox_delete);
		}

		public RelativeLayout getItemLayout() {
			return itemLayout;}	

		public TextView getTitle() {
			return title;		}

		public ImageView getNewMessageIndicator() {
			return newMsgIndicator;
		}

		public TextView getDate() {
			return date;
		}
		
		public TextView getSubtitle() {
			return subtitle;
		}

		public CheckBox getCheckBox() {
			return checkbox;
		}
		
	}

	/**
	 * Looks up a display name for one contact off the main thread and writes it into the row that
	 * asked for it, if that row still shows the same position.
	 */
	private class ContactNameQueryTask extends AsyncTask<Void, Void, String> {

		private Context mContext;
        private int mPosition;
        private String mContact;
        /**
         * Weak, so a pending lookup does not keep a discarded row's views alive.
         */
        private WeakReference<Wrapper> mReference;

		public ContactNameQueryTask(Context context, int position, String contact, Wrapper wrapper) {
			mContext = context;
			mPosition = position;
			mContact = contact;
			mReference = new WeakReference<Wrapper>(wrapper);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs on a background thread, and its result is passed to onPostExecute on the main
			// thread.
			return Contact.getNamesOfContacts(mContext, mContact);
		}

		@Override
		protected void onPostExecute(String result) {
			// Cached before the view check, so the name is kept even when the row has been
			// recycled or collected.
			nameCache.put(mContact, result);
			if (mReference != null) {
				final Wrapper wrapper = mReference.get();
				if (wrapper != null) {
					// A recycled row gets a new position in getView. Example: a task started for
					// position 3 finds 12 here and leaves the title alone.
					if (wrapper.position == mPosition) {
						wrapper.getTitle().setText(result);
					}
				}
			}
		}
	}

	public ConversationListAdapter2(Context context, int textViewResourceId, List<Message> conversationItems, ArrayList<String> selected) {
		super(context, textViewResourceId, conversationItems);
		
		this.conversationItems = conversationItems;
		this.selected = selected;
		this.mContext = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		checkBoxState = new boolean[conversationItems.size()];

		new ArrayList<String>();
		nameCache = new HashMap<String, String>();
	}

	public void resetCache() {
		nameCache.clear();
	}

	public View getView(int position, View convertView, ViewGroup parent) {		

			Message item = getItem(position);		
			String contact = item.contact;
			String message = item.body;
			String date = item.getTimestamp();
			
			rowView = convertView;
			Wrapper wrapper = null;

			if (rowView == null){
				
				/** Inflate conversation_list_item_with_checkbox for each row **/
				rowView = inflater.inflate(R.layout.conversation_list_item_with_checkbox, null);
				wrapper = new Wrapper(rowView);
				rowView.setTag(wrapper);
			}
			else
				wrapper = (Wrapper) rowView.getTag();

			/** Set the position for this view **/
			wrapper.position = position;
	
			//Display contact name (title)
			final TextView title = wrapper.getTitle();
			
			CheckBox checkbox = wrapper.getCheckBox();
			// Set on every bind, because a recycled row may still show the tick of an earlier
			// conversation.
			checkbox.setChecked(selected.contains(item.contact));

			//Display date
			final TextView dateTV = wrapper.getDate();
			
			//Display message (snippet)
			final TextView subtitle = wrapper.getSubtitle();
			
			String name = nameCache.get(contact);
			// On a cache miss the raw contact string is shown at once and a lookup starts. A row
			// bound again before the result arrives starts another lookup for the same contact.
			if (name == null) {
				new ContactNameQueryTask(mContext, position, contact, wrapper).execute();
				title.setText(contact);
			} else {
				title.setText(name);
			}

			//Type 0 is a voice message
			if (item.type == Message.TYPE_VOICE){
				// Voice messages show a fixed label instead of the body.
				subtitle.setText("voice message");
			}			
			else{
				subtitle.setText(message);
			}
			
			if (date != null) {
				dateTV.setText(date);
			} else {
				// A recycled row would still show the previous conversation's date.
				dateTV.setText("");
			}
			
			/** Remember the conversation this item references to allow highlighting of selection etc. **/
			rowView.setTag(R.id.conversation_key, item);		

			// The Message is also stored as a tag, so click handlers can read which conversation a
			// row shows.
			return rowView;
		
	}

}
