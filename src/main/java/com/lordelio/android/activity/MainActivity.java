/*
 * Runs the app's main screen: an action bar with a messages tab and a contacts tab, whose
 * fragments fill one container on phones or a left pane on tablets, with thread, composer or
 * contact details in a right pane. The conversation list is loaded on a single background thread
 * and handed back to the main thread, where it feeds the list fragment and, on tablets, reopens
 * the selected thread or the composer. Selection and draft fields are shared by the fragment
 * callbacks, tab listener, resume and activity results; they are saved in instance state and
 * restored in onCreate. Sending, blocking and contact edits go through a bound local OistService,
 * which stays null until its connection callback runs. Broadcasts reload the threads, resize the
 * contact font, or flag a theme restart that onResume carries out.
 */
package com.lordelio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.AddContactFragment;
import com.lordelio.android.activity.fragment.BlankFragment;
import com.lordelio.android.activity.fragment.ContactDetailsFragment;
import com.lordelio.android.activity.fragment.ContactsFragment;
import com.lordelio.android.activity.fragment.ConversationsFragment;
import com.lordelio.android.activity.fragment.MessagesFragment;
import com.lordelio.android.activity.fragment.NewMessageFragment;
import com.lordelio.android.activity.fragment.OistDetailsFragment;
import com.lordelio.android.adapter.ContactDetailsAdapter;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.Message;
import com.lordelio.android.model.MessagingResult;
import com.lordelio.android.model.SerializableList;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.ActivityUtil;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Acts as the listener for its conversation, contact, message, new-message and contact-details
 * fragments, so most navigation passes through the callbacks below and the shared fields they
 * update.
 */
