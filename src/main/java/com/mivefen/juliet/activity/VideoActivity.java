/*
 * Plays one video full screen, either a file named after an item id or a given URL. For an item id
 * the file in internal storage is copied to the external cache on a background thread and playback
 * reads that copy, which onDestroy deletes. onResume first checks the passcode: when access is
 * granted it resumes a paused video or starts loading; otherwise it opens the lock screen, and a
 * non-OK result finishes the activity. onPause pauses playback and, when the app goes to the
 * background without finish having been called, starts a timer that clears the user's passcode
 * flag after the configured number of seconds.
 */
package com.mivefen.juliet.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mivefen.juliet.R;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.ProgressDialog;

public class VideoActivity extends Activity {
	/**
	 * Request code for the lock screen; onActivityResult closes the video when this request
	 * returns anything but RESULT_OK.
	 */
	private static final int CHECK_PASSCODE = 1000;
	
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ITEM_ID = "itemId";
    /**
     * Static, so it is shared by all instances; each onCreate resets it before setting it again.
     */
    private static String externalUrl = null;

    //Schedules when the user needs to provide the passcode again
    private static Timer accessControlTimer = null;

    private VideoView videoView = null;
    private String url = null;
    private boolean isDestroyed = false;
    private boolean isVideoPaused = false;
    /**
     * Set by finish so the onPause that follows a deliberate close skips the background handling;
     * onPause resets it afterwards.
     */
    boolean userInvokedPause = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        overridePendingTransition(R.anim.right_in, R.anim.fade_down);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.video);
        Bundle extras = getIntent().getExtras();
        url = null;
        externalUrl = null;
        if(extras != null) {
            if(extras.containsKey(EXTRA_ITEM_ID)) {
                String itemId = extras.getString(EXTRA_ITEM_ID);
                // For item id "abc" this gives the files directory plus "/abc.mp4", and the
                // external cache path below uses the same name.
                url = getFilesDir()  + File.separator + itemId + ".mp4";
                externalUrl = getExternalCacheDir()  + File.separator + itemId + ".mp4";
            } else if (extras.containsKey(EXTRA_URL)) {
                url = extras.getString(EXTRA_URL);
            } else {
                Trace.d("JVA", "Video activity does not have an url.");
            }
            Trace.d("JVA", "The video file in activity is " + url);
            // Only looked up when extras exist; with a null videoView the background job in
            // onResume does nothing and the loading dialog stays until it is cancelled.
            videoView = (VideoView) findViewById(R.id.videoView);
        } else {
            Trace.d("JVA", "Bundle has no url.");
        }
    }

    @Override
    public void onDestroy() {
        if(externalUrl != null) {
            // Removes the cache copy; if the copy is still running, the background job deletes it
            // once it sees isDestroyed.
            new File(externalUrl).delete();
        }
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void finish() {
        userInvokedPause = true;
        super.finish();
    }

	/**
	 * Returns true when security is off, no user is logged in, or the passcode was already
	 * checked; otherwise it starts the lock screen and returns false, with the outcome arriving in
	 * onActivityResult.
	 */
	public boolean isPasscodeAccessGranted(int requestCode) {
		boolean returnValue = false;
		
		User currentUser = User.getInstance(this);
		Preferences pref = Preferences.getInstance(this.getApplicationContext());
		boolean isSecurityActive = pref.getBoolean("security", false);
		
		// Check if a current user exists and its had checked the passcode
		// Also check if the user created a passcode and sets a timer, if not don't check for access
		if (isSecurityActive && currentUser.isLoggedIn() && !currentUser.isPasscodeChecked) {
			Intent passcodeLockActivity = new Intent(this, PasscodeLockActivity.class);
			passcodeLockActivity.putExtra("requestCode", 1);
			startActivityForResult(passcodeLockActivity, requestCode);
		}
		else {
			// If a timer is running we need to cancel this to get a new timer
			if(accessControlTimer != null) {
				// A pending clear is cancelled so the flag is not reset while the user is
				// watching.
				accessControlTimer.cancel();
				accessControlTimer = null;
			}
			
			returnValue = true;
		}
		
		return returnValue;
	}
	
	/**
	 * Sets the flag that isPasscodeAccessGranted reads to skip the lock screen.
	 */
	public void grantPasscodeAccess() {
		// Set passcode access to true
		User.getInstance(this).isPasscodeChecked = true;
	}
	
	public void clearPasscodeAccess() {
		if(User.isExists()) {
			// The preference holds the number of seconds
			String clearTime = Preferences.getInstance(null).getString("security_require", "0");
			// A stored "30" gives 30000 ms; the default "0" schedules the clear immediately.
			int milliseconds = Integer.parseInt(clearTime) * 1000;
		
			// Start the access control timer
			if (accessControlTimer != null) {
				accessControlTimer.cancel();
			}
			accessControlTimer = new Timer();
			// The task runs on the timer's own thread, not the UI thread.
			accessControlTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// Set the access back to false
					User.getInstance(VideoActivity.this).isPasscodeChecked = false;
				}
			}, milliseconds);
		}
	}
    
    @Override
    protected void onPause() {
        super.onPause();
    	
    	// Remove from the child activities list
    	BaseActivity.activities.remove(this.getClass().getName());
    	
        if (videoView != null) {
            if (videoView.canPause()) {
                videoView.pause();
                isVideoPaused = true;
            }
        }
        // Only a move to the background, not a finish, reports status 1 and starts the clear
        // timer.
        if (!userInvokedPause && !BaseActivity.isAppInForeground()) {
        	PollingService.sendLiveStatus(1);
        	clearPasscodeAccess();
        }
        userInvokedPause = false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        
        // Add to the child activities list
    	String className = this.getClass().getName();
    	if(!BaseActivity.activities.contains(className))
    		BaseActivity.activities.add(className);
    	
        // When access is not granted, returning from the lock screen calls onResume again and
        // repeats this check.
        if(this.isPasscodeAccessGranted(CHECK_PASSCODE)) {
	        if(videoView != null && isVideoPaused) {
	            videoView.start();
	            isVideoPaused = false;
	        } else {
	            final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.video_loading));
	            // Cancelling the dialog, by touching outside it or pressing back, closes the whole
	            // activity.
	            dialog.setCanceledOnTouchOutside(true);
	            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                    finish();
	                }
	            });
	            // The file copy runs on a background thread so the UI stays responsive while the
	            // dialog shows.
	            GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
	                @Override
	                public void run() {
	                    if(videoView != null && url != null){
	                        if(externalUrl != null) {
	                            // Copy the video to the external cache so the player can read it
	                            try {
	                                JulietUtilities.copyFile(url, externalUrl);
	                                // onDestroy may already have run and found nothing to delete,
	                                // so the copy is removed here.
	                                if (isDestroyed) {
	                                    // The activity is gone, purge the copy
	                                    new File(externalUrl).delete();
	                                }
	                            } catch (IOException e) {
	                                e.printStackTrace();
	                            }
	                            url = externalUrl;
	                        }
	                        // VideoView and the dialog must be touched on the UI thread.
	                        GrandCentralDispatch.runOnUiThread(new GrandCentralDispatch.Dispatchable() {
	                            @Override
	                            public void run() {
	                                dialog.dismiss();
	                                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	                                    @Override
	                                    public boolean onError(MediaPlayer mp, int what, int extra) {
	                                        // Any playback error closes the player.
	                                        finish();
	                                        return false;
	                                    }
	                                });
	                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                                    @Override
	                                    public void onCompletion(MediaPlayer mediaPlayer) {
	                                        finish();
	                                    }
	                                });
	                                videoView.setVideoURI(Uri.parse(url));
	                                videoView.setMediaController(new MediaController(VideoActivity.this));
	                                videoView.requestFocus();
	                                videoView.start();
	                                isVideoPaused = false;
	                            }
	                        });
	                    }
	                }
	            });
	        }
        }
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Close the video when the passcode check did not succeed
    	if (resultCode != RESULT_OK) {
    		// Only the passcode request is handled; on RESULT_OK nothing is done here and onResume
    		// then starts playback.
    		switch (requestCode) {
	    		case CHECK_PASSCODE: {
	    			this.finish();
	    			break;
	    		}
    		}
    	}
	}
}
