/*
 * Shows message threads in a single-choice list whose adapter wraps the messageThreads list;
 * setData refills that same list in place and notifies the adapter, so the adapter and fragment
 * always share one list. onAttach requires the host to implement ConversationsFragmentListener,
 * creates the list and adapter if missing, and registers a receiver that reapplies the font size;
 * onDetach unregisters it. Tapping a thread tells the listener, marks it selected and stops any
 * playing recording. The context menu can view a thread or delete it in a background task.
 */
package com.lordelio.android.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lordelio.android.R;
import com.lordelio.android.adapter.ConversationListAdapter;
import com.lordelio.android.model.Message;
import com.lordelio.android.model.Recording;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ConversationsFragment extends OistListFragment{

    ConversationsFragmentListener listener;

    private List<Message> messageThreads;
    private ListView lv;
    private ConversationListAdapter mAdapter;
    /**
     * Set to true by setData on empty data and by showNewMessageItem; onActivityCreated applies it
     * in two-pane layouts.
     */
    boolean showNewMessageItem = false;

    /**
     * Only the font size action is handled: the preference is reread, defaulting to "medium", and
     * the rows redraw while the fragment is attached.
     */
    private BroadcastReceiver mBr = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if
            (
                intent.getAction().equals("font size changed") &&
                getActivity() != null
            ){
                final String fontSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                                						getString("key_settings_font_size", "medium");
	            mAdapter.setFontSize(fontSize);
	            mAdapter.notifyDataSetChanged();
            }
        }
    };

    public ConversationsFragment(){
    }
    
    public ConversationsFragment(String selectedId){
        super(selectedId);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_conversations, container, false);
   }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        lv = getListView();
        
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        // mAdapter already exists here, since onAttach creates it before the view is built.
        lv.setAdapter(mAdapter);
        // In two-pane layouts empty_list is shown or hidden by showNewMessageItem instead of
        // acting as the list's empty view.
        if (getResources().getBoolean(R.bool.has_two_panes)){
            showNewMessageItem(showNewMessageItem);
        }
        else{
            lv.setEmptyView(getView().findViewById(R.id.empty_list));
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long l){

                // The row's Message is read from its tag under conversation_key; its
                // formatted_contact serves as both the thread key sent to the listener and the
                // selected id.
                Message m = (Message)v.getTag(R.id.conversation_key);
                
                listener.onMessageThreadClicked(m.formatted_contact);
                setSelectedId(m.formatted_contact);
                
                Recording mRecording;
                mRecording = Recording.getInstance(ConversationsFragment.this.getActivity());
                if(mRecording != null){
                	if(mRecording.isPlaying){
                		mRecording.stopPlaying();
                	}
                }
            } 
        });
        
        lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo){

                getActivity().getMenuInflater().inflate(R.menu.fragment_conversations, menu);
            }
        });

    }
    
    @Override
    public void setData(List<?> data){
        // Null or empty data empties the list and sets showNewMessageItem; any other data replaces
        // the contents in place. A second call with three messages clears the old ones and adds
        // the three to the same list object the adapter was built on.
        if (data == null || data.isEmpty()){
            if (messageThreads != null){
                messageThreads.clear();
            }
            else{
                messageThreads = new ArrayList<Message>();
            }
            showNewMessageItem = true;
        }
        else{
            if (messageThreads == null){
                messageThreads = new ArrayList<Message>((List<Message>)data);
            }
            else{
                messageThreads.clear();
                messageThreads.addAll((List<Message>)data);
            }
        }
        // Notifies only while attached; a call before onAttach just fills the list, and onAttach
        // then builds the adapter on it.
        if (mAdapter != null && getActivity() != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        listener = (ConversationsFragmentListener)activity;
        if (messageThreads == null){
            messageThreads = new ArrayList<Message>();
        }
        // The adapter is made once and reused across reattaches; only its selected id is refreshed
        // each time.
        if(mAdapter == null) mAdapter = new ConversationListAdapter(
            getActivity(),
            R.layout.conversation_list_item,
            messageThreads,
            selectedId
        );
        mAdapter.setSelectedId(selectedId);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("font size changed");
        // Registered on every attach and removed in onDetach, so each attach is paired with one
        // unregister.
        activity.registerReceiver(mBr, intentFilter);
        
        
    }

    @Override
    public void onDetach(){
        super.onDetach();
        getActivity().unregisterReceiver(mBr);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
        AdapterView.AdapterContextMenuInfo info
            = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();

        try{
            Message message = (Message)info.targetView.getTag
                (R.id.conversation_key);
            final String contact = message.formatted_contact;

            switch(menuItem.getItemId()){
                case R.id.menu_view_thread:
                    listener.onMessageThreadClicked(contact);
                    break;
                case R.id.menu_delete_thread:
                    final ArrayList<String> threadsToDelete
                        = new ArrayList<String>();

                    threadsToDelete.add
                        (contact);

                    // The delete runs off the main thread. The listener below is told at once,
                    // without waiting for it to finish. The application context is taken here,
                    // since the fragment may be detached before the task runs.
                    final Context context = getActivity().getApplicationContext();
                    AsyncTask<Void, Void, Void> dbTask
                        = new AsyncTask<Void, Void, Void>(){
                            @Override 
                            protected Void doInBackground(Void...params){
                                Message.deleteConversationsWithContacts(context, threadsToDelete);
                                return null;
                            }
                        };

                    dbTask.execute();

                    listener.onMessageThreadDeleted(contact);
                    break;
            }
        }
        catch(Exception e){}

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void setSelectedId(String contact){
        super.setSelectedId(contact);
        if (mAdapter != null)
        {
            mAdapter.setSelectedId(contact);
        }
    }

    /**
     * Stores the flag even when there is no view yet, so onActivityCreated can apply it later;
     * with a view, shows or hides empty_list to match.
     */
    public void showNewMessageItem(boolean show){
        showNewMessageItem = show;
        if (getView() != null){
            View v = getView().findViewById(R.id.empty_list);
            if (v != null){
	            if(showNewMessageItem) v.setVisibility(View.VISIBLE);
	            else v.setVisibility(View.GONE);
	        }
        }
    }

    public interface ConversationsFragmentListener{
        public void onMessageThreadClicked(String contact);
        public void onMessageThreadDeleted(String contact);
    }
}