public class MainActivity extends SherlockFragmentActivity implements
		ConversationsFragment.ConversationsFragmentListener, ContactsFragment.ContactsFragmentListener,
		MessagesFragment.MessagesFragmentActionListener, NewMessageFragment.NewMessageListener,
		ContactDetailsAdapter.ContactNumberActionListener, ContactDetailsFragment.ContactDetailsFragmentEventListener {
		

	/**
	 * Latest conversation list. It is written on the executor thread in getThreads and read on the
	 * main thread by selection logic; it is null until the first load, a restored state or a
	 * restart extra supplies it.
	 */
	private List<Message> mConversations;
	/**
	 * Result of bindService; doUnbindService unbinds only while this is true.
	 */
	boolean mIsBound;
	
	ConversationsFragment conversationsFragment;
	ContactsFragment contactsFragment;
	/**
	 * Restored from saved state or set to DEFAULT, and written back in onSaveInstanceState.
	 */
	private Constants.ContactsFragmentViewMode contactsFragmentViewMode;

	/**
	 * Formatted contact of the open conversation. An empty string means none is chosen, which in
	 * dual pane makes onMessageThreadClicked fall back to the first conversation.
	 */
	private String selectedMessageThread;
	/**
	 * Id of the contact shown in details; empty means none, and onContactClicked then opens
	 * nothing.
	 */
	private String selectedContactId;
	/**
	 * Tab index reapplied in onResume; it is captured in onPause and in saved state, and can come
	 * from the launching intent.
	 */
	private int selectedTab;

	boolean isPaused = false;
	
	/**
	 * True while the new-message composer should be shown instead of a thread. It decides which
	 * draft goes into saved state and whether resume and tab selection reopen the composer.
	 */
	boolean isComposing;
	/**
	 * Composer draft text; recipients are kept in draftContacts.
	 */
	String draftMessage;
	ArrayList<Contact> draftContacts;
	/**
	 * Reply text typed inside a thread, paired with the thread it belongs to; it is restored only
	 * when that same thread is reopened.
	 */
	String draftMessagesContact;
	String draftMessageMessages;
	
	/**
	 * Held in a field so the item click listener can cancel the dialog after starting the chosen
	 * screen.
	 */
	private AlertDialog alert;
	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected.
	 */
	private OistService mService;	
	
	/**
	 * Read from a resource boolean, so the layout mode follows the resource set chosen for the
	 * device configuration.
	 */
	boolean isDualPane = false;
	/**
	 * A single worker thread runs loads one at a time in submission order, so the last getThreads
	 * call to finish leaves its list in mConversations.
	 */
	private ExecutorService messagesPool = Executors.newSingleThreadExecutor();
	Future<?> getContactsFuture = null;
	
	private SearchView mSearchView;

	/**
	 * Set by the theme broadcast; onResume restarts the activity when it is true.
	 */
	private boolean mRefreshView = false;

	/**
	 * Numbers reported by the contact details fragment, forwarded to the edit screen in
	 * editSelectedContact.
	 */
	private ArrayList<String> selectedContactNumbers;

	ActionBar mActionBar;

	/**
	 * Request code used by openVM when starting the recording screen for a result.
	 */
	public static int RECORDING_REQUEST = 1;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mService = ((OistService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mService = null;
		}
	};
	
	/**
	 * Handles the actions registered in onCreate. "contact add error" is registered but matches no
	 * branch, so it causes no action here.
	 */
	private BroadcastReceiver mBr = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("new message".equals(intent.getAction())) {
				getThreads();
			} else if (action.equals("theme changed")) {
				// Only flags the change; the restart itself is carried out in onResume.
				mRefreshView  = true;
			} else if(action.equals("contact added") || action.equals("contact sync")) {
				// Adding or syncing contacts reloads threads so that conversation entries reflect
				// the current address book.
				getThreads();
			} else if(action.equals("font size changed")) {
				// Font changes are forwarded to the contacts fragment.
				contactsFragment.changeFont();
			}
		}
	};

	/**
	 * Starting the service before binding keeps it running apart from this binding. With
	 * BIND_AUTO_CREATE, mService is filled in asynchronously by mConnection, so it can still be
	 * null right after this returns.
	 */
	private void doBindService() {
		startService(new Intent(this, OistService.class));
		mIsBound = bindService(new Intent(this, OistService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView so that the views
		// are inflated with it.
		setApplicationTheme();

		isDualPane = getResources().getBoolean(R.bool.has_two_panes);	
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling of the first key.
			selectedMessageThread = savedInstanceState
					.getString("selected_conversation_postition");
			selectedContactId = savedInstanceState
					.getString("selected_contact_id");
			contactsFragmentViewMode = (Constants.ContactsFragmentViewMode) savedInstanceState
					.getSerializable("contacts_fragment_view_mode");
			selectedTab = savedInstanceState.getInt("selected_tab",
					Constants.MESSAGES_TAB);
			isComposing = savedInstanceState.getBoolean("is_composing", false);
			
			// The "body" key holds the composer draft while composing and the thread reply draft
			// otherwise; recipients are saved only while composing. A reply draft is credited to
			// the restored selected thread.
			if(isComposing) {
				draftMessage = savedInstanceState.getString("body");
				draftContacts = (ArrayList<Contact>)savedInstanceState.getSerializable("recipient");
			} else {
				draftMessageMessages = savedInstanceState.getString("body");
				draftMessagesContact = selectedMessageThread;
			}

			mConversations = (ArrayList<Message>)savedInstanceState.getSerializable("arraylist_conversation");
		} else {
			// A fresh start has empty selections. The tab index and the wrapped conversation list
			// come from extras, which restartActivity puts on the intent.
			selectedMessageThread = "";
			selectedContactId = "";
			contactsFragmentViewMode = Constants.ContactsFragmentViewMode.DEFAULT;
			isComposing = false;

			selectedTab = getIntent().getIntExtra("selected_tab",
					Constants.MESSAGES_TAB);
			SerializableList serializableConvoList = (SerializableList) getIntent().getSerializableExtra("arraylist_conversation");
			if(serializableConvoList != null) {
				mConversations = ((List<Message>)serializableConvoList.getNonSerializableList());
			}
		}
		// The saved thread is passed to the list fragment only in single pane and the saved
		// contact only in dual pane; in dual pane the thread selection is applied later through
		// onMessageThreadClicked.
		conversationsFragment = new ConversationsFragment(
				isDualPane ? "" : selectedMessageThread);
		contactsFragment = new ContactsFragment(
				isDualPane ? selectedContactId : "");

		// Reloading is skipped when a list was carried over, for example through a theme restart
		// on the messages tab.
		if (mConversations == null || mConversations.isEmpty()) {
			getThreads();
		}
		mActionBar = getSupportActionBar();

		mActionBar.setIcon(R.drawable.ic_logo);

		// Hide the Title
		mActionBar.setDisplayShowTitleEnabled(false);

		// Enable Tabs on Action Bar
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Tabs are added messages first, then contacts, and the code below compares the selected
		// index with Constants.MESSAGES_TAB and CONTACTS_TAB. Both listeners receive the fragments
		// built above so they reuse them.
		ActionBar.Tab messagesTab = mActionBar
				.newTab()
				.setText(getString(R.string.tab_lbl_messages))
				.setTabListener(
						new DummyTabListener<ConversationsFragment>(this,
								getString(R.string.tab_lbl_messages),
								ConversationsFragment.class,
								conversationsFragment));
		mActionBar.addTab(messagesTab);

		ActionBar.Tab contactsTab = mActionBar
				.newTab()
				.setText(getString(R.string.tab_lbl_contacts))
				.setTabListener(
						new DummyTabListener<ContactsFragment>(this,
								getString(R.string.tab_lbl_contacts),
								ContactsFragment.class, contactsFragment));
		mActionBar.addTab(contactsTab);

		doBindService();
		
		// Each action here must match a branch string in mBr to have any effect.
		IntentFilter filter = new IntentFilter();
		filter.addAction("new message");
		filter.addAction("contact added");
		filter.addAction("contact add error");
		filter.addAction("font size changed");
		filter.addAction("theme changed");
		filter.addAction("contact sync");

		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mBr, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding and unregistering here match the bind and register calls made in onCreate.
		doUnbindService();
		unregisterReceiver(mBr);
	}

	/**
	 * Loads conversations off the main thread, then on the main thread pushes them to the list
	 * fragment. In dual pane it opens the composer when the list is empty, or reopens the selected
	 * thread on the messages tab unless the user is composing.
	 */
	public void getThreads() {
		// The Handler binds to the calling thread's Looper. getThreads is called from onCreate and
		// from the receiver, both on the main thread, so handleMessage runs there and can touch
		// fragments.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Reads the field the worker assigned, not msg.obj; both refer to the same list.
				conversationsFragment
						.setData(mConversations);
				if (isDualPane) {
					if (mConversations == null || mConversations.isEmpty()) {
						startNewMessageThread();
					} else {
						if (mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB) {
							if (!isComposing) {
								try {
									onMessageThreadClicked(selectedMessageThread);
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}								
							}
						}
					}
				}
			}
		};		
		messagesPool.submit(new Runnable() {
			public void run() {
				// Runs on the executor thread; the message is only sent after the field is
				// assigned.
				mConversations = Message.getConversations(getApplicationContext());
				android.os.Message message = android.os.Message.obtain();
				message.obj = mConversations;
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Picks a menu by layout and tab. On a tablet's contacts tab it depends on the right pane:
	 * with details shown, an "oist" contact gets its own menu; with an empty id or no matching
	 * contact nothing is inflated and the menu stays empty.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		if(isDualPane) {
			if(mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB) {
				inflater.inflate(R.menu.activity_main_without_search_message_add_tablet, menu);
			} else if (mActionBar.getSelectedNavigationIndex() == Constants.CONTACTS_TAB) {
				if(getSupportFragmentManager().findFragmentById(R.id.rightFragment) != null && getSupportFragmentManager().findFragmentById(R.id.rightFragment).getClass() == ContactDetailsFragment.class) {
					Contact contact = Contact.getContact(getApplicationContext(), selectedContactId);
					if(!selectedContactId.equals("") && contact != null) {
						if(contact.type.equals("oist")) {
							inflater.inflate(R.menu.activity_main_with_search_contact_tablet, menu);
						} else {
							inflater.inflate(R.menu.activity_main_with_search_tablet, menu);
						}						
					}
				} else {
					inflater.inflate(R.menu.activity_main_with_search, menu);
				}						
				
				// The theme item offers the opposite of the current theme. For example, a stored
				// light theme gives the title "go dark", and a missing value counts as dark.
				if(menu.findItem(R.id.menu_theme) != null) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String theme = preferences.getString("key_settings_themes", Constants.THEME_GO_DARK);
					
					if(theme.equals(Constants.THEME_GO_LIGHT)) {
						menu.findItem(R.id.menu_theme).setTitle(R.string.go_dark);
					} else {
						menu.findItem(R.id.menu_theme).setTitle(R.string.go_light);
					}
				}
			}
		} else {
			if(mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB) {
				inflater.inflate(R.menu.activity_main_without_search, menu);
			} else if (mActionBar.getSelectedNavigationIndex() == Constants.CONTACTS_TAB) {
				inflater.inflate(R.menu.activity_main_with_search, menu);
				// On phones the contacts tab gets a SearchView built with the action bar's themed
				// context and wired into the contacts fragment before it becomes the item's action
				// view.
				MenuItem searchItem = menu.findItem(R.id.search); 
				mSearchView = new SearchView(getSupportActionBar().getThemedContext());

				contactsFragment.setUpSearchView(mSearchView);

	            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
	                @Override
	                public boolean onMenuItemActionCollapse(MenuItem item) {
	                	// Collapsing the search clears the query without submitting, so the
	                	// contact list is no longer filtered; returning true lets the collapse
	                	// happen.
	                	mSearchView.setQuery(null, false);
	                	return true;
	                }

	                @Override
	                public boolean onMenuItemActionExpand(MenuItem item) {
	                    // Returning true allows the search view to expand.
	                    return true;
	                }
	            });
	            
	            searchItem.setActionView(mSearchView);
			
				if(menu.findItem(R.id.menu_theme) != null) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String theme = preferences.getString("key_settings_themes", Constants.THEME_GO_DARK);
					
					if(theme.equals(Constants.THEME_GO_LIGHT)) {
						menu.findItem(R.id.menu_theme).setTitle(R.string.go_dark);
					} else {
						menu.findItem(R.id.menu_theme).setTitle(R.string.go_light);
					}
				}
			}
		}		

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu ) {
		// Returns true without changes, so the menu built in onCreateOptionsMenu is shown as it
		// is.
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored, and this method returns true for every item, handled
		// or not.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_block:
			if(mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB) {
				// Acts only on the messages tab, and then on the selected conversation.
				blockContact(selectedMessageThread);
			}
			break;
		case R.id.menu_settings:
			showSettings();
			break;
		case R.id.menu_theme:
			// The item title names the target theme. The preference is written with commit, which
			// is synchronous, so the value is stored before restartActivity and the new instance
			// reads it in setApplicationTheme.
			if(item.getTitle().equals(getString(R.string.go_dark))) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("key_settings_themes", Constants.THEME_GO_DARK).commit();
			} else {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("key_settings_themes", Constants.THEME_GO_LIGHT).commit();
			}
			restartActivity();
			break;
		case R.id.add:
			// On the messages tab the add action opens the composer; on the contacts tab it opens
			// the new-contact screen.
			if(mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB) {
				startNewMessageThread();
			} else {
				Intent i = new Intent(this, AddEditContactActivity.class);
				startActivity(i);
			}			
			break;
		case R.id.account:
			Intent i = new Intent(this, AccountDetailsActivity.class);
			startActivity(i);
			break;
		case R.id.menu_delete_contacts:
			deleteContacts();
			break;
		case R.id.editContact:
			// Edits whichever contact is currently selected, passing the Contact object as an
			// extra.
			Contact contact = Contact.getContact(getApplicationContext(), selectedContactId);
			Intent intent  = new Intent(this, AddEditContactActivity.class);
			intent.putExtra("contact", contact);
			startActivity(intent);
			break;
		case R.id.menu_delete_threads:
			deleteThreads();
			break;
		case R.id.menu_add_to_contacts:
			addToContact();
			break;
		default:
			break;
		}
		return true;
	}
	
	private void restartActivity() {
		//Need to set this, else looping...
		mRefreshView = false;
		
		// Reuses the launching intent so its extras carry over, and adds the current tab so that
		// onCreate of the new instance restores it.
		Intent i = getIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("selected_tab", mActionBar.getSelectedNavigationIndex());
		
		// The list is carried over only from the messages tab; otherwise the new instance reloads
		// it in onCreate through getThreads.
		if(mConversations != null && mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB) {
			//Convo list is not serializable, hence wrapping it with
			//a serializable one
			SerializableList serializableConvoList = new SerializableList(mConversations);
			i.putExtra("arraylist_conversation", serializableConvoList);
		}
		
        // finish followed by startActivity creates a new instance, whose onCreate applies the
        // current theme.
        finish();        
        startActivity(i);
	}

	/**
	 * Toggles the block state of the selected thread's formatted number: an already blocked number
	 * is unblocked, any other number is blocked. It needs mService to be bound.
	 */
	private void blockContact(String contact) {
		if(mActionBar.getSelectedNavigationIndex() != Constants.CONTACTS_TAB) {
			if(Contact.isNumberBlocked(PhoneUtils.formatNumber(selectedMessageThread))) {
				mService.unblockNumber(PhoneUtils.formatNumber(selectedMessageThread));
			} else {
				mService.blockNumber(PhoneUtils.formatNumber(selectedMessageThread));
			}
		}
	}

	public void deleteThreads() {
		// Thread deletion takes place in its own screen, which opens without a transition
		// animation.
		Intent i = new Intent(this, DeleteThreadsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	public void deleteContacts() {
		Intent i = new Intent(this, DeleteContactsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	public void showSettings() {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}
	
	//This method adds a current message thread to an existing contact,
	//or lets the user create a new contact containing the selected messages thread
	//number
	public void addToContact() {
		//if user selects create new contact, open a an edit contact activity,
		//and pass the message thread number to it
		AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
	    // Item index 0 opens the new-contact screen and index 1 the contact picker; both receive
	    // the selected thread number under "key_add_to_contact".
	    String[] items = {"Create New Contact", "Add to Existing Contact"};
		adb.setItems(items, new android.content.DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface d, int which){
		        Intent i;
	            if (which == 0) {
	            	i = new Intent(MainActivity.this, AddEditContactActivity.class);
	            } else {
	            	i = new Intent(MainActivity.this, ContactPickerActivity2.class);
	            }
		
				i.putExtra("key_add_to_contact", selectedMessageThread);
				startActivity(i);
				alert.cancel();
	        }});
	
		adb.setNegativeButton("Cancel", null);
		adb.setTitle("Which one?");
		alert = adb.create();
		alert.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A notification intent opens the thread named by its "contact" extra. Setting selectedTab
		// makes the onResume that follows select the messages tab.
		if (intent.getExtras().getBoolean("notification")) {
			onMessageThreadClicked(intent.getExtras()
					.getString("contact"));
			if (mActionBar.getSelectedNavigationIndex() != Constants.MESSAGES_TAB) {
				selectedTab = Constants.MESSAGES_TAB;
			}
		}
	}

	/**
	 * Marks the composer as active even when the messages tab is not selected, so the composer
	 * opens the next time that tab is selected or resumed. Dual pane shows the composer in the
	 * right pane; single pane starts NewMessageActivity for a result.
	 */
	private void startNewMessageThread() {
		isComposing = true;
		if(mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB) {
			if (isDualPane) {
				conversationsFragment.showNewMessageItem(true);
				conversationsFragment.setSelectedId("");
				// An existing composer, found by its "newmsg" tag, gets the current draft pushed
				// into it instead of being replaced, so its view is kept.
				Fragment f = getSupportFragmentManager().findFragmentByTag("newmsg");
				if(f == null) {
					try {
						android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						NewMessageFragment fragment = new NewMessageFragment();
						Bundle args = new Bundle();
						args.putString("body", draftMessage);
						args.putSerializable("recipient", draftContacts);
						// The conversation count is 0 when the list has not loaded yet.
						args.putInt("key_messages_count",mConversations != null?mConversations.size():0);
						fragment.setArguments(args);
	
						ft.replace(R.id.rightFragment, fragment, "newmsg");
											
						ft.commit();					
					} catch(IllegalStateException e) {
						e.printStackTrace();
					}					
				} else {
					Bundle args = new Bundle();
					args.putString("body", draftMessage);
					args.putSerializable("recipient", draftContacts);
					args.putInt("key_messages_count",mConversations != null?mConversations.size():0);
					
					((NewMessageFragment)f).setDraft(draftContacts, draftMessage);
				}
			} else {
				Intent i = new Intent(this, NewMessageActivity.class);
				i.putExtra("body", draftMessage);
				i.putExtra("recipient", draftContacts);
				// The draft comes back through onActivityResult under START_NEW_MESSAGE_THREAD.
				startActivityForResult(i, OistDetailsFragment.START_NEW_MESSAGE_THREAD);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		isPaused = false;

		// A pending theme restart is started before the tab is reapplied.
		if(mRefreshView == true) {
			restartActivity();
		}
		
		// Reapplies the saved tab, which can trigger the tab listener, then reopens the composer
		// or the selected thread.
		mActionBar.setSelectedNavigationItem(selectedTab);

		if (mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB) {
			if (isComposing) {
				startNewMessageThread();
			} else {
				onMessageThreadClicked(selectedMessageThread);
			}
		}

		// Address book changes are tracked only when the service is bound. On the first resume
		// after onCreate the binding is still pending, so mService is likely null and the check is
		// skipped.
		boolean hasChanges = PreferencesUtil.getInstance(this).getBoolean("contacts changed", false);
		if(hasChanges && mService != null) {
			mService.trackAddressbookChanges();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OistDetailsFragment.OPEN_MESSAGE_THREAD
				|| requestCode == OistDetailsFragment.START_NEW_MESSAGE_THREAD) {
			// In single pane a cancelled thread or composer clears the selection;
			// onMessageThreadClicked("") then starts nothing because the thread is empty. In dual
			// pane it only leaves the composing state.
			if (resultCode == Activity.RESULT_CANCELED) {
				if (!isDualPane) {
					selectedMessageThread = "";
					conversationsFragment.setSelectedId(selectedMessageThread);
					onMessageThreadClicked(selectedMessageThread);
				} else {
					isComposing = false;
				}
			}

			if (resultCode == Activity.RESULT_OK) {
				// A RESULT_OK return is expected to carry data. For an opened thread, the returned
				// body is also kept as that contact's reply draft.
				draftMessage = data.getStringExtra("body");
				draftContacts = (ArrayList<Contact>) data
						.getSerializableExtra("recipient");
				if (requestCode == OistDetailsFragment.OPEN_MESSAGE_THREAD) {
					draftMessageMessages =data.getStringExtra("body");
					draftMessagesContact = data.getStringExtra("contact");
				}
			}
		} else if (requestCode == OistDetailsFragment.OPEN_CONTACT_DETAILS) {
			if (resultCode == Activity.RESULT_CANCELED) {
				// In single pane the id is cleared, so onContactClicked("") opens nothing; in dual
				// pane the same contact is reselected in the right pane.
				if (!isDualPane)
					selectedContactId = "";
				contactsFragment.setSelectedId(selectedContactId);
				onContactClicked(selectedContactId);
			}
		} else if(requestCode == Constants.REQUEST_CONTACT_PICKER) {
			if(resultCode == Activity.RESULT_OK && data != null) {
				Contact contact = (Contact)data.getSerializableExtra("contact");
				if(contact != null) {
					if(draftContacts == null) {
						draftContacts = new ArrayList<Contact>();
					}
					// A picked contact is appended only while the recipient count is below
					// Constants.MAX_NO_OF_CONTACTS_COMPOSE_MSG; beyond that the pick is dropped.
					if(draftContacts.size() < Constants.MAX_NO_OF_CONTACTS_COMPOSE_MSG) {
						draftContacts.add(contact);
					}
				}
			}
		}
	}

	@Override
	public void onContactClicked(String selectedId, String rawPhoneNumber) {
			
		// Stores the raw number tapped in the contacts fragment before the shared selection logic
		// runs.
		contactsFragment.setSelectedRawPhoneNumber(rawPhoneNumber);
		onContactClicked(selectedId);
	}
	
	/**
	 * In dual pane with a non-empty id, the right pane shows details tagged "contact_details-"
	 * plus the id, unless a fragment with that tag already exists. In single pane a non-empty id
	 * opens ContactDetailsActivity; selectedId must not be null on that path.
	 */
	public void onContactClicked(String selectedId) {
		selectedContactId = selectedId;

		if (isDualPane && (selectedContactId != null && selectedContactId.length() > 0)) {
			android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ContactDetailsFragment fragment = (ContactDetailsFragment)getSupportFragmentManager().findFragmentByTag("contact_details-" + selectedContactId);

			if(fragment == null) {
				ContactDetailsFragment detailsFragment = new ContactDetailsFragment();
				detailsFragment.setListener(this);
				detailsFragment.setData(selectedContactId);				
				ft.replace(R.id.rightFragment, detailsFragment, "contact_details-" + selectedContactId);
				// Allowing state loss lets this run from callbacks that arrive after the state has
				// been saved.
				ft.commitAllowingStateLoss();
			}

			contactsFragment.setSelectedId(selectedContactId);			
		} else {
			if(!selectedId.equals("")) {
				Intent i = new Intent(this, ContactDetailsActivity.class);

				i.putExtra("selected_contact_id", selectedContactId);
	
				startActivityForResult(i, OistDetailsFragment.OPEN_CONTACT_DETAILS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys mirror those read back in onCreate.
		outState.putString("selected_conversation_postition",
				selectedMessageThread);
		outState.putString("selected_contact_id", selectedContactId);
		outState.putSerializable("contacts_fragment_view_mode",
				this.contactsFragmentViewMode);
		outState.putInt("selected_tab", mActionBar.getSelectedNavigationIndex());
		outState.putBoolean("is_composing", isComposing);

		outState.putSerializable("arraylist_conversation", (Serializable)mConversations);
		
		// Saves the composer draft and recipients while composing, otherwise the thread reply
		// draft under the same "body" key.
		if(isComposing) {
			outState.putString("body", draftMessage);
			outState.putSerializable("recipient", draftContacts);
		} else {
			outState.putString("body", draftMessageMessages);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void sendMessage(String recipient, String body) {
		// Needs a bound service. A RequestSMS status opens the SMS request dialog with the
		// returned messages.
		MessagingResult result = mService.sendMessage(recipient, body);
		if(result.getStatus() == MessagingResult.Status.RequestSMS) {
			ActivityUtil.launchRequestSMSDialog(this, mService, result.getMessages(), null, recipient);
		}
		// After sending, the recipient's thread becomes the selection, the composer is left, and
		// the recipients are cleared.
		selectedMessageThread = recipient;
		isComposing = false;
		if (draftContacts != null && draftContacts.size() > 0) {
			draftContacts.clear();
		}
	}

	@Override
	public void forwardMessage(String body) {
		// The forwarded text becomes the composer draft with no recipients before the composer
		// opens.
		draftMessage = body;
		if(draftContacts != null) {
			draftContacts.clear();
		}
		startNewMessageThread();
	}
	
	@Override
	public void resendMessage(Message message) {
		// Same RequestSMS handling as sendMessage, using the message's own contact.
		MessagingResult result = mService.resendMessage(message);
		if(result.getStatus() == MessagingResult.Status.RequestSMS) {
			ActivityUtil.launchRequestSMSDialog(this, mService, result.getMessages(), null, message.contact);
		}
	}

	@Override
	public void resendVM(Message message) {
		mService.resendVM(message);
	}

	@Override
	public void saveDraft(ArrayList<Contact> recipients, String body) {
		// Keeps references to the given recipient list and text as the composer draft.
		draftMessage = body;
		draftContacts = recipients;
	}

	@Override
	public void onMessageThreadClicked(String selectedMessageThread) {
		// Opening a thread leaves the composer and discards its draft text and recipients.
		this.selectedMessageThread = selectedMessageThread;
		isComposing = false;

		draftMessage = "";
		if(draftContacts != null) {
			draftContacts.clear();
		}
		if (isDualPane) {
			android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(mConversations != null && !mConversations.isEmpty()) {
				// An empty or unknown thread falls back to the first conversation. For example, ""
				// with a loaded list selects mConversations.get(0).formatted_contact.
				if (("").equals(selectedMessageThread) || (getIndexOfThread(selectedMessageThread) < 0)) {
					this.selectedMessageThread = mConversations.get(0).formatted_contact;
				}
				conversationsFragment.showNewMessageItem(false);
				conversationsFragment.setSelectedId(this.selectedMessageThread);
				// A thread fragment is tagged "msg-" plus the contact, and it is rebuilt only when
				// none exists or the existing one is not visible.
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("msg-" + this.selectedMessageThread);
	
				if(fragment == null || !fragment.isVisible()) {
					Fragment messagesFragment = new MessagesFragment();
					Bundle args = new Bundle();
					// The reply draft is restored only when its contact equals the thread passed
					// in; otherwise the thread opens with empty text.
					if(draftMessagesContact != null && draftMessagesContact.equals(selectedMessageThread)) {
						args.putString("body", draftMessageMessages);
					} else {
						args.putString("body", "");
					}
					messagesFragment.setArguments(args);
					ft.replace(R.id.rightFragment, messagesFragment, "msg-" + this.selectedMessageThread);
	
					ft.commitAllowingStateLoss();
					((MessagesFragment)messagesFragment).setData(this.selectedMessageThread);
				}
			}
		} else {
			// Single pane opens MessagesActivity only for a non-empty thread once conversations
			// are loaded.
			if (!("").equals(selectedMessageThread) && mConversations != null && !mConversations.isEmpty()) {
				Intent i = new Intent(this, MessagesActivity.class);
				i.putExtra("contact", selectedMessageThread);
				if(draftMessagesContact != null && draftMessagesContact.equals(selectedMessageThread)){
					i.putExtra("body",  draftMessageMessages);
				} else {
					i.putExtra("body",  "");
				}
				
				startActivityForResult(i, OistDetailsFragment.OPEN_MESSAGE_THREAD);
			}
		}
	}

	/**
	 * Linear search on formatted_contact; returns -1 when the thread is absent or the list is
	 * null.
	 */
	private int getIndexOfThread(String selectedMessageThread) {
		if(mConversations != null) {
			for (int i = 0; i < mConversations.size(); i++) {
				if (mConversations.get(i).formatted_contact
						.equals(selectedMessageThread)) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	@Override
	public void messageActionSelected(String number) {
		// With an existing conversation for the formatted number, the messages tab is selected and
		// that thread opened. Otherwise the number's contact becomes the only recipient and
		// isComposing is set, so the composer opens from the tab listener in dual pane or on the
		// next resume.
		if (Message.getConversationWith(getApplicationContext(), PhoneUtils.formatNumber(number)).size() > 0) {
			selectedMessageThread = number;
			mActionBar.setSelectedNavigationItem(Constants.MESSAGES_TAB);
			onMessageThreadClicked(PhoneUtils.formatNumber(number));
		} else {
			isComposing = true;
			draftContacts = new ArrayList<Contact>();
			draftContacts.add(Contact.getContactByNumber(getApplicationContext(), PhoneUtils.formatNumber(number)));
			mActionBar.setSelectedNavigationItem(Constants.MESSAGES_TAB);
		}
	}

	@Override
	public void unblockActionSelected(String number) {
		mService.unblockNumber(PhoneUtils.formatNumber(number));			
	}

	@Override
	public void vmActionSelected(String number) {
		// Opens the recording screen for the number, naming this activity as the caller; CLEAR_TOP
		// removes activities above an existing instance of it.
		Intent i = new Intent(this, RecordingActivity.class);
		i.putExtra("contact", number);
		i.putExtra("calling_activity", MainActivity.class.getName());
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(i);	
	}

	@Override
	public void blockActionSelected(String number) {
		mService.blockNumber(PhoneUtils.formatNumber(number));
	}

	/**
	 * One listener per tab. It places the tab's fragment in the left pane or the single container,
	 * then refreshes that tab's selection using the activity's shared fields.
	 */
	public class DummyTabListener<T extends Fragment> implements ActionBar.TabListener {
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		/**
		 * This form leaves mFragment null, so onTabSelected creates the fragment on first
		 * selection.
		 */
		public DummyTabListener(Activity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
		}

		public DummyTabListener(Activity activity, String tag, Class<T> clz,
				Fragment fragment) {
			mActivity = activity;
			mTag = tag;
			mFragment = fragment;
			mClass = clz;
		}

		/*
		 * This is called when a tab is reselected. We do nothing here.
		 */
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		}

		/*
		 * Shows the tab's fragment, creating it first if needed, and
		 * refreshes the selection shown for that tab.
		 */
		public void onTabSelected(ActionBar.Tab tab,
				FragmentTransaction fragmentTransaction) {
			// Check if the fragment is already initialized, If not create a new
			// one
			if (mFragment == null) {
				// Instantiating by class name relies on the fragment's no-argument constructor.
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
			}

			boolean isDualPane = mActivity.getResources().getBoolean(R.bool.has_two_panes);
			if (isDualPane) {
				fragmentTransaction.replace(R.id.leftFragment, mFragment);
			} else {
				fragmentTransaction.replace(R.id.main_container, mFragment);
			}
			
			// Checking both the index and mClass means each listener refreshes only the tab it
			// belongs to.
			if ((mActionBar.getSelectedNavigationIndex() == Constants.MESSAGES_TAB)
					&& (mClass == ConversationsFragment.class)) {
				conversationsFragment
						.setData(mConversations);

				// In dual pane the right pane is refilled with the composer or the selected
				// thread.
				if (isDualPane) {
						if (isComposing) {
							startNewMessageThread();
						} else {
							onMessageThreadClicked(selectedMessageThread);
						}
				}

			} else if ((mActionBar.getSelectedNavigationIndex() == Constants.CONTACTS_TAB)
					&& (mClass == ContactsFragment.class)) {			
				// Reopens the selected contact; in single pane this starts the details screen
				// again when the id is not empty.
				onContactClicked(selectedContactId);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab,
				FragmentTransaction fragmentTransaction) {
		}
	}

	@Override
	public void onMessageThreadDeleted(String contact) {
		
	}

	@Override
	public void onMessagesEmptied() {
		// Moves the selection to the first conversation without opening it, so a later selection
		// refresh shows that thread.
		if(mConversations != null && !mConversations.isEmpty()) {
			selectedMessageThread = mConversations.get(0).formatted_contact;
		}		
	}	
	
	@Override
	public void blockContact(ArrayList<String> contactNumbers) {
		// Toggles block state for all the given numbers together, based on whether the contact is
		// reported as blocked.
		if (Contact.isContactBlocked(contactNumbers)) {
			mService.unblockContact(contactNumbers);			
		} else {
			mService.blockContact(contactNumbers);
		}
	}

	private void setApplicationTheme() {
		// Reads the same preference key the theme menu item writes, defaulting to the dark theme.
		String theme = PreferencesUtil.getInstance(this).getString("key_settings_themes", Constants.THEME_GO_DARK);
		
		if(theme.equals(Constants.THEME_GO_LIGHT)) {
			this.setTheme(R.style.Theme_oistlight);
		} else {
			this.setTheme(R.style.Theme_oist);
		}		
	}

	private boolean isContactsFilteredViewDisplayed() {
		 // True only when the filtered contacts list exists and is visible.
		 ListView filteredView = (ListView)findViewById(R.id.filteredContactsList);
		 if(filteredView != null && filteredView.getVisibility() == View.VISIBLE) {
			 //The filtered list is visible. The blank list is hidden
			 return true;
		 } else {
			 return false;
		 }
				
	}

	/**
	 * Returns false only when the contacts fragment has no list view; in every other case result
	 * stays or becomes true.
	 */
	private boolean isAllContactsVisible() {
		boolean result = true;
		ListView list = contactsFragment.getListView();
		if(list == null) {
			result = false;
		} else {
			if(list.getVisibility() == View.VISIBLE) {
				result = true;
			} else {
				if(list.getEmptyView().getVisibility() == View.VISIBLE) {
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	public void showEmptyContactsView() {
		// In dual pane it clears the selected contact and fills the right pane, unless paused:
		// with a blank fragment while the filtered list shows, or with the add-contact fragment
		// otherwise.
		if (isDualPane) {
			Bundle args = new Bundle();
			android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			selectedContactId = "";
			if(!isPaused) {
				Fragment fragment;
				if(isContactsFilteredViewDisplayed()) {
					fragment = new BlankFragment();
				} else {
					fragment = new AddContactFragment();
				}
				fragment.setArguments(args);
				ft.replace(R.id.rightFragment, fragment);		        
				ft.commitAllowingStateLoss();
			}			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Keeps the current tab so that onResume can reselect it.
		selectedTab =  mActionBar.getSelectedNavigationIndex();
		isPaused = false;
	}

	@Override
	public void saveMessageDraft(String body, String contact) {
		// Stores a thread's reply text and its contact; onMessageThreadClicked restores it when
		// that thread is opened.
		draftMessageMessages = body;
		draftMessagesContact = contact;		
	}

	@Override
	public void openVM(String contact) {
		Intent i = new Intent(this, RecordingActivity.class);
		i.putExtra("calling_activity", MessagesFragment.class.getName());		
		i.putExtra("contact", contact);
		// Starts the recording screen for a result with RECORDING_REQUEST, naming MessagesFragment
		// as the caller.
		startActivityForResult(i, RECORDING_REQUEST);
	}

	@Override
	public void onContactFetched(Contact contact) {
		//Do nothing		
	}

	@Override
	public void onContactNumbersFetched(ArrayList<String> selectedContactNumbers) {
		// Kept so that editSelectedContact can pass these numbers to the edit screen.
		this.selectedContactNumbers = selectedContactNumbers;
	}

	@Override
	public void editSelectedContact(Contact contact) {
		Intent i = new Intent(this, AddEditContactActivity.class);
		i.putExtra("contact", contact);		
		i.putExtra("contact_numbers", selectedContactNumbers);		

		startActivity(i);
	}

	@Override
	public void deleteSelectedContact(Contact contact) {
		mService.deleteOistContact(contact.contact_id);				
	}

	@Override
	public void updateContactNumbers(String contact_id, String first_name, String last_name,	
			List<String> contactNumbers) {
		// Edits the contact while any numbers remain. An empty list deletes it instead: for
		// example, removing a contact's last number removes the contact.
		if(contactNumbers.size() > 0) {
			mService.editOistContact(contact_id, first_name, last_name, contactNumbers);
		} else {
			mService.deleteOistContact(contact_id);
		}
	}

	@Override
	public void refreshDisplayName(String displayNameStartsWith) {
	}

	@Override
	public void refreshDisplayName(Contact contact) {
	}

	@Override
	public void markConversationAsRead(String contact) {
		// Skipped while the service is not bound, so an early call is dropped.
		if(mService != null) {
			mService.markConversationAsRead(contact);
		}
	}

	@Override
	public void onContactsLoaded() {
		// In dual pane, once contacts load, the first contact is shown when none is selected;
		// otherwise the saved contact is reshown.
		if(isDualPane) {
			if (selectedContactId == null || selectedContactId.length() == 0) {
				onContactClicked(contactsFragment.getFirstContactId());				
			} else  {
				onContactClicked(selectedContactId);
			}
		}
	}	
}
