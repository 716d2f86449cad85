/*
 * Records a short voice message, plays it back and sends it to a contact through a bound
 * OistService. Recording and playback state lives in the shared Recording instance as public flags
 * (isRecording, isPlaying, isCompleted). The click handlers call Recording and then set those
 * flags, and the toggle helpers redraw the buttons from them. A CountDownTimer shows the seconds
 * left of a 20-second budget, and a Runnable that posts itself again drives the seek bar during
 * playback. onCreate binds the service and restarts both displays if the shared instance is still
 * recording or playing, and onDestroy cancels the countdown and unbinds.
 */
package com.lordelio.android.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.MessagesFragment;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Recording;
import com.lordelio.android.service.OistService;

public class RecordingActivity extends Activity {
    private String mFileName;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private ImageButton mRecord;
    private Button mSend;
    private Button mCancel;
    private ImageButton mPlay;
    private SeekBar mPlayerSeekBar;
    /**
     * Obtained from Recording.getInstance(this), so its flags outlive this screen and are still
     * set when the activity is recreated.
     */
    private Recording mRecording;
    private String TAG = "RecordingActivity";
    private final Handler playerHandler = new Handler();
    private RelativeLayout mTimer;
    private TextView mTimerText;
    /**
     * True only when bindService accepted the connection; doUnbindService relies on it to avoid
     * unbinding twice.
     */
    private boolean mIsBound = false;
    /**
     * Set in onServiceConnected and cleared on disconnect, so it is null until the binding
     * completes.
     */
    private OistService mService;
    /**
     * The running countdown, replaced each time startRecordProgressUpdater runs.
     */
    private CountDownTimer cdt;
    /**
     * Seconds left on the countdown, saved in onSaveInstanceState so a recreated screen resumes
     * from it.
     */
    private int timer;

    /**
     * Gates both send and play; it is saved across recreation, so a rotated screen keeps them
     * enabled.
     */
    private boolean hasClickedRecordButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start has no saved state, so the flag defaults to false.
        hasClickedRecordButton = savedInstanceState != null ? savedInstanceState.getBoolean("recording_has_record_button_been_clicked") : false;
        // setFinishOnTouchOutside exists only from Honeycomb on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }
        // Kept final so the send handler can read the recipient.
        final String recipient = getIntent().getStringExtra("contact");
        setContentView(R.layout.fragment_recording);
        mRecording = Recording.getInstance(this);

        mCancel = (Button) findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler clears the flag itself after calling stopRecording, matching the
                // record button's pattern.
                if (mRecording.isRecording) {
                    mRecording.stopRecording();
                    Log.d(TAG, "mRecording.isRecording stop");
                    mRecording.isRecording = false;
                }

                if (mRecording.isPlaying) {
                    mRecording.stopPlaying();
                }

