package com.lordelio.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Conversation list that shows a resolved contact name, an unread indicator, the date and a
 * snippet, and marks the selected conversation as checked in the ListView.
 */
public class ConversationListAdapter extends ArrayAdapter<Message> {

    private final static String TAG = "ConversationListAdapter";

    private final static float FONT_TITLE_SMALL = 14;
    private final static float FONT_TITLE_MEDIUM = 18;
    private final static float FONT_TITLE_LARGE = 22;
    /**
     * Static, so a size set through any instance applies to all of them.
     */
    private static float size_title;
	
    /**
     * Maps the raw contact string to names resolved in the background. Cleared only by
     * resetCache().
     */
    private HashMap<String, String> nameCache;
    /**
     * Compared against each item's formatted_contact. The empty string matches nothing unless
     * formatted_contact is empty.
     */
    private String selectedId = "";
	private boolean[] selected;
	
	/**
     * Provides access to an enclosing activity, handling selection events on the
     * conversation.
     */
    public static interface ConversationActionListener {

        public void startNewMessageThread();
        public void openThread(String threadId);
        public void startNewMessageThreadwithBody(ArrayList<Contact> selectedRecipients, String message);
        public boolean checkIfNewMessageFragmentIsActive();
    }

    private Context mContext;
    private LayoutInflater inflater;
    private SharedPreferences preferences;

	/**
	 * The position field records which list position the recycled row shows now, so late name
	 * lookups for an earlier position are ignored.
	 */
	private class Wrapper {

		private View root;
	    
		/** The layout for this message item */
        private RelativeLayout itemLayout;

        /** The title of the message, usually the contact name */
        private TextView title;

        /** Image for new message indicator */
        private ImageView newMsgIndicator;

        /** The date of the message */
        private TextView date;

        /** The snippet of the conversation */
        private TextView subtitle;

        /** Position of the conversation in the list */
        public int position = -1;

		private Wrapper(View v) {
			this.root = v;
			this.itemLayout = (RelativeLayout) root.findViewById(R.id.message_list_item_layout);
			this.title = (TextView) root.findViewById(R.id.title);
			this.newMsgIndicator = (ImageView) root.findViewById(R.id.new_msg_indicator);
			this.date = (TextView) root.findViewById(R.id.date);
			this.subtitle = (TextView) root.findViewById(R.id.subtitle);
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
	}

	/**
	 * Looks up contact names off the UI thread. The Wrapper is held weakly so a pending task does
	 * not keep the row alive.
	 */
	private class ContactNameQueryTask extends AsyncTask<Void, Void, String> {

		private Context mContext;
        private int mPosition;
        private String mContact;
        private WeakReference<Wrapper> mReference;

		public ContactNameQueryTask(Context context, int position, String contact, Wrapper wrapper) {
			mContext = context;
			mPosition = position;
			mContact = contact;
			mReference = new WeakReference<Wrapper>(wrapper);
		}

		@Override
		protected String doInBackground(Void... params) {
			return Contact.getNamesOfContacts(mContext, mContact);
		}

		@Override
		protected void onPostExecute(String result) {
			// The cache is filled even when the row has moved on, so the next getView for this
			// contact hits the cache.
			nameCache.put(mContact, result);
			if (mReference != null) {
				final Wrapper wrapper = mReference.get();
				if (wrapper != null) {
					// Updates the title only if the row still shows the position that started this
					// task.
					if (wrapper.position == mPosition) {
						wrapper.getTitle().setText(result);
					}
				}
			}
		}
	}

	public ConversationListAdapter(Context context, int textViewResourceId, List<Message> conversationItems, String selectedId) {
		super(context, textViewResourceId, conversationItems);
		this.mContext = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		String fontSize = preferences.getString("key_settings_font_size", "medium");
		setFontSize(fontSize);
		
		selected = new boolean[conversationItems.size()];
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
	
		Wrapper wrapper = null;
		
		if (convertView == null){
			/** Inflate conversation_list_item for each row **/
			convertView = inflater.inflate(R.layout.conversation_list_item, null);
			wrapper = new Wrapper(convertView);
			convertView.setTag(wrapper);
		}
		else
			wrapper = (Wrapper) convertView.getTag();

		/** Set the position for this view **/
		wrapper.position = position;

		//Display contact name (title)
		final TextView title = wrapper.getTitle();
		
		//Add new message indicator 
		final ImageView newMsgIndicator = wrapper.getNewMessageIndicator();
		newMsgIndicator.setVisibility(item.unread ? View.VISIBLE : View.GONE);
		
		//Display date
		final TextView dateTV = wrapper.getDate();
		
		//Display message (snippet)
		final TextView subtitle = wrapper.getSubtitle();
		
		// On a cache miss the raw contact string is shown until the lookup finishes.
		String name = nameCache.get(contact);
		if (name == null) {
			new ContactNameQueryTask(mContext, position, contact, wrapper).execute();
			title.setText(contact);
		} else {
			title.setText(name);
		}
		title.setTextSize(size_title);

		//Type 0 is a voice message
		if (item.type == Message.TYPE_VOICE){
			// Type 0 rows show fixed text instead of the body.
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
		convertView.setTag(R.id.conversation_key, item);		

		// Each row sets its checked state to true or false, so the checked item follows selectedId
		// after notifyDataSetChanged(). This needs android.R.id.list inside the parent.
		final ListView lv = (ListView) parent.findViewById(android.R.id.list);
		
		if (lv != null){
		
			// formatted_contact must not be null.
			if (item.formatted_contact.equals(selectedId))
				lv.setItemChecked(position , true);
			else
				lv.setItemChecked(position , false);
			
		}

		return convertView;
		
	}
	
	/**
	 * Sets the id of the selected conversation and refreshes the list
	 * 
	 * @param selectedId formatted contact of the selected conversation
	 */
	public void setSelectedId(String selectedId){
		// Refreshes the list so getView re-applies the checked state.
		this.selectedId = selectedId;
		notifyDataSetChanged();
	}

	/**
	 * Sets the font size for the list item
	 * 
	 * @param fontSize "small", "medium" or "large"
	 */
	public void setFontSize(String fontSize) {
		if (fontSize.compareTo("small") == 0) {
			size_title = FONT_TITLE_SMALL;
		} else if (fontSize.compareTo("medium") == 0) {
			size_title = FONT_TITLE_MEDIUM;
		} else if (fontSize.compareTo("large") == 0) {
			size_title = FONT_TITLE_LARGE;
		}
	}

}
