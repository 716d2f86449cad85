/*
 * Binds each Message to a chat-style row: messages from the user fill the sent bubble and others
 * the received bubble, with text messages showing their body and voice messages showing a play
 * button, a stop button and a seek bar. Voice playback goes through one shared Recording instance.
 * The first tap on a remote voice message downloads it on a background thread, and a main-thread
 * Handler takes the saved path, switches the item to the local file, starts playback and has an
 * AsyncTask record the download. While audio plays, a self-reposting runnable moves the seek bar,
 * and two maps keep progress and length per list position so a rebound row shows where it stood.
 * Play buttons are tagged with their position and seek bars with their refId, which is how the
 * adapter finds the playing item's views again.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.MessagesFragment;
import com.lordelio.android.model.Message;
import com.lordelio.android.model.Recording;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageListAdapter extends ArrayAdapter<Message> {

	private String TAG = MessageListAdapter.class.getSimpleName();

	private static final float FONT_TITLE_SMALL = 14;
	private static final float FONT_TITLE_MEDIUM = 18;
	private static final float FONT_TITLE_LARGE = 22;

	public static final String KEY_ID = "id";
	public static final String KEY_DATE = "date";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TYPE = "type";

	public static final String KEY_CONTACT_ID = "contact id";
	public static final String KEY_PHOTO_URI = "photo uri";
	public static final String KEY_CONTACTS = "contacts";

	/**
	 * Single worker thread, so audio downloads run one at a time in the order their taps submitted
	 * them.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(1);
	private Context mContext;
	private LayoutInflater inflater;
	private SharedPreferences preferences;
	/**
	 * Static, so the text size chosen by the most recently constructed adapter applies to every
	 * instance.
	 */
	private static float size_title;
	private MessagesFragment.MessagesFragmentActionListener mListener;
	/**
	 * Replaced by a new Handler each time playback starts or resumes; the progress runnable posts
	 * itself to it.
	 */
	private Handler playerHandler;
	/**
	 * List position of the row whose audio was last started or resumed, INVALID_POSITION until
	 * then; getButtonAtPosition uses it to find that row's play button.
	 */
	private int positionOfCurrentlyPlayingItem;
	/**
	 * Last seek bar progress per list position; no entry or 0 means the bar is drawn at the start.
	 */
	private HashMap<Integer, Integer> hashMapOfSeekBarPositions;
	/**
	 * Seek bar maximum per list position, taken from the recording's duration when playback starts
	 * or resumes.
	 */
	private HashMap<Integer, Integer> hashMapOfSeekBarMaxValues;

	private Recording mRecording;

	public MessageListAdapter(Context context, int textViewResourceId, List<Message> items,
			MessagesFragment.MessagesFragmentActionListener listener) {
		super(context, textViewResourceId, items);
		mContext = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to "medium" when the setting has never been stored.
		String font_size = preferences.getString("key_settings_font_size", "medium");
		setFontSize(font_size);
		mRecording = Recording.getInstance(context);
		mListener = listener;
		hashMapOfSeekBarPositions = new HashMap<Integer, Integer>();
		hashMapOfSeekBarMaxValues = new HashMap<Integer, Integer>();
		positionOfCurrentlyPlayingItem = AdapterView.INVALID_POSITION;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Message item = getItem(position);
		View rowView = convertView;

		// The Wrapper is built once per inflated row and kept as the row's plain tag, so recycled
		// rows skip the view lookups.
		Wrapper wrapper;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.message_list_item, null);
			wrapper = new Wrapper(rowView);
			rowView.setTag(wrapper);

		} else {
			wrapper = (Wrapper) rowView.getTag();
		}

		final RelativeLayout bubbleRecv = wrapper.getReceivedContainer();
		final TextView msgRecv = wrapper.getMessageReceivedTextView();
		final TextView dateRecv = wrapper.getDateReceivedTextView();

		final RelativeLayout bubbleSent = wrapper.getSentContainer();
		final TextView msgSent = wrapper.getMessageSentTextView();
		final TextView dateSent = wrapper.getDateSentTextView();

		ImageView msgStatus = wrapper.getMessageStatusImageView();

		final ImageButton sentPlayBtn = wrapper.getSentPlayButton();
		final ImageButton sentStopBtn = wrapper.getSentStopButton();
		final SeekBar sentSeekBar = wrapper.getSentSeekBar();

		final ImageButton receivedPlayBtn = wrapper.getReceivedPlayButton();
		final ImageButton receivedStopBtn = wrapper.getReceivedStopButton();
		final SeekBar receivedSeekBar = wrapper.getReceivedSeekBar();

		// Each branch shows one bubble, hides the other and sets the visibility of that bubble's
		// text, player and buttons, because a recycled row may still be laid out for a different
		// kind of message.
		if (item.from == Message.FROM_USER) {
			bubbleSent.setVisibility(View.VISIBLE);
			bubbleRecv.setVisibility(View.GONE);

			if (item.type == Message.TYPE_SMS) {
				sentSeekBar.setVisibility(View.GONE);

				sentPlayBtn.setVisibility(View.GONE);
				sentStopBtn.setVisibility(View.GONE);

				msgSent.setVisibility(View.VISIBLE);
				msgSent.setText(item.body);
				msgSent.setTextSize(size_title);

			} else {
				msgSent.setText("");
				msgSent.setVisibility(View.INVISIBLE);

				sentSeekBar.setVisibility(View.VISIBLE);

				sentPlayBtn.setVisibility(View.VISIBLE);
				sentStopBtn.setVisibility(View.VISIBLE);

				// The plain tag holds the position for findViewWithTag in getButtonAtPosition; the
				// keyed tag holds the item separately, so neither overwrites the other.
				sentPlayBtn.setTag(position);
				sentPlayBtn.setTag(R.id.ref_id_key, item);
				// The seek bar carries the refId, which startPlayProgressUpdater compares with the
				// recording's refId and toggleButton uses to find the bar.
				sentSeekBar.setTag(item.refId);

				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) dateSent.getLayoutParams();

				// Voice rows push the date 10 pixels below the player.
				mlp.setMargins(0, 10, 0, 0);
				dateSent.setLayoutParams(mlp);

				// When this row's audio is already playing, for example after scrolling back to
				// it, the updater is reattached to this row's seek bar instead of restarting
				// playback.
				if (mRecording.isPlaying && item.refId.equals(mRecording.getRefId())) {
					resumePlayingAudioFileAndUpdateUIElements(position, item, sentPlayBtn, sentSeekBar);
				} else {
					sentPlayBtn.setImageResource(R.drawable.ic_action_play);

					// Restores the saved bar only for non-zero progress; with no entry or 0 the
					// bar is reset, which also clears progress left by the item this recycled row
					// showed before. Example: position 4 stopped at 3000 of 9000 gets max 9000 and
					// progress 3000.
					if (hashMapOfSeekBarPositions.get(position) != null && hashMapOfSeekBarPositions.get(position) != 0) {
						if (hashMapOfSeekBarMaxValues.get(position) != null) {
							sentSeekBar.setMax(hashMapOfSeekBarMaxValues.get(position));
						}
						sentSeekBar.setProgress(hashMapOfSeekBarPositions.get(position));
					} else {
						sentSeekBar.setProgress(0);
					}
				}

				sentPlayBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View bv) {
						// STATUS_SENT means the body is still a remote URL, so the first tap
						// downloads it; afterwards the status is DOWNLOADED and taps go straight
						// to playback.
						if (item.status == Message.STATUS_SENT) {

							dateSent.setText(mContext.getString(R.string.loading));

							// Created inside the click on the main thread, so handleMessage runs
							// there and may touch the views; a null obj means the download failed
							// and the row returns to its idle look.
							final Handler handler = new Handler() {
								public void handleMessage(android.os.Message msg) {
									if (msg.obj == null) {
										sentPlayBtn.setImageResource(R.drawable.ic_action_play);
										dateSent.setText(item.getTimestamp());
									} else {
										final String filename = (String) msg.obj;
										// The item now plays from the local file, and later taps
										// need no download.
										item.body = filename;
										item.status = Message.STATUS_DOWNLOADED;
										// Playback starts only if nothing is playing, so a
										// finished download does not cut off audio started while
										// it loaded.
										if (!mRecording.isPlaying) {
											startPlayingAudioFileAndUpdateUIElements(position, item, sentPlayBtn, sentSeekBar);
										}
										dateSent.setText(item.getTimestamp());
										// The database write runs off the main thread so the list
										// is not blocked.
										AsyncTask<Void, Void, Void> dbTask = new AsyncTask<Void, Void, Void>() {

											@Override
											protected Void doInBackground(Void... arg0) {
												Message.setVmAsDownloaded(mContext, item.refId, filename);
												return null;
											}
										};
										dbTask.execute();
									}
								}
							};

							pool.submit(new Runnable() {
								@Override
								public void run() {
									String fileName = downloadAudioFile(item.body);
									android.os.Message message = android.os.Message.obtain();
									message.obj = fileName;
									// Drops any earlier message to this handler and puts the path
									// at the front of the queue so the result is handled next.
									handler.removeCallbacksAndMessages(null);
									handler.sendMessageAtFrontOfQueue(message);
								}
							});

						} else if (item.status != Message.STATUS_LOADING) {
							startPlayingAudioFileAndUpdateUIElements(position, item, sentPlayBtn, sentSeekBar);
						}
					}
				});

				sentStopBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View bv) {
						// Acts only while this item's recording is still running, so one row's
						// stop button cannot stop another row's audio.
						if (mRecording != null && !mRecording.isCompleted
								&& TextUtils.equals(mRecording.getRefId(), item.refId)) {
							mRecording.stopPlaying();
							sentSeekBar.setProgress(0);
							// Stored progress 0 makes later rebinds draw this bar at the start.
							hashMapOfSeekBarPositions.put(position, 0);
							sentPlayBtn.setImageResource(R.drawable.ic_action_play);
						}
					}
				});
			}
			msgStatus.setVisibility(View.VISIBLE);
			// A recycled row keeps the resend listener of the failed item it showed before.
			bubbleSent.setOnClickListener(null);
			bubbleSent.setClickable(false);

			dateSent.setText(item.getTimestamp());

			// Status decides the date line and the icon: SENDING hides the icon and shows the
			// sending text, RETRY shows the fail icon and makes the bubble resend, SENT and
			// DOWNLOADED show the sent icon.
			final int status = item.status;
			if (status == Message.STATUS_SENDING) {
				msgStatus.setVisibility(View.GONE);
				dateSent.setText(mContext.getString(R.string.sending));
			} else if (status == Message.STATUS_RETRY) {
				msgStatus.setImageResource(R.drawable.ic_message_fail);
				bubbleSent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View bv) {
						// Voice messages resend through resendVM, all other types through
						// resendMessage.
						if (item.type == Message.TYPE_VOICE) {
							mListener.resendVM(item);
						} else {
							mListener.resendMessage(item);
						}
					}
				});
			} else if (status == Message.STATUS_SENT || status == Message.STATUS_DOWNLOADED) {
				msgStatus.setImageResource(R.drawable.ic_message_sent);
			}

		} else {
			bubbleRecv.setVisibility(View.VISIBLE);
			bubbleSent.setVisibility(View.GONE);

			// Received rows never show the send status icon.
			msgStatus.setVisibility(View.GONE);
			if (item.type == Message.TYPE_SMS) {

				receivedSeekBar.setVisibility(View.GONE);
				receivedPlayBtn.setVisibility(View.GONE);
				receivedStopBtn.setVisibility(View.GONE);

				msgRecv.setVisibility(View.VISIBLE);
				msgRecv.setText(item.body);
				msgRecv.setTextSize(size_title);

			} else {
				msgRecv.setText("");
				msgRecv.setVisibility(View.INVISIBLE);

				receivedSeekBar.setVisibility(View.VISIBLE);
				receivedPlayBtn.setVisibility(View.VISIBLE);
				receivedStopBtn.setVisibility(View.VISIBLE);

				receivedSeekBar.setTag(item.refId);

				receivedPlayBtn.setTag(R.id.ref_id_key, item);
				receivedPlayBtn.setTag(position);

				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) dateRecv.getLayoutParams();

				mlp.setMargins(0, 10, 0, 0);
				dateRecv.setLayoutParams(mlp);

				if (mRecording.isPlaying && item.refId.equals(mRecording.getRefId())) {
					resumePlayingAudioFileAndUpdateUIElements(position, item, receivedPlayBtn, receivedSeekBar);
				} else {
					receivedPlayBtn.setImageResource(R.drawable.ic_action_play);

					if (hashMapOfSeekBarPositions.get(position) != null && hashMapOfSeekBarPositions.get(position) != 0) {
						if (hashMapOfSeekBarMaxValues.get(position) != null) {
							receivedSeekBar.setMax(hashMapOfSeekBarMaxValues.get(position));
						}
						receivedSeekBar.setProgress(hashMapOfSeekBarPositions.get(position));
					} else {
						receivedSeekBar.setProgress(0);
					}
				}

				receivedPlayBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View bv) {
						// Received voice messages download on first tap when their status is
						// STATUS_RECV, in the same way as sent ones.
						if (item.status == Message.STATUS_RECV) {
							dateRecv.setText(mContext.getString(R.string.loading));
							final Handler handler = new Handler() {
								public void handleMessage(android.os.Message msg) {
									if (msg.obj == null) {
										receivedPlayBtn.setImageResource(R.drawable.ic_action_play);
										dateRecv.setText(item.getTimestamp());
									} else {
										final String filename = (String) msg.obj;
										item.body = filename;
										item.status = Message.STATUS_DOWNLOADED;
										if (!mRecording.isPlaying) {
											startPlayingAudioFileAndUpdateUIElements(position, item, receivedPlayBtn, receivedSeekBar);
										}
										dateRecv.setText(item.getTimestamp());
										AsyncTask<Void, Void, Void> dbTask = new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(Void... arg0) {
												Message.setVmAsDownloaded(mContext, item.refId, filename);
												return null;
											}
										};
										dbTask.execute();
									}
								}
							};

							pool.submit(new Runnable() {
								@Override
								public void run() {
									String fileName = downloadAudioFile(item.body);
									android.os.Message message = android.os.Message.obtain();
									message.obj = fileName;
									handler.removeCallbacksAndMessages(null);
									handler.sendMessageAtFrontOfQueue(message);
								}
							});

						} else if (item.status != Message.STATUS_LOADING) {
							startPlayingAudioFileAndUpdateUIElements(position, item, receivedPlayBtn, receivedSeekBar);
						}
					}
				});

				receivedStopBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View bv) {
						if (mRecording != null && !mRecording.isCompleted
								&& TextUtils.equals(mRecording.getRefId(), item.refId)) {
							mRecording.stopPlaying();
							hashMapOfSeekBarPositions.put(position, 0);
							receivedSeekBar.setProgress(0);
							receivedPlayBtn.setImageResource(R.drawable.ic_action_play);
						}
					}
				});
			}

			// A LOADING item shows the loading text in place of its timestamp.
			if (item.status == Message.STATUS_LOADING) {
				msgStatus.setVisibility(View.GONE);
				dateRecv.setText(mContext.getString(R.string.loading));
			} else {
				dateRecv.setText(item.getTimestamp());
			}
		}

		// Keyed tag, so the Wrapper held in the plain tag stays in place.
		rowView.setTag(R.id.message_key, item);

		return rowView;
	}

	/**
	 * Lazy view holder for one row: each getter looks its view up by id on first use and returns
	 * the cached reference afterwards.
	 */
	private class Wrapper {

		private View root;

		private RelativeLayout bubbleRecv;
		private TextView msgRecv;
		private TextView dateRecv;

		private RelativeLayout bubbleSent;
		private TextView msgSent;
		private TextView dateSent;

		private ImageView msgStatus;

		private SeekBar vmSent;
		private ImageButton sentPlayBtn;
		private ImageButton sentStopBtn;

		private SeekBar vmReceived;
		private ImageButton receivedPlayBtn;
		private ImageButton receivedStopBtn;

		private Wrapper(View v) {
			this.root = v;
		}

		public RelativeLayout getReceivedContainer() {
			if (bubbleRecv == null) {
				bubbleRecv = (RelativeLayout) root.findViewById(R.id.bubble_received);
			}
			return bubbleRecv;
		}

		public TextView getMessageReceivedTextView() {
			if (msgRecv == null) {
				msgRecv = (TextView) root.findViewById(R.id.msg_received);
			}
			return msgRecv;
		}

		public TextView getDateReceivedTextView() {
			if (dateRecv == null) {
				dateRecv = (TextView) root.findViewById(R.id.date_received);
			}
			return dateRecv;
		}

		public RelativeLayout getSentContainer() {
			if (bubbleSent == null) {
				bubbleSent = (RelativeLayout) root.findViewById(R.id.bubble_sent);
			}
			return bubbleSent;
		}

		public TextView getMessageSentTextView() {
			if (msgSent == null) {
				msgSent = (TextView) root.findViewById(R.id.msg_sent);
			}
			return msgSent;
		}

		public TextView getDateSentTextView() {
			if (dateSent == null) {
				dateSent = (TextView) root.findViewById(R.id.date_sent);
			}
			return dateSent;
		}

		public ImageView getMessageStatusImageView() {
			if (msgStatus == null) {
				msgStatus = (ImageView) root.findViewById(R.id.msg_status);
			}
			return msgStatus;
		}

		public SeekBar getSentSeekBar() {
			if (vmSent == null) {
				vmSent = (SeekBar) root.findViewById(R.id.sent_playerSeekBar);
			}
			return vmSent;
		}

		public ImageButton getSentPlayButton() {
			if (sentPlayBtn == null) {
				sentPlayBtn = (ImageButton) root.findViewById(R.id.sent_play_btn);
			}
			return sentPlayBtn;
		}

		public ImageButton getSentStopButton() {
			if (sentStopBtn == null) {
				sentStopBtn = (ImageButton) root.findViewById(R.id.sent_stop_btn);
			}
			return sentStopBtn;
		}

		public SeekBar getReceivedSeekBar() {
			if (vmReceived == null) {
				vmReceived = (SeekBar) root.findViewById(R.id.received_playerSeekBar);
			}
			return vmReceived;
		}

		public ImageButton getReceivedPlayButton() {
			if (receivedPlayBtn == null) {
				receivedPlayBtn = (ImageButton) root.findViewById(R.id.received_play_btn);
			}
			return receivedPlayBtn;
		}

		public ImageButton getReceivedStopButton() {
			if (receivedStopBtn == null) {
				receivedStopBtn = (ImageButton) root.findViewById(R.id.received_stop_btn);
			}
			return receivedStopBtn;
		}

	}

	/**
	 * Maps "small", "medium" and "large" to 14, 18 and 22; any other string leaves size_title
	 * unchanged, which is 0 before any match because it is a static float. A new size takes effect
	 * on rows bound afterwards.
	 */
	public void setFontSize(String fontsize) {
		if (fontsize.compareTo("small") == 0) {
			size_title = FONT_TITLE_SMALL;
		} else if (fontsize.compareTo("medium") == 0) {
			size_title = FONT_TITLE_MEDIUM;
		} else if (fontsize.compareTo("large") == 0) {
			size_title = FONT_TITLE_LARGE;
		}
	}

	/**
	 * Polls the shared recording and moves the bar, but only while the bar's tag equals the
	 * recording's refId, so once the row is recycled for another item the loop ends. While playing
	 * it copies the player position into the bar and the map and reposts itself after 1 ms; when
	 * completed it resets the map entry, bar and play icon; in any other state, such as paused, it
	 * stops without resetting.
	 */
	private void startPlayProgressUpdater(final SeekBar seekbar, final ImageButton playButton, final String refId,
			final int position) {
		if (mRecording.getRefId().equals(seekbar.getTag())) {
			if (mRecording.isPlaying) {
				seekbar.setProgress(mRecording.getPlayerPosition());
				hashMapOfSeekBarPositions.put(position, seekbar.getProgress());
				Runnable notification = new Runnable() {
					int i = 0;

					@Override
					public void run() {
						startPlayProgressUpdater(seekbar, playButton, refId, position);
					}
				};
				playerHandler.postDelayed(notification, 1);
			} else if (mRecording.isCompleted) {
				hashMapOfSeekBarPositions.put(position, 0);
				playButton.setImageResource(R.drawable.ic_action_play);
				seekbar.setProgress(0);
			}
		}
	}

	/**
	 * Runs on the pool thread and streams the audio at url into a new file under .oist in external
	 * storage, named from the current time in milliseconds plus ".mp4", so 1000 ms gives
	 * ".oist/1000.mp4". Returns that path when the file exists afterwards and null for a malformed
	 * URL or an I/O error.
	 */
	private String downloadAudioFile(String url) {

		try {
			String name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.oist/";
			File voiceDir = new File(name);
			// mkdirs also creates missing parent directories.
			if (!voiceDir.exists()) {
				voiceDir.mkdirs();
			}

			String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.oist/" + System.currentTimeMillis()
					+ ".mp4";

			URL sourceUrl = new URL(url);
			File destination = new File(filename);
			sourceUrl.openConnection();
			InputStream input = new BufferedInputStream(sourceUrl.openStream());
			OutputStream output = new FileOutputStream(filename);
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();

			if (new File(filename).exists()) {
				return filename;
			}

		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Searches view and its descendants for the view whose tag equals the boxed position, which
	 * getView puts on play buttons; returns null when that row is not on screen.
	 */
	public ImageButton getButtonAtPosition(int position, View view) {
		return (ImageButton) view.findViewWithTag(position);
	}

	public void startPlayingItem() {
	}

	/**
	 * Resets the play icon and seek bar of the last started item, found within v, and zeroes its
	 * stored progress.
	 */
	public void toggleButton(View v) {
		ImageButton ib = getButtonAtPosition(positionOfCurrentlyPlayingItem, v);
		if (ib != null) {
			ib.setImageResource(R.drawable.ic_action_play);
		}
		SeekBar sb = (SeekBar) (v.findViewWithTag(mRecording.getRefId()));
		if (sb != null) {
			sb.setProgress(0);
			hashMapOfSeekBarPositions.put(positionOfCurrentlyPlayingItem, 0);
		}
	}

	/**
	 * Works as a toggle. If audio is playing it pauses and resets the icon of the button at
	 * positionOfCurrentlyPlayingItem; when that button is this one, playback stays paused.
	 * Otherwise it loads this item into the recording and starts from the bar's progress, so a
	 * paused item continues where its bar stands. Example: item 3 playing, tap 3 pauses it; tap 5
	 * pauses 3 and starts 5; with row 3 off screen, ib is null and 5 starts anyway.
	 */
	private void startPlayingAudioFileAndUpdateUIElements(int position, final Message item, final ImageButton playBtn,
			final SeekBar sb) {
		if (mRecording.isPlaying) {

			ImageButton ib = getButtonAtPosition(positionOfCurrentlyPlayingItem, playBtn.getRootView());
			mRecording.pausePlaying();
			if (ib != null) {
				ib.setImageResource(R.drawable.ic_action_play);
			}
			if (ib != playBtn) {
				positionOfCurrentlyPlayingItem = position;
				mRecording.setFileData(item.refId, item.body);
				mRecording.startPlaying(sb.getProgress());
				// Duration is read after startPlaying, and the same value is stored so a rebound
				// row gets the same maximum.
				sb.setMax(mRecording.getDuration());
				hashMapOfSeekBarMaxValues.put(position, mRecording.getDuration());
				playerHandler = new Handler();
				startPlayProgressUpdater(sb, playBtn, item.refId, positionOfCurrentlyPlayingItem);
				playBtn.setImageResource(R.drawable.ic_action_pause);
			}
		} else {
			// Nothing is playing, so this item is loaded and started with no pause step.
			positionOfCurrentlyPlayingItem = position;
			mRecording.setFileData(item.refId, item.body);
			mRecording.startPlaying(sb.getProgress());
			sb.setMax(mRecording.getDuration());
			hashMapOfSeekBarMaxValues.put(position, mRecording.getDuration());
			playerHandler = new Handler();
			startPlayProgressUpdater(sb, playBtn, item.refId, positionOfCurrentlyPlayingItem);
			playBtn.setImageResource(R.drawable.ic_action_pause);
		}
	}

	/**
	 * Reattaches a recording that is already playing to a freshly bound row without touching
	 * playback: records the position, restores the bar's max, restarts the updater on a new
	 * handler and shows the pause icon.
	 */
	private void resumePlayingAudioFileAndUpdateUIElements(int position, final Message item, final ImageButton playBtn,
			final SeekBar sb) {
		positionOfCurrentlyPlayingItem = position;
		sb.setMax(mRecording.getDuration());
		hashMapOfSeekBarMaxValues.put(position, mRecording.getDuration());
		playerHandler = new Handler();
		startPlayProgressUpdater(sb, playBtn, item.refId, positionOfCurrentlyPlayingItem);
		playBtn.setImageResource(R.drawable.ic_action_pause);
	}

}
