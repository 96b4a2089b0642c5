/*
 * Plays one video full screen and closes itself when playback ends or fails. An itemID extra is
 * played from a copy placed in the external cache directory, which onDestroy deletes; a url extra
 * is played as given. Each resume asks JulietUtilities for passcode access, and a non-OK result
 * for that request closes the activity. A pause not caused by finish, while the app is not in the
 * foreground, clears access.
 */
package com.mivefen.juliet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mivefen.juliet.core.JulietUtilities;
import com.mivefen.juliet.core.Trace;

import java.io.File;
import java.io.IOException;

public class JulietVideoActivity extends Activity {

  private final static int CHECK_PASSCODE = 1000;

  /**
   * Per instance, so onDestroy deletes only the copy this activity made.
   */
  private String externalUrl = null;
  /**
   * Set by finish so the onPause that follows does not clear access; reset at the end of every
   * onPause.
   */
  boolean userInvokedPause = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before the content view is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    overridePendingTransition(R.anim.right_in, R.anim.fade_down);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.video);

    Bundle extras = getIntent().getExtras();
    String externalPath = null;
    if (extras != null) {

      if (extras.containsKey("itemID")) {
        String itemID = extras.getString("itemID");
        externalPath = getFilesDir() + File.separator + itemID + ".mp4";
        externalUrl = getExternalCacheDir() + File.separator + itemID + ".mp4";
        try {
          // If copying fails the stack trace is printed and playback is still attempted from the
          // copy's path.
          JulietUtilities.copyFile(externalPath, externalUrl);
        } catch (IOException e) {
          e.printStackTrace();
        }
        externalPath = externalUrl;
      } else if (extras.containsKey("url")) {
        externalPath = extras.getString("url");
      } else {
        Trace.d("JVA", "Video activity does not have an url.");
      }
      Trace.d("JVA", "The video file in activity is " + externalPath);
      VideoView myVideoView = (VideoView) findViewById(R.id.videoView);
      myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          JulietVideoActivity.this.finish();
          return false;
        }
      });
      myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
          JulietVideoActivity.this.finish();
        }
      });

      myVideoView.setVideoURI(Uri.parse(externalPath));
      myVideoView.setMediaController(new MediaController(this));
      myVideoView.requestFocus();
      myVideoView.start();
    } else {
      Trace.d("JVA", "Bundle has no url.");
    }
  }

  @Override
  public void onDestroy() {
    // URL playback leaves externalUrl null, so nothing is deleted then.
    if (externalUrl != null) {
      new File(externalUrl).delete();
    }
    super.onDestroy();
  }

  @Override
  public void finish() {
    userInvokedPause = true;
    super.finish();

  }

  @Override
  protected void onPause() {
    super.onPause();
    JulietUtilities.onActivityStop();
    // onActivityStop is reported before the foreground check, and access is cleared only for a
    // pause the activity did not cause itself.
    if (!userInvokedPause && !JulietUtilities.isAppInForeground()) {
      JulietUtilities.ClearAccess();
    }
    userInvokedPause = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    JulietUtilities.onActivityStart();
    JulietUtilities.IsAccessGranted(this, CHECK_PASSCODE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any non-OK result from the passcode request ends playback; other request codes are ignored.
    if (resultCode != Activity.RESULT_OK) {
      if (requestCode == CHECK_PASSCODE) {
        finish();
      }
    }
  }

}
