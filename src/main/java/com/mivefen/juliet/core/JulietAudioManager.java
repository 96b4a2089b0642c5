/*
 * Plays one local audio file at a time through a single shared MediaPlayer, with all state kept in
 * static fields. setAudioFile resets the previous session, opens the file read-only and gives its
 * descriptor to the player. playAudio then prepares the player, and the prepared listener calls
 * startAudio, which starts playback and begins the progress loop. The delegate hears start,
 * progress every AUDIO_PROGRESS_UPDATE_INTERVAL ms, error and end. reset clears the delegate, so a
 * delegate must be set after setAudioFile.
 */
package com.mivefen.juliet.core;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class JulietAudioManager {
    /* Static Variables */
    public static final int AUDIO_PROGRESS_UPDATE_INTERVAL = 500;
    private static String TAG = "AudioManager";
    /**
     * True only between the prepared callback and the next reset, completion or error; playAudio
     * and toggleAudio use it to choose between starting and preparing.
     */
    private static boolean isAudioPrepared = false;
    private static MediaPlayer currentMediaPlayer;
    private static String currentAudioFile;
    private static Delegate delegate;
    /**
     * Guards against re-entry, because reset calls delegate.audioDidEnd and a delegate may call
     * reset again from there.
     */
    private static boolean isInReset = false;
    private static ParcelFileDescriptor parcel;

    public interface Delegate {
        public void audioDidStart(int duration);
        public void audioDidChangeProgress(int progress);
        public void audioDidError();
        public void audioDidEnd();
    }

    public static void reset(){
        if (isInReset){ return; }
        isInReset = true;
        isAudioPrepared = false;
        currentAudioFile = null;
        if (currentMediaPlayer != null){
            if (currentMediaPlayer.isPlaying()){ currentMediaPlayer.stop(); }

            // The delegate is notified before it is cleared below, so the current listener still
            // learns that the session ended.
            if (delegate != null){ delegate.audioDidEnd(); }
            // The player object is kept and reused; reset only returns it to the idle state so
            // that a new data source can be set.
            currentMediaPlayer.reset();
        }
        delegate = null;
        isInReset = false;
    }

    public static boolean isThisAudioBeingManaged(String audioPath){
        // Matching ignores case. A file that has completed or failed is no longer prepared, so it
        // counts as unmanaged and callers load it again.
        if (currentAudioFile != null && currentAudioFile.equalsIgnoreCase(audioPath) && isAudioPrepared){
            return true;
        } else {
            return false;
        }
    }

    public static MediaPlayer getCurrentMediaPlayer(){
        return currentMediaPlayer;
    }

    public static void setDelegate(Delegate audioDelegate){
        delegate = audioDelegate;
    }

    public static void setAudioFile(String audioPath){
        reset();
        currentAudioFile = audioPath;

        // Listeners are attached only when the player is first created; later calls reuse them.
        if (currentMediaPlayer == null){
            currentMediaPlayer = new MediaPlayer();
            currentMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Trace.d(TAG, "Audio completed");
                    isAudioPrepared = false;
                    if (delegate != null){ delegate.audioDidEnd(); }
                }
            });
            currentMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Trace.d(TAG, "Error: "+ what + ", "+extra);
                    isAudioPrepared = false;
                    if (delegate != null){ delegate.audioDidError(); }
                    // Returning false tells MediaPlayer the error was not handled, so it also
                    // calls the completion listener, and the delegate gets audioDidError followed
                    // by audioDidEnd.
                    return false;
                }
            });
            currentMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Trace.d(TAG, "Audio prepared");
                    isAudioPrepared = true;
                    // Whenever the player has just been prepared, playback starts here rather than
                    // in playAudio.
                    startAudio();
                }
            });
        }
        try {
            if (currentMediaPlayer.isPlaying()){ currentMediaPlayer.stop();  }
            currentMediaPlayer.reset();
            // audioPath must be an absolute path.
            File file = new File(audioPath);
            if (file.exists()) {
                Trace.d("AudioInput", "File already there " + file.length());
            }
            // Any descriptor left from an earlier file is closed before a new one replaces it.
            if (parcel != null){
                parcel.close();
                parcel = null;
            }
            parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            Trace.d("AudioInput", "Setting Data Source " + file +", "+parcel);
            currentMediaPlayer.setDataSource(parcel.getFileDescriptor());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void playAudio(){
        Trace.d(TAG, "Play Audio");
        // A path that no longer exists on disk is reported as audioDidEnd rather than as an error.
        if (currentAudioFile != null && new File(currentAudioFile).exists()){
            try {
                if (isAudioPrepared){
                    Trace.d(TAG, "Already prepared. Start playing");
                    startAudio();
                } else {
                    Trace.d(TAG, "Prepare now.");
                    // This does not start playback itself; the prepared listener set in
                    // setAudioFile calls startAudio.
                    currentMediaPlayer.prepare();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (delegate != null){ delegate.audioDidError(); }
            } catch (Exception e){
                e.printStackTrace();
                if (delegate != null){ delegate.audioDidError(); }
            }
        } else {
            Trace.d(TAG, "No Audio File");
            if (delegate != null){ delegate.audioDidEnd(); }
        }
    }

    private static void startAudio(){
        Trace.d(TAG, "Start Audio");
        if (currentAudioFile == null){
            Trace.d(TAG, "No Audio File");
        } else {
            currentMediaPlayer.start();
            // getDuration is in milliseconds.
            if (delegate != null){ delegate.audioDidStart(currentMediaPlayer.getDuration()); }
            // Restarts the progress loop on each start, including a resume after a pause.
            seekHandler.post(seekRunnable);
        }
    }

    public static boolean toggleAudio(){
        // Returns true when the call paused audio that was playing, and false when there is no
        // file or when it started or prepared playback. If an exception is thrown, the initial
        // true is kept.
        boolean result = true;
        if (currentAudioFile == null){
            result = false;
        } else {
            try {
                boolean isPlaying = currentMediaPlayer.isPlaying();
                Trace.d(TAG, "Audio isPlaying " + isPlaying);
                if (isPlaying) {
                    currentMediaPlayer.pause();
                } else {
                    if (isAudioPrepared){
                        startAudio();
                    } else {
                        currentMediaPlayer.prepare();
                    }
                }
                result = isPlaying;
            } catch (Exception e){
                e.printStackTrace();
                if (delegate != null){ delegate.audioDidError(); }
            }
        }
        return result;
    }

    public static void pauseAudio(){
        try {
            if (currentMediaPlayer != null && currentMediaPlayer.isPlaying()){
                currentMediaPlayer.pause();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that loads the class, so the class
     * must first be used on a looper thread such as the main thread.
     */
    static Handler seekHandler = new Handler();
    static Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback pauses, stops or completes; the next
            // startAudio posts it again.
            if (currentMediaPlayer.isPlaying()){
                seekHandler.postDelayed(seekRunnable, AUDIO_PROGRESS_UPDATE_INTERVAL);
                // The value is the playback position in milliseconds.
                int seconds = currentMediaPlayer.getCurrentPosition();
                if (delegate != null){ delegate.audioDidChangeProgress(seconds); }
            } else {
                // Once playback has stopped, the file descriptor opened in setAudioFile is closed
                // here.
                if (parcel != null){
                    try {
                        parcel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
