/*
 * Shows one contact's name and phone numbers in a list, with per-number context actions and a
 * block item in the options menu. The host activity passes the contact id through setData before
 * attach. onAttach then loads the Contact on an AsyncTask, onCreateView binds the views, and
 * onActivityCreated wires the context menu, starts the first number load and registers the
 * broadcast receiver. Numbers load on a single-thread executor and reach the UI thread through a
 * Handler, which sets the adapter and reports the numbers to the activity. User actions go out
 * through the activity's ContactDetailsFragmentEventListener and the adapter action listener given
 * to setListener.
 */
package com.lordelio.android.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.adapter.ContactDetailsAdapter;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.ContactNumber;
import com.lordelio.android.util.PhoneUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The opaque data exchanged through setData and getData is the contact id as a String.
 */
public class ContactDetailsFragment extends OistDetailsFragment {

	private static final String TAG = "ContactDetailsFragment";
	
	/**
	 * Loaded by onAttach's background task and replaced by contact broadcasts; it stays null until
	 * the lookup succeeds, so most handlers check it before use.
	 */
	private Contact mContact;
	/**
	 * The adapter is built over this list on the first load; later loads clear and refill the same
	 * list object, so the adapter keeps showing it.
	 */
	private ArrayList<ContactNumber> mNumbers;
	/**
	 * Must be set through setData before onAttach for the contact to load; every number load
	 * queries by it as well.
	 */
	private String contactId;
	
	/**
	 * The host activity, cast in onAttach.
	 */
	private ContactDetailsFragmentEventListener mEventListener;
	/**
	 * Set through setListener; it receives per-number actions, edit requests and name refreshes.
	 */
	private ContactDetailsAdapter.ContactNumberActionListener mListener;
	
	private TextView mContactName;
	private ImageButton mEditButton;
	
	// a reference to the lists
    private ListView lv;
    /**
     * Created once, on the executor thread, during the first load; null means no numbers have been
     * loaded yet.
     */
    private ContactDetailsAdapter mAdapter = null;
    
    // for loading contact numbers from the database off the UI thread
    private ExecutorService pool = Executors.newFixedThreadPool(1);

