/*
 * Shows a recording sheet that records the microphone to a fixed file named "newAudio" in the
 * app's external files directory, plays it back through JulietAudioManager, and hands the path and
 * length to a delegate on send. The record button switches between startRecording and
 * stopRecording; stopRecording passes the file and audioDelegate to JulietAudioManager, whose
 * callbacks drive the progress bar and play label. isSentPressed decides what happens to the file:
 * onBackPressed asks before throwing away an unsent recording, and onDestroy deletes it and
 * reports cancel unless send was pressed. PollingService gets live status 10 while recording and 0
 * when it stops.
 */
package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.mivefen.juliet.R;
import com.mivefen.juliet.core.JulietAudioManager;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.PollingService;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

@SuppressLint("ValidFragment")
public class AudioRecordFragment extends BaseFragment {
	
	/**
	 * audioRecordFragmentDidSelectAudio gets whole seconds, truncated;
	 * audioRecordFragmentDidCancel comes from onDestroy when nothing was sent.
	 */
	public interface AudioRecordFragmentDelegate {
		public void audioRecordFragmentDidCancel();
		public void audioRecordFragmentDidSelectAudio(String path, int seconds);
	}
	
	private ImageView audioButton;

    private TextView audioLength;
    private Button audioPlay;
    private Button audioSend;
    
    /**
     * Set by send when the file exists and reset in onResume; while true, onBackPressed closes
     * without asking and onDestroy keeps the file.
     */
    private boolean isSentPressed;
	
	private ProgressBar audioPlayProgress;
	/**
	 * True when no external files directory was found at view creation; it blocks recording for
	 * the life of the view.
	 */
	private boolean errorFound = false;
	private View audioPlayActions;
	private MediaRecorder mediaRecorder;
	private String audioPath;

    private JulietAudioManager.Delegate audioDelegate;
    
    private AudioRecordFragmentDelegate delegate;
    
    private View background;
    private View content;
    