                // An empty intent with RESULT_CANCELED tells the caller nothing was sent.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        mSend = (Button) findViewById(R.id.send);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "contact in the mSend is: " + recipient);
                // Send does nothing until record has been pressed at least once.
                if (hasClickedRecordButton) {
                    if (mRecording.isRecording) {
                        mRecording.stopRecording();
                        mRecording.isRecording = false;
                        Log.d(TAG, "mRecording.isRecording stop");
                    }

                    if (mRecording.isPlaying) {
                        mRecording.stopPlaying();
                    }

                    // Only a non-empty file name is sent.
                    if (mRecording != null && mRecording.getFileName() != null && mRecording.getFileName().length() > 0) {
                        mService.sendVoiceMessage(recipient, mRecording.getFileName());
                    }

                    // With two panes, messages live as a tab in MainActivity; otherwise
                    // MessagesActivity is opened for the recipient. A launch from MessagesFragment
                    // simply finishes and returns there.
                    if (getResources().getBoolean(R.bool.has_two_panes)) {
                        String caller = getIntent().getStringExtra("calling_activity");
                        if (caller != null && caller.equals(MessagesFragment.class.getName())) {
                            finish();
                        } else {
                            Intent intent = new Intent(RecordingActivity.this, MainActivity.class);
                            // CLEAR_TOP reuses an existing MainActivity and drops the activities
                            // above it, and selected_tab asks it to show the messages tab.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("selected_tab", Constants.MESSAGES_TAB);
                            finish();
                            startActivity(intent);
                        }
                    } else {
                        String caller = getIntent().getStringExtra("calling_activity");
                        if (caller != null && caller.equals(MessagesFragment.class.getName())) {
                            finish();
                        } else {
                            Intent intent = new Intent(RecordingActivity.this, MessagesActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("contact", recipient);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        });

        mRecord = (ImageButton) findViewById(R.id.record_btn);
        mRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first so play and send become usable from this point on.
                RecordingActivity.this.hasClickedRecordButton = true;
                Log.d(TAG, "mRecording.isRecording" + mRecording.isRecording);
                if (mRecording.isRecording) {
                    mRecording.stopRecording();
                    Log.d(TAG, "mRecording.isRecording stop");
                    // Cancelled so a stopped recording does not later get its onFinish reset.
                    cdt.cancel();
                } else {
                    mRecording.startRecording();
                    // Each new recording starts with the full 20 seconds.
                    timer = 20;
                    Log.d(TAG, "mRecording.isRecording start");
                    startRecordProgressUpdater(timer);
                }

                // Flipped after the call: a start makes it true and a stop makes it false, and the
                // button is redrawn from the new value.
                mRecording.isRecording = mRecording.isRecording ? false : true;
                toggleRecordButton();
            }
        });

        mPlay = (ImageButton) findViewById(R.id.play_btn);
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is allowed only after a recording attempt and never while recording.
                if (hasClickedRecordButton && !mRecording.isRecording) {
                    if (mRecording.isPlaying) {
                        mRecording.pausePlaying();
                    } else {
                        // Resumes from the seek bar position after a pause, for example
                        // startPlaying(3000) when paused at 3000. After a completed playback it
                        // starts again from 0.
                        if (!mRecording.isCompleted) {
                            mRecording.startPlaying(mPlayerSeekBar.getProgress());
                        } else {
                            mRecording.startPlaying(0);
                        }

                        mRecording.isPlaying = true;
                        // The maximum matches the duration, so the player position can be used
                        // directly as progress.
                        mPlayerSeekBar.setMax(mRecording.getDuration());
                        startPlayProgressUpdater();
                    }
                    togglePlayButton();
                }
            }
        });

        mTimer = (RelativeLayout) findViewById(R.id.timer);
        mTimerText = (TextView) findViewById(R.id.timer_countdown);

        mPlayerSeekBar = (SeekBar) findViewById(R.id.playerSeekBar);
        doBindService();

        // Buttons are drawn from the shared flags, which may still be set from before recreation.
        togglePlayButton();
        toggleRecordButton();
        if (mRecording.isRecording) {
            // Resumes the countdown after recreation. For example, a saved 12 gives a 12000 ms
            // timer, and with no saved state it starts from 20.
            int time = savedInstanceState != null ? savedInstanceState.getInt("recording_timer") : 20;
            startRecordProgressUpdater(time);
        }
        if (mRecording.isPlaying) {
            mPlayerSeekBar.setMax(mRecording.getDuration());
            startPlayProgressUpdater();
        }
    }

    /**
     * Helper function to set up the record/stop button and the timer display.
     */
    public void toggleRecordButton() {
        if (mRecording.isRecording) {
            mRecord.setImageResource(R.drawable.ic_action_stop);
            mTimer.setBackgroundResource(R.drawable.ic_vm_lcd_on);
        } else {
            mRecord.setImageResource(R.drawable.ic_action_record);
            mTimer.setBackgroundResource(R.drawable.ic_vm_lcd_off);
            // The idle label shows the full 20-second budget.
            mTimerText.setText("20 secs.");
        }
    }

    /**
     * Helper function to set up the play/pause button.
     */
    public void togglePlayButton() {
        if (mRecording.isPlaying) {
            mPlay.setImageResource(R.drawable.ic_action_pause);
        } else {
            mPlay.setImageResource(R.drawable.ic_action_play);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // timer holds the seconds shown at the last tick.
        outState.putInt("recording_timer", timer);
        outState.putBoolean("recording_has_record_button_been_clicked", hasClickedRecordButton);
        super.onSaveInstanceState(outState);
    }

    private void startPlayProgressUpdater() {
        // While playing, this sets the progress from the player position and posts itself again
        // after 1 ms, so the loop ends once isPlaying is false. After a completed playback, the
        // play icon and the bar are reset.
        if (mRecording.isPlaying) {
            mPlayerSeekBar.setProgress(mRecording.getPlayerPosition());

            Runnable notification = new Runnable() {
                int i = 0;

                public void run() {
                    startPlayProgressUpdater();
                }
            };
            playerHandler.postDelayed(notification, 1);
        } else if (mRecording.isCompleted) {
            togglePlayButton();
            mPlayerSeekBar.setProgress(0);
        }
    }

    private void startRecordProgressUpdater(int seconds) {
        // Counts down the given seconds in one-second ticks. For example, seconds = 20 gives a
        // 20000 ms timer.
        cdt = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onFinish() {
                // The end of the countdown resets the label, the saved seconds and the recording
                // flag, and redraws the record button.
                RecordingActivity.this.timer = 20;
                RecordingActivity.this.mTimerText.setText("20 secs.");
                RecordingActivity.this.mRecording.isRecording = false;
                RecordingActivity.this.toggleRecordButton();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // The cast binds before the division, so the remaining milliseconds are truncated
                // to int first. For example, millisUntilFinished = 19950 gives 19.
                RecordingActivity.this.timer = (int) millisUntilFinished / 1000;
                RecordingActivity.this.mTimerText.setText(timer+" secs.");
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with this screen: its finish would otherwise clear the shared
        // recording flag of a later recording. A recreated screen starts its own countdown.
        if (cdt != null) {
            cdt.cancel();
        }
        // Unbinding comes last, after the countdown is stopped.
        doUnbindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The LocalBinder cast works only because the service runs in the same process.
            mService = ((OistService.LocalBinder) service).getService();
            Log.d(TAG, "serviceConnected");
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private void doBindService() {
        // Starting the service as well as binding it keeps it running after this screen unbinds.
        startService(new Intent(this, OistService.class));
        mIsBound = bindService(new Intent(this, OistService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // Unbinding a connection that was never bound throws, so the flag guards the call and is
        // cleared afterwards.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }
}