    /**
     * Registered in onActivityCreated and unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

	@Override
    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();

	    	// Contact changes refresh the contact and its display name, then the numbers, so later
	    	// edits and number removals start from the saved name. A blocklist change
	    	// only reloads the numbers, so their block flags are re-read.
	    	if (action.equals("contact added") 
	    			|| action.equals("contact add error") 
	    		|| action.equals("contact sync")) {
	    		
		    	try {
		    		// In two-pane layouts the name view belongs to this fragment and is updated
		    		// here; otherwise the action listener refreshes the name, and it is passed the
		    		// reloaded contact, which is null if the lookup found none.
		    		if (getActivity().getResources().getBoolean(R.bool.has_two_panes)) {
		    			if (mContactName != null && mContact != null) {
		    				Contact c = Contact.getContact(getActivity().getApplicationContext(), mContact.contact_id);
				    		if (c != null) {
				    			mContact = c;
				    			mContactName.setText(c.generateDisplayName());
				    		}
		    			}
		    		} else {
		    			if (mContact != null && mListener != null) {
		    				Contact c = Contact.getContact(getActivity().getApplicationContext(), mContact.contact_id);
		    				if (c != null) {
		    					mContact = c;
		    				}
		    				mListener.refreshDisplayName(c);
		    			}
		    		}
	    		} catch (Exception e) {e.printStackTrace();}
	    		
	    		// Runs even if the name refresh threw, because the exception is caught above.
	    		getNumbers();
	    	}
	    	if (action.equals("blocklist updated")) {
	    		getNumbers();
	    	}
    }
    
    };

    
    /**
     * Refreshes lists on display
     */
    private void getNumbers() {
	    
    	// Created without a Looper, so it binds to the calling thread; getNumbers is called from
    	// onActivityCreated and onReceive, both on the main thread, so handleMessage and posted
    	// runnables run there.
    	Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// msg.obj carries mAdapter, which the worker sets before sending.
				if (msg.obj != null) {
					ContactDetailsAdapter adapter = (ContactDetailsAdapter) msg.obj;
					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				// Numbers are reported through ContactNumber.toString, while getContactNumberList
				// uses getNumber.
				if (mEventListener != null) {
					ArrayList<String> numberList = new ArrayList<String>();
					for(ContactNumber cn : mNumbers) {
						numberList.add(cn.toString());
					}
					mEventListener.onContactNumbersFetched(numberList);
				}
			}
    	};
    	
    	
		// A broadcast can still arrive after onDestroy has shut the pool down.
		if (pool.isShutdown()) {
			return;
		}
		// The lookup and blocklist checks run on the single pool thread, so loads run one at a
		// time in submission order.
		pool.submit(new Runnable() {

			@Override
			public void run() {

				Message message = Message.obtain();
				ArrayList<ContactNumber> contactNumbers = generateContactNumberList();
				
				// On later loads the list swap is posted to the handler so mNumbers changes on the
				// main thread, where the adapter reads it. The post is queued before sendMessage
				// on the same queue, so the swap runs before handleMessage notifies the adapter.
				if (mAdapter == null) {
					mNumbers = contactNumbers;
					mAdapter = new ContactDetailsAdapter(getActivity(), R.layout.contact_details_list_item,
							mNumbers,
							mListener);
				} else {
					handler.post(new Runnable() {
						public void run() {
							mNumbers.clear();
							mNumbers.addAll(contactNumbers);
						}
					});
				}

				
				message.obj = mAdapter;
				handler.sendMessage(message);
			}
		});
    }

    
    /**
     * Retrieves the List of numbers on display
     * @return the numbers, or null if they have not been loaded yet
     */
    public ArrayList<String> getContactNumberList() {
    	// Returns raw number strings in display order; deleted rows are already gone because the
    	// delete action edits mNumbers directly.
    	if (mNumbers != null) {
    		ArrayList<String> list = new ArrayList<String>();
    		for (ContactNumber cn : mNumbers) {
    			list.add(cn.getNumber());
    		}
    		return list;
    	}
    	return null;
    }
    
    /**
     * Each stored number is formatted with PhoneUtils only for the blocklist check; the
     * ContactNumber keeps the unformatted string.
     */
    private ArrayList<ContactNumber> generateContactNumberList() {
    	ArrayList<String> numberList = Contact.getContactNumbers(getActivity().getApplicationContext(), contactId);

    	ArrayList<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
    	for (String s : numberList) {
			String fmt = PhoneUtils.formatNumber(s);
			boolean blocked = Contact.isNumberBlocked(fmt);
			contactNumbers.add(new ContactNumber(s, blocked));
		}
    	return contactNumbers;
    }


    @Override 
    public void onActivityCreated(Bundle savedInstanceBundle) {
    	super.onActivityCreated(savedInstanceBundle);
    	
    	// Registers the list for context menus, then installs the listener that picks the menu
    	// resource and block title.
    	registerForContextMenu(lv);
    	
    	lv.setOnCreateContextMenuListener(createContextMenuListener);
        
        // If onAttach's task has already finished, the name is filled here; otherwise its
        // onPostExecute does it. Both paths show the edit button only for type "oist".
        if (mContactName != null && mContact != null) {
        	mContactName.setText(mContact.generateDisplayName());
        	if (mContact.type.equals("oist")) {
				mEditButton.setVisibility(View.VISIBLE);
				mEditButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							mListener.editSelectedContact(mContact);
						}
					}
				);
			}
        }
        
		// First load; broadcasts trigger the later ones.
		getNumbers();

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("contact added");
		intentFilter.addAction("blocklist updated");
		intentFilter.addAction("contact sync");
        intentFilter.addAction("contact add error");
        
		// Registered on the activity, so onDestroy must unregister it there.
		getActivity().registerReceiver(receiver, intentFilter);
    }
	
    
    // Handles selections from the number list's context menu
    @Override 
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	// The pressed row's ContactNumber is read from its tag under R.id.number_key.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	ContactNumber contactNumber = (ContactNumber) info.targetView.getTag(R.id.number_key);
        switch (item.getItemId()) {
            case R.id.menu_send_txt: {
                mListener.messageActionSelected(contactNumber.getNumber());
                break;
            }
            case R.id.menu_send_voice: {
                mListener.vmActionSelected(contactNumber.getNumber());
                break;
            }
            // Removes the number from the shown list using ContactNumber's equals, then sends the
            // remaining numbers with the contact's id and names to be saved. For a contact with
            // three numbers, deleting one sends the other two.
            case R.id.menu_delete: {
            	
            	ArrayList<String> numbers = new ArrayList<String>();
            	if (mNumbers != null) {
            		mNumbers.remove(contactNumber);
            		mAdapter.notifyDataSetChanged();
            		for (ContactNumber cn : mNumbers) {
            			numbers.add(cn.getNumber());
            		}
            	}

                mListener.updateContactNumbers(mContact.contact_id, 
                		 mContact.first_name, 
                		 mContact.last_name, 
                		 numbers);
                break;
            }
            // Toggles on the number's current flag; the shown flags change only after a "blocklist
            // updated" broadcast reloads the numbers.
            case R.id.menu_block: {
            	if(contactNumber != null) {
	            	if (contactNumber.isBlocked()) {
	            		mListener.unblockActionSelected(contactNumber.getNumber());
	            	} else {
	            		mListener.blockActionSelected(contactNumber.getNumber());
	            	}
            	}
            	break;
            }
        }
        // Every item is reported as handled.
        return true;
    }
    
    /**
     * Blocks the whole contact by handing all currently listed numbers to the activity.
     */
    MenuItem.OnMenuItemClickListener blockMenuItemListener = new MenuItem.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_block: {
				mEventListener.blockContact(getContactNumberList());
				
				return true;
			}
			}
			return true;
		}
	};
    
    /**
     * Creates the context menu
     */
    private final View.OnCreateContextMenuListener createContextMenuListener 
			= new View.OnCreateContextMenuListener() {
    	
    		@Override 
    		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo 
	    			= (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	MenuInflater inflater = getActivity().getMenuInflater();
	    	
	    	// A "native" contact gets its own menu resource; any other type gets the oist menu.
	    	if (mContact.type.compareTo("native") == 0) {
	    		inflater.inflate(R.menu.fragment_contact_details_native, menu);
	    	} else {
	    		inflater.inflate(R.menu.fragment_contact_details_oist, menu);
	    	}
	    	// the number behind the row the menu was opened on
	    	ContactNumber contactNumber = (ContactNumber) adapterContextMenuInfo.targetView.getTag(R.id.number_key);
	        // findItem returns null when the inflated menu lacks this item, so the title is only
	        // set when both it and the row's number exist.
	        android.view.MenuItem blockItem = menu.findItem(R.id.menu_block);
	        if (contactNumber != null && blockItem != null) {
		        if (contactNumber.isBlocked()) {
		        	blockItem.setTitle(getString(R.string.unblock_number));
		        } else {
		        	blockItem.setTitle(getString(R.string.block_number));
		        }
	        }
    	}
	};
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	      super.onPrepareOptionsMenu(menu);
	      
	      // Grab the list of numbers of this contact so we can check if this particular
	      // contact is blocked
	      ArrayList <String> numbers = getContactNumberList();
	      
	      
	      // get view of menu items
	      MenuItem deleteItem = menu.findItem(R.id.menu_delete);
	      MenuItem editItem = menu.findItem(R.id.menu_edit);
	      MenuItem editTextItem = menu.findItem(R.id.menu_edit_text);
	      MenuItem blockItem = menu.findItem(R.id.menu_block);
	    
	      // only oist contacts can be deleted or edited; any contact can be blocked
	      boolean isOistContact = mContact != null && mContact.type.compareTo("oist") == 0;
	
	      // set invisible unless this is an oist contact
	      if (deleteItem != null) {
	    	  deleteItem.setVisible(isOistContact);
	      }
	      if (editItem != null) {
	    	  editItem.setVisible(isOistContact);
	      }
	      if (editTextItem != null) {
		      editTextItem.setVisible(isOistContact);
	      }
	      
	      // block item title reflects whether this contact is blocked
	      if (blockItem != null) {
		      blockItem.setVisible(true);
		      blockItem.setOnMenuItemClickListener(blockMenuItemListener);
		      // With no numbers loaded, the block title keeps the text from the menu resource.
		      if (numbers != null && !numbers.isEmpty()) {
		    	  if (numbers != null && !numbers.isEmpty()) {
			    	  if (Contact.isContactBlocked(numbers)) {
			        	blockItem.setTitle(getString(R.string.unblock_contact));
			          } else {
			        	blockItem.setTitle(getString(R.string.block_contact));
			          }
		          }
		      }
	      }
	  }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The views found here are kept in fields for onActivityCreated, the receiver and the
        // contact loader.
        View view = inflater.inflate(R.layout.fragment_contact_details, container, false);

        lv = (ListView) view.findViewById(android.R.id.list);
        mContactName = (TextView) view.findViewById(R.id.contact_name);
        mEditButton = (ImageButton) view.findViewById(R.id.editBtn);
        return view;
    }

	@Override
	public void setData(Object data) {
		// The caller must pass a String, or the cast throws ClassCastException.
		contactId = (String) data;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than at the first callback.
        if (!(activity instanceof ContactDetailsFragmentEventListener)) {
            throw new ClassCastException("your activity can't use this fragment without inheriting from ContactDetailsFragmentEventListener");
        }

        mEventListener = (ContactDetailsFragmentEventListener) activity;

        // Without a contact id no contact is loaded, and the options menu is never enabled.
        if (contactId != null) {
            AsyncTask<Void, Void, Contact> dbTask = new AsyncTask<Void, Void, Contact>() {

                @Override
                protected Contact doInBackground(Void... params) {
                	// getActivity is null if the fragment detaches before the task runs; mContact
                	// then keeps its earlier value.
                	if (getActivity() != null) {
                		mContact = Contact.getContact(getActivity().getApplicationContext(), contactId);
                	}
                	return mContact;
                }

                @Override
                public void onPostExecute(Contact result) {
                    // The options menu is enabled only once a contact is known.
                    if (mContact != null) {
                        setHasOptionsMenu(true);
                        if (mEventListener != null) {
                            mEventListener.onContactFetched(result);
                        }
                        // The view fields are null if onCreateView has not run yet; in that case
                        // onActivityCreated fills the name instead.
                        if (mContactName != null) {
        		        	mContactName.setText(result.generateDisplayName());
        		        }
        		        if (mEditButton != null) {
        		        	if (mContact.type.equals("oist")) {
								mEditButton.setVisibility(View.VISIBLE);
								mEditButton.setOnClickListener(
									new View.OnClickListener() {
										public void onClick(View v) {
											mListener.editSelectedContact(mContact);
										}
									}
								);
							}
        		        }
                    }
                }
            };

            dbTask.execute();
        }
    }
    
    public void setListener(ContactDetailsAdapter.ContactNumberActionListener listener) {
    	mListener = listener;
    }
    
    @Override
    public Object getData() {
    	return contactId;
    }
    
    /**
     * The host activity must implement this, as onAttach enforces.
     */
    public static interface ContactDetailsFragmentEventListener {
        public void onContactFetched(Contact c);
        public void onContactNumbersFetched(ArrayList<String> numbers);
        public void blockContact(ArrayList<String> numbers);
    }
    
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    	
    	// unregisterReceiver throws if the receiver was never registered, for example when
    	// onActivityCreated did not run.
    	try {
    		getActivity().unregisterReceiver(receiver);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Already queued loads still run, but getNumbers stops submitting once the pool is shut
    	// down.
    	pool.shutdown();
    }
    
}
