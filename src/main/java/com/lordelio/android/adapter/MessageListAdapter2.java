/*
 * Binds a list of Message items to chat-bubble rows that show either a sent or a received bubble,
 * with text for SMS items and a seek bar plus play button for voice items. getView recycles rows
 * through a Wrapper view holder, fills the matching bubble, and wires the play buttons to the
 * Recording obtained in the constructor. While a recording plays, startPlayProgressUpdater
 * re-posts itself on playerHandler to move the seek bar whose tag matches the playing refId, and
 * resets the button and bar when playback completes. Row clicks flip per-position flags in
 * checkBoxState, and title and date text sizes come from a font-size preference applied through
 * setFontSize.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Message;
import com.lordelio.android.model.Recording;

import java.util.List;

public class MessageListAdapter2 extends ArrayAdapter<Message> {

	public static final String KEY_ID = "id";
	public static final String KEY_CONTACT_ID = "contact id";
	public static final String KEY_PHOTO_URI = "photo uri";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_DATE = "date";
	public static final String KEY_CONTACTS = "contacts";
	public static final String KEY_TYPE = "type";

	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Default shared preferences, read once in the constructor for the font size choice.
	 */
	private SharedPreferences preferences;

	private String TAG = "MessageListAdapter";
	
	private static final float FONT_TITLE_SMALL = 14f;
	private static final float FONT_TITLE_MEDIUM = 18f;
	private static final float FONT_TITLE_LARGE = 22f;
	private static final float FONT_SUBTITLE_SMALL = 8f;
	private static final float FONT_SUBTITLE_MEDIUM = 12f;
	private static final float FONT_SUBTITLE_LARGE = 16f;

	/**
	 * Static, so every adapter instance shares whichever sizes setFontSize applied last; getView
	 * applies them to message text and dates.
	 */
	private static float size_title;
	private static float size_subtitle;

	/**
	 * Playback object used by every row; its isPlaying, isCompleted and refId decide which row
	 * shows pause and runs a progress loop.
	 */
	private Recording mRecording;
	/**
	 * Replaced each time a row starts or rebinds the playing recording; startPlayProgressUpdater
	 * posts on whichever handler is current at that moment.
	 */
	private Handler playerHandler;

	/**
	 * One selection flag per item present at construction, indexed by list position; row clicks
	 * flip entries and getView restores each checkbox from them.
	 */
	public boolean[] checkBoxState;

	public MessageListAdapter2(Context context, int resourceId, List<Message> items) {
		super(context, resourceId, items);
		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset preference falls back to medium, giving a title size of 18 and a subtitle size
		// of 12.
		String fontSize = preferences.getString("key_settings_font_size",
				"medium");
		setFontSize(fontSize);
		mRecording = Recording.getInstance(context);
		checkBoxState = new boolean[items.size()];
	}

	/* private view holder class */
	private class Wrapper {
		private RelativeLayout bubbleRecv;
		private TextView msgRecv;
		private TextView dateRecv;

		private RelativeLayout bubbleSent;
		private TextView msgSent;
		private TextView dateSent;
		private CheckBox checkbox;
		private ImageView msgStatus;

		private SeekBar vmSent;
		private ImageButton sentPlayBtn;
		private SeekBar vmReceived;
		private ImageButton receivedPlayBtn;

		private View root;

		/**
		 * Looks up every child once per inflated row; getView stores the Wrapper as the row's tag
		 * so recycled rows reuse these references instead of searching again.
		 */
		private Wrapper(View v) {
			root = v;
			bubbleRecv = (RelativeLayout) root.findViewById(R.id.bubble_received);
			msgRecv = (TextView) root.findViewById(R.id.msg_received);
			dateRecv = (TextView) root.findViewById(R.id.date_received);
			bubbleSent = (RelativeLayout) root.findViewById(R.id.bubble_sent);
			msgSent = (TextView) root.findViewById(R.id.msg_sent);
			dateSent = (TextView) root.findViewById(R.id.date_sent);
			checkbox = (CheckBox) root.findViewById(R.id.checkbox_delete);
			msgStatus = (ImageView) root.findViewById(R.id.msg_status);
			vmSent = (SeekBar) root.findViewById(R.id.sent_playerSeekBar);
			sentPlayBtn = (ImageButton) root.findViewById(R.id.sent_play_btn);
			vmReceived = (SeekBar) root.findViewById(R.id.received_playerSeekBar);
			receivedPlayBtn = (ImageButton) root.findViewById(R.id.received_play_btn);
		}


		public RelativeLayout getReceivedContainer() {
			return bubbleRecv;
		}

		public TextView getMessageReceivedTextView() {
			return msgRecv;
		}

		public TextView getDateReceivedTextView() {
			return dateRecv;
		}

		public RelativeLayout getSentContainer() {
			return bubbleSent;
		}

		public TextView getMessageSentTextView() {
			return msgSent;
		}

		public TextView getDateSentTextView() {
			return dateSent;
		}

		public ImageView getMessageStatusImageView() {
			return msgStatus;
		}

		public SeekBar getSentSeekBar() {
			return vmSent;
		}

		public ImageButton getSentPlayButton() {
			return sentPlayBtn;
		}

		public SeekBar getReceivedSeekBar() {
			return vmReceived;
		}

		public ImageButton getReceivedPlayButton() {
			return receivedPlayBtn;
		}

		public CheckBox getCheckBox() {
			return checkbox;
		}

	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		final Message item = getItem(position);
		
		Wrapper wrapper;
		// With no recycled row a new one is inflated and given its holder; otherwise the recycled
		// row's holder is reused, so every view state set below must be reset in both cases.
		if (row == null) {
			row = inflater.inflate(R.layout.message_list_item_with_checkbox,
					null);
			wrapper = new Wrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (Wrapper) row.getTag();
		}

		RelativeLayout bubbleRecv = wrapper.getReceivedContainer();
		TextView msgRecv = wrapper.getMessageReceivedTextView();
		TextView dateRecv = wrapper.getDateReceivedTextView();
		RelativeLayout bubbleSent = wrapper.getSentContainer();
		TextView msgSent = wrapper.getMessageSentTextView();
		TextView dateSent = wrapper.getDateSentTextView();
		ImageView msgStatus = wrapper.getMessageStatusImageView();
		ImageButton sentPlayBtn = wrapper.getSentPlayButton();
		SeekBar sentSeekBar = wrapper.getSentSeekBar();
		ImageButton receivedPlayBtn = wrapper.getReceivedPlayButton();
		SeekBar receivedSeekBar = wrapper.getReceivedSeekBar();

		// Each branch shows one bubble and hides the other, since a recycled row may last have
		// shown the opposite direction.
		if (item.from == Message.FROM_USER) {
			//sending/sent message
            bubbleSent.setVisibility(View.VISIBLE);
			bubbleRecv.setVisibility(View.GONE);

			// type 1 is a text message, anything else a voice recording
			if(item.type == Message.TYPE_SMS) {
                sentSeekBar.setVisibility(View.GONE);
                sentPlayBtn.setVisibility(View.GONE);
				msgSent.setVisibility(View.VISIBLE);
				msgSent.setText(item.body);
				msgSent.setTextSize(size_title);
			} else {
                // INVISIBLE rather than GONE keeps the text view's space in the bubble layout
                // while the player controls are shown.
                msgSent.setVisibility(View.INVISIBLE);
                sentSeekBar.setVisibility(View.VISIBLE);
                sentPlayBtn.setVisibility(View.VISIBLE);
                // Only the row of the playing recording gets a fresh Handler and its own progress
                // loop. The bar carries the row's refId, so a loop ends once its row is rebound.
                sentSeekBar.setTag(item.refId);
                // When this row is not the playing one, the play icon is set explicitly so a
                // recycled row does not keep a pause icon from its previous item.
                if(mRecording.isPlaying && item.refId.equals(mRecording.getRefId())) {
                	sentSeekBar.setMax(mRecording.getDuration());
            		playerHandler = new Handler();
                    togglePlayButton(sentPlayBtn);
            		startPlayProgressUpdater(sentSeekBar,sentPlayBtn);
                } else {
                	sentPlayBtn.setImageResource(R.drawable.ic_action_play);
                }
                // The listener is replaced on every bind so it captures this position's item.
                // Pressing while anything is playing pauses it, even if another row's recording is
                // the one playing.
                sentPlayBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(mRecording.isPlaying) {
							mRecording.pausePlaying();
						} else {
							// Loads this item's refId and body into the shared player before
							// playback starts.
							mRecording.setFileData(item.refId, item.body);
							// Resumes from the bar's progress unless the last playback completed;
							// for example a bar at 4000 of 10000 resumes at 4000, while after
							// completion playback restarts at 0.
							if(!mRecording.isCompleted) {
								mRecording.startPlaying(sentSeekBar.getProgress());
							} else {
								mRecording.startPlaying(0);
							}
							sentSeekBar.setMax(mRecording.getDuration());
		                	playerHandler = new Handler();
							startPlayProgressUpdater(sentSeekBar,sentPlayBtn);
						}
						// Runs after the pause or start, so the icon reflects the new isPlaying
						// state.
						togglePlayButton(sentPlayBtn);
					}
				});
			}
			// Made visible first because a recycled row may have had the status icon hidden by the
			// sending case below.
			msgStatus.setVisibility(View.VISIBLE);
			 
            dateSent.setText(item.getTimestamp());
            dateSent.setTextSize(size_subtitle);
		
         	int status = item.status;
        		
            // 0 = sending, 2 = failed, 1 = sent
            if (status == Message.STATUS_SENDING) {
            	// While sending, the icon is hidden and the date text is replaced by the sending
            	// string.
            	msgStatus.setVisibility(View.GONE);
                dateSent.setText(mContext.getString(R.string.sending));
            } else if (status == Message.STATUS_RETRY) {
                msgStatus.setImageResource(R.drawable.ic_message_fail);
            } 
            else if (status == Message.STATUS_SENT) {
                msgStatus.setImageResource(R.drawable.ic_message_sent);
            }		
        } else {
        	// receiving message

			bubbleRecv.setVisibility(View.VISIBLE);
			bubbleSent.setVisibility(View.GONE);
			msgStatus.setVisibility(View.GONE);

            if(item.type == Message.TYPE_SMS) {
                receivedSeekBar.setVisibility(View.GONE);
                receivedPlayBtn.setVisibility(View.GONE);
                msgRecv.setVisibility(View.VISIBLE);
            	msgRecv.setText(item.body);
                msgRecv.setTextSize(size_title);
            } else {
                msgRecv.setVisibility(View.INVISIBLE);
                receivedSeekBar.setVisibility(View.VISIBLE);
                receivedPlayBtn.setVisibility(View.VISIBLE);
                // Same playback wiring as the sent branch, with the received bar carrying this
                // item's refId as its tag.
                receivedSeekBar.setTag(item.refId);
                if(mRecording.isPlaying && item.refId.equals(mRecording.getRefId())) {
                	receivedSeekBar.setMax(mRecording.getDuration());
            		playerHandler = new Handler();
                    togglePlayButton(receivedPlayBtn);
            		startPlayProgressUpdater(receivedSeekBar,receivedPlayBtn);
                } else {
                	receivedPlayBtn.setImageResource(R.drawable.ic_action_play);
                }
                receivedPlayBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(mRecording.isPlaying) {
							mRecording.pausePlaying();
						} else {
							mRecording.setFileData(item.refId, item.body);
							if(!mRecording.isCompleted) {
								mRecording.startPlaying(receivedSeekBar.getProgress());
							} else {
								mRecording.startPlaying(0);
							}
							receivedSeekBar.setMax(mRecording.getDuration());
		                	playerHandler = new Handler();
							startPlayProgressUpdater(receivedSeekBar,receivedPlayBtn);
						}
						togglePlayButton(receivedPlayBtn);
					}
				});
                    
            }

			msgStatus.setVisibility(View.GONE);
			dateRecv.setTextSize(size_subtitle);
			dateRecv.setText(item.getTimestamp());
        }
		
		// The checkbox shows the stored flag for this position; the row's click listener, not the
		// checkbox, changes that flag.
		final CheckBox checkbox = wrapper.getCheckBox();
		checkbox.setChecked(checkBoxState[position]);
		checkbox.setOnCheckedChangeListener(null);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Flips the stored flag first, then mirrors it on the checkbox, so the selection
				// survives recycling of this row.
				checkBoxState[position] = !checkBoxState[position];
				checkbox.setChecked(checkBoxState[position]);
				Log.d(TAG, "delete checkbox" + checkBoxState[position]);

			}
		});

		// Stored under a separate key so the plain tag keeps holding the Wrapper; other code can
		// read the bound Message back from the row.
		row.setTag(R.id.message_key, item);

		return row;
	}

	/**
	 * Only exact small, medium or large change the sizes, to 14/8, 18/12 or 22/16 for
	 * title/subtitle; any other string leaves the previous sizes in place.
	 */
	public void setFontSize(String size) {
		if (size.compareTo("small") == 0) {
			size_title = FONT_TITLE_SMALL;
			size_subtitle = FONT_SUBTITLE_SMALL;
		} else if (size.compareTo("medium") == 0) {
			size_title = FONT_TITLE_MEDIUM;
			size_subtitle = FONT_SUBTITLE_MEDIUM;
		} else if (size.compareTo("large") == 0) {
			size_title = FONT_TITLE_LARGE;
			size_subtitle = FONT_SUBTITLE_LARGE;
		}
	}
	
	/**
	 * Shows pause while the shared recording plays and play otherwise, whichever row the recording
	 * belongs to.
	 */
	public void togglePlayButton(ImageButton imageButton) {
	  	  if (mRecording.isPlaying) {
				imageButton.setImageResource(R.drawable.ic_action_pause);
			} else {
				imageButton.setImageResource(R.drawable.ic_action_play);
			} 	  
	}
		
	/**
	 * Each call updates the bar once and, if playback still belongs to this bar, schedules the
	 * next call on playerHandler.
	 */
	private void startPlayProgressUpdater(final SeekBar seekbar, final ImageButton playButton) {

        // Example: a bar tagged with refId A while A plays gets the player position and another
        // post; once that row is rebound to refId B the tag no longer matches and this chain
        // stops.
        if(mRecording.isPlaying && mRecording.getRefId().equals(seekbar.getTag())) {        	        
	        seekbar.setProgress(mRecording.getPlayerPosition());
	                      
	        Runnable notification = new Runnable() {
	            int i = 0;

	            @Override
	            public void run() {
	            	startPlayProgressUpdater(seekbar,playButton);
	            }
	        };
	        // Re-posts roughly every millisecond on the current playerHandler. Runnables posted on
	        // earlier handlers also keep looping until isPlaying turns false or their bar is rebound.
	        playerHandler.postDelayed(notification,1);
        }else if (mRecording.isCompleted) {
        	// Reached when the loop stops; if the recording reports completion, the button is
        	// redrawn from isPlaying and the bar returns to 0 for the next play.
        	togglePlayButton(playButton);
        	seekbar.setProgress(0);
        }       
    }
	
}