    private boolean isRecording;
    /**
     * Start time and length of the last finished recording, both in milliseconds.
     */
    private long recordStartTime;
    private long recordedLength;
    private final Handler recordHandler = new Handler();
    /**
     * Reschedules itself every 500 ms while isRecording is true; after stopRecording clears the
     * flag, the next run does nothing and the chain ends. Example: 12,300 ms after start the label
     * shows that elapsed time.
     */
    private final Runnable recordRunnable = new Runnable() {

		@Override
		public void run() {	
			if (isRecording) {
				recordHandler.postDelayed(recordRunnable, 500);
				long duration = (System.currentTimeMillis() - recordStartTime);
				audioLength.setText(JulietUtilities.getFormattedTimeLength(duration));
			}
		}
	};
    
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audio_record, container, false);
		
		// A press that reaches the root, outside the content panel, acts like back.
		root.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				
				if (action == MotionEvent.ACTION_DOWN) {
					onBackPressed();
					return true;
				}
				
				return false;
			}
			
		});
		
		background = root.findViewById(R.id.background);
		
		content = root.findViewById(R.id.content);
		content.setSoundEffectsEnabled(false);
		// The empty click listener makes the panel clickable so it takes its own touches and they
		// don't reach the root's back handler; sound is off so those taps make no click.
		content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
			
		});
		
		audioLength = (TextView) root.findViewById(R.id.audioLength);		
		audioPlayProgress = (ProgressBar) root.findViewById(R.id.audioPlayProgress);
		audioPlayActions = root.findViewById(R.id.audioPlayActions);
		audioPlay = (Button) root.findViewById(R.id.audioPlay);
        audioSend = (Button) root.findViewById(R.id.audioSend);

		// onCreateView can run again for the same instance, so any earlier recorder is released
		// before a new one is made.
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
		mediaRecorder = new MediaRecorder();
		// getExternalFilesDir returns null when shared storage is unavailable.
		File outputDir = getSupportActivity().getExternalFilesDir(null);
        
        if (outputDir != null) {
            audioPath = outputDir.getAbsolutePath() + File.separator + "newAudio";    
        } else {
            audioPath = "";
            audioLength.setText(R.string.audio_input_no_external_drive);
            errorFound = true;
        }

        // Playback callbacks; the start time is used both as the label and as the progress
        // maximum, and progress updates move the bar within that range.
        audioDelegate = new JulietAudioManager.Delegate() {

            @Override
            public void audioDidStart(int time) {        
                audioLength.setText(JulietUtilities.getFormattedTimeLength(time));
                audioPlayProgress.setProgress(0);
                audioPlayProgress.setMax(time);
                audioPlay.setText(R.string.audio_pause);
            }

            @Override
            public void audioDidEnd() {
                audioPlay.setText(R.string.audio_play);
                audioPlayProgress.setProgress(audioPlayProgress.getMax());

                JulietAudioManager.setAudioFile(audioPath); // Reset file
                JulietAudioManager.setDelegate(this); // Reset delegate
                
                // Buffer time
                audioPlay.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // A recording started within the 750 ms hides the bar, so it is left
                        // alone.
                        if (!isRecording) {
                            audioPlayProgress.setProgress(0);
                        }
                    }
                }, 750);
            }

            @Override
            public void audioDidError() {
                audioPlay.setText(R.string.audio_play);
            }

            @Override
            public void audioDidChangeProgress(int time) {
                audioPlayProgress.setProgress(time);
            }
		};
		
		audioButton = (ImageView) root.findViewById(R.id.audioButton);
		audioButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!errorFound) {		
					if (isRecording) {
						stopRecording();
					}
					else {
						startRecording();
					}
				}
			}
		});
		audioPlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A true result shows the play label, false the pause label.
                if (JulietAudioManager.toggleAudio()) {
                    audioPlay.setText(R.string.audio_play);
                }
                else {
                    audioPlay.setText(R.string.audio_pause);
                }
            }
        });
		audioSend.setOnClickListener(new OnClickListener() {

		    @Override
		    public void onClick(View v) {
		        // Send does nothing with a missing file except close the sheet.
		        File audioFile = new File(audioPath);
		        
		        if (audioFile.exists()) {
		        	if (delegate != null) {
                        // Hand the recording to the delegate after a short delay
                        getView().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The cast applies before the division: 12,800 ms becomes 12
                                // seconds.
                                delegate.audioRecordFragmentDidSelectAudio(audioPath, (int) recordedLength / 1000);
                            }
		        	        
		        	}, 250);
		        	}
		        	
		        	// Set before onBackPressed below so the sheet closes without the delete prompt
		        	// and onDestroy keeps the file.
		        	isSentPressed = true;
		        }
		        
		        onBackPressed();
		    }
		});
		isRecording = false;
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// super.onResume reports status 0 for this class, so an ongoing recording reports 10 again
		// after it.
		isSentPressed = false;
		
		if (isRecording) {
			PollingService.sendLiveStatus(10);
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops playback, deletes an unsent recording and tells the delegate, then stops any
		// recording and frees the recorder.
		super.onDestroy();

		JulietAudioManager.pauseAudio();
		
		if (!isSentPressed) {
		    new File(audioPath).delete();

		    if (delegate != null) {
	            delegate.audioRecordFragmentDidCancel();
            }
		}
		
		if (isRecording) {
			stopRecording();
		}
		
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
    
    public void setDelegate(AudioRecordFragmentDelegate newDelegate) {
        delegate = newDelegate;
    }

    /**
     * Animations take 250 ms on API 11 and above and 0 below, where the views jump to their end
     * state. Entering fades the background in and slides the panel up from 352 px. Leaving returns
     * a 500 ms alpha animation from 1 to 1, which changes nothing visible but holds the fragment's
     * view on screen while the 250 ms fade and slide-out run.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation exitAnimation = null;
        int duration = 0;
        
        if (VERSION.SDK_INT >= 11) {
        	duration = 250;
        }


        AnimatorSet layoutAnimation = new AnimatorSet();

        if (enter) {
            layoutAnimation.playTogether(
                ObjectAnimator.ofFloat(background, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(content, "translationY", 352.0f, 0.0f)
            );
        } 
        else {
        	exitAnimation = new AlphaAnimation(1.0f, 1.0f);
        	exitAnimation.setDuration(duration * 2);
        	
            layoutAnimation.playTogether(
                ObjectAnimator.ofFloat(background, "alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(content, "translationY", 0.0f, content.getHeight())
            );
        }
        
        layoutAnimation.setDuration(duration).start();

        return exitAnimation;
    }
    
    /**
     * Asks only when a recording exists and was not sent; confirming deletes it and pops the
     * fragment 100 ms later.
     */
    public void onBackPressed() {
        if (!isSentPressed && new File(audioPath).exists()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getSupportActivity());
            alert.setTitle(R.string.delete);
            alert.setMessage(R.string.audio_input_delete_recording);
            alert.setNegativeButton(R.string.cancel, null);
            alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete the recording and close after a short delay
                    getView().postDelayed(new Runnable() {
    
                        @Override
                        public void run() {
                        	if (new File(audioPath).exists()) {
                                new File(audioPath).delete();
                            }

                            getSupportFragmentManager().popBackStack();
                        }
                    }, 100);
                    
                }
            });
            alert.show();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void startRecording() {
		if (!isRecording && !errorFound) {
    		try {
    			audioButton.setImageResource(R.drawable.audio_input_record_stop);
    			audioPlayProgress.setVisibility(View.GONE);
    			audioPlayActions.setVisibility(View.GONE);
    			audioLength.setText(JulietUtilities.getFormattedTimeLength(0));
    			
    			File outputDir = getSupportActivity().getExternalFilesDir(null);
    			// Rebuilds the path for every recording, so a new take overwrites the last one.
    			audioPath = outputDir.getAbsolutePath() + File.separator + "newAudio";
    			
				// Delete any previous recording
				File oldFile = new File(audioPath);
				if (oldFile.exists()) {
					oldFile.delete();
				}
				
    			// Force a layout pass
    			getView().requestLayout();
    			
    			// MediaRecorder needs this order: source, format, output file, encoder, then
    			// prepare and start.
    			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    			mediaRecorder.setOutputFile(audioPath);
    			// AAC from API 10, AMR narrowband below it.
    			mediaRecorder.setAudioEncoder((VERSION.SDK_INT >= 10 ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB));
                mediaRecorder.setAudioEncodingBitRate(64000);
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setMaxDuration(300000); // Limit to 5 minutes
                mediaRecorder.setMaxFileSize(5 * 1024 * 1024); // Limit to 5 MB
                // Hitting either limit runs the same stopRecording as a tap, so the UI switches to
                // playback mode.
                mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                            stopRecording();
                        }
                    }
                });
                mediaRecorder.prepare();
                mediaRecorder.start();
                // The flag is set before the first tick is posted so the ticker keeps going; the
                // start time is taken after start so the counter matches the recorder.
                isRecording = true;
                recordHandler.postDelayed(recordRunnable, 500);
                recordStartTime = System.currentTimeMillis();
                PollingService.sendLiveStatus(10);
    		} catch (Exception e) {  
	    		audioButton.setImageResource(R.drawable.audio_input_record);
	    		try {
	    			mediaRecorder.reset();
	    		} catch (Exception resetException) {
	    			
	    		}
	    	}
		}
		
    }
    
    private void stopRecording() {
    	if (isRecording) {
    		// Wall-clock length: started at 1,000 ms and stopped at 13,500 ms gives 12,500 ms,
    		// sent as 12 seconds.
    		recordedLength = (System.currentTimeMillis() - recordStartTime);
    		audioLength.setText(JulietUtilities.getFormattedTimeLength(recordedLength));

    		audioButton.setImageResource(R.drawable.audio_input_record);
    		audioPlayProgress.setProgress(0);
    		audioPlayProgress.setMax((int) recordedLength);
    		audioPlayProgress.setVisibility(View.VISIBLE);
    		audioPlayActions.setVisibility(View.VISIBLE);
    		
	    	try {
	    		// stop throws when no usable audio was captured, such as right after start; the
	    		// error is ignored and the recorder is reset anyway.
	    		mediaRecorder.stop();
	    	} catch (Exception e) {

	    	}
	    	
	    	try {
	    		// reset returns the recorder to its initial state so startRecording can set it up
	    		// again.
	    		mediaRecorder.reset();
	    	} catch (Exception e) {

	    	}

    		isRecording = false;

	    	// Playback is set up only if the recorder actually wrote the file.
	    	if (new File(audioPath).exists()) {
		    	JulietAudioManager.setAudioFile(audioPath);
		    	JulietAudioManager.setDelegate(audioDelegate);
	    	}
		
    		PollingService.sendLiveStatus(0);
    	}
	}
}
