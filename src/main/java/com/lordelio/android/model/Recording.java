/*
 * Records one voice clip at a time from the microphone to a timestamped MP4 under a hidden folder
 * on external storage, and plays back whichever clip path is current. A single shared instance
 * holds one recorder, one player and that path, so every caller sees the same state. The path is
 * set by startRecording, or by setFileData for a clip that came from elsewhere. Every startPlaying
 * variant reads that path. Recording stops itself after 20 seconds. The public flags are plain
 * fields that both this class and its callers change.
 */
package com.lordelio.android.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class Recording{

	private static final String TAG = "Recording";
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static Recording INSTANCE;
	/**
	 * Overwritten on every getInstance call, even when the instance already exists; it is only
	 * used to show toasts.
	 */
	private static Context mContext;

	/**
	 * Cleared here only in the max-duration callback; nothing in this class sets it to true.
	 */
	public boolean isRecording = false;
	public boolean isPlaying = false;
	/**
	 * Set when the player reports completion and reset at the start of each startPlaying call.
	 */
	public boolean isCompleted = false;

	private String mRefId;
	/**
	 * Null after a failed start or a failed stop, so playback and senders must handle a null path.
	 */
	private String mFileName = null;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;

	private Recording(){} 
	
	public static synchronized Recording getInstance(Context context){
		mContext = context;
		Log.d(TAG, "recording instance");
		if(INSTANCE == null)
			INSTANCE = new Recording();
		return INSTANCE;
	}

	public void startRecording() {
		// The path becomes the external storage root, then "/.oist/", then the current time in
		// milliseconds and ".mp4", so each recording gets a new file.
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/.oist/";
		File voiceDir = new File(mFileName);
		if (!voiceDir.exists()) {
			// mkdir creates only the last folder level, and its result is not checked.
			voiceDir.mkdir();
		}
		mFileName += System.currentTimeMillis() + ".mp4";
		mRecorder = new MediaRecorder();
		// MediaRecorder requires the source before the output format, and the format before the
		// output file and encoder; reordering these calls makes them throw.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Capped at 20000 ms. When the cap is reached, the info listener stops and frees the
		// recorder and clears isRecording.
		mRecorder.setMaxDuration(20000);
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
			public void onInfo(MediaRecorder mr, int what, int extra){
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					Log.v(TAG,"Maximum Duration Reached");
					stopRecording();
					isRecording = false;
				}
			}
		});
		// prepare must succeed before start; either one failing lands in the catch.
		try {
			mRecorder.prepare();
			mRecorder.start();
			Log.d(TAG, "isRecording");
		} catch (Exception e) {
			// no recording runs: the recorder is freed and no file is left to send
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
			mFileName = null;
			Toast.makeText(mContext, "Your voice message cannot be recorded right now.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A second call does nothing, because the recorder field is nulled after release.
	 */
	public void stopRecording() {
		if(mRecorder != null){
			try{
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}catch(RuntimeException e){
				// stop throws when no audio has arrived yet; the file then holds no clip
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
				mFileName = null;
			}
		}
	}

	/**
	 * Prepares synchronously on the calling thread, then starts and seeks to position, given in
	 * milliseconds.
	 */
	public void startPlaying(final int position){
		isPlaying = true;
		isCompleted = false;
		// Releases any earlier player first, so that only one player holds the audio output.
		if(mPlayer != null){
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();

		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d(TAG, "prepared");
				mPlayer.start();
				mPlayer.seekTo(position);
			}
		});

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The null check skips the cleanup when the player has already been cleared.
				if(mPlayer != null){
					mPlayer.release();
					mPlayer = null;
					isPlaying = false;
					isCompleted = true;
				}
			}

		});
		try{
			Log.d(TAG, "setting data source");
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.seekTo(position);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(mContext, "Your voice message cannot be saved right" +
	                " now. You need to free up some memory space.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Prepares asynchronously. Once prepared, it starts, seeks to position and then forwards to
	 * the caller's listener, if one was given.
	 */
	public void startPlaying(final int position, final MediaPlayer.OnPreparedListener listener){
		isPlaying = true;
		isCompleted = false;
		if(mPlayer != null){
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayer.release();
				mPlayer = null;
				isPlaying = false;
				isCompleted = true;
			}

		});
		try{
			Log.d(TAG, "setting data source");
			mPlayer.setDataSource(mFileName);
			mPlayer.prepareAsync();
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d(TAG, "prepared");
					mPlayer.start();
					mPlayer.seekTo(position);
					if(listener != null){
						listener.onPrepared(mPlayer);
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(mContext, "Your voice message cannot be saved right" +
	                " now. You need to free up some memory space.", Toast.LENGTH_LONG).show();
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
	
	/**
	 * If stop throws IllegalStateException, the exception is only printed, and the player and
	 * isPlaying stay as they were.
	 */
	public void stopPlaying(){
		if(mPlayer != null){
			try{
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
				isPlaying  = false;
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * pausePlaying, getPlayerPosition, isPlaying and getDuration all need a live player; after
	 * completion or stopPlaying the field is null.
	 */
	public void pausePlaying(){
		mPlayer.pause();
		isPlaying = false;
	}
	
	public int getPlayerPosition(){
		return mPlayer.getCurrentPosition();
	}
	
	/**
	 * Asks the player directly rather than returning the isPlaying field.
	 */
	public boolean isPlaying(){
		return mPlayer.isPlaying();
	}
	
	public int getDuration(){
		return mPlayer.getDuration();
	}

	public String getFileName() {
		return mFileName;
	}

	public String getRefId() {
		return mRefId;
	}

	/**
	 * The next startPlaying call plays this file.
	 */
	public void setFileData(String refId, String filename) {
		mRefId = refId;
		mFileName = filename;
		
	}
}
