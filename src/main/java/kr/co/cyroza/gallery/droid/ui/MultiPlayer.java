/*
 * Wraps one MediaPlayer for music playback and reports its events to a Handler supplied by the
 * caller, using the integer message codes declared below. A caller sets the Handler, calls
 * setDataSourceAsync, waits for PREPARED and then calls start. TRACK_ENDED, SERVER_DIED and
 * FOCUSCHANGE messages come from the player callbacks and the audio focus listener. initialize
 * creates the player and looks up the audio manager, and it runs again to replace the player after
 * the media server dies. mIsInitialized records whether a source was accepted, and stop and errors
 * clear it.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class MultiPlayer implements OnPreparedListener, OnCompletionListener,	OnErrorListener {

    /*
     * These are used to set message and then notify
     */
    public final static int REFRESH = 0;
    public final static int TRACK_ENDED = 1;
    public final static int PREPARED = 2;
    public final static int SERVER_DIED = 3;
    public final static int FOCUSCHANGE = 4;
    public final static int FADEDOWN = 5;
    public final static int FADEUP = 6;
    
    /*
     * This class is used as a wrapper around the MediaPlayer
     */
    private static final String TAG = "MultiPlayer";
    
    private MediaPlayer mMediaPlayer;
    private boolean mIsInitialized = false;
    private Context mContext;
    private Handler mHandler;
    private AudioManager mAudioManager;

	/**
     * Constructor of <code>MultiPlayer</code>
     */
    public MultiPlayer(Context context) {
    	mContext = context;
        initialize();
    }

    private void initialize() {
        mMediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running while playback goes on with the screen off.
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setDataSourceAsync(String path) {
        try {
        	mMediaPlayer.setOnPreparedListener(this);
            // reset returns the player to idle so that a new source can be set whatever state the
            // previous track left it in.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation finishes later through onPrepared, which posts PREPARED, so start should
            // wait for that message.
            mMediaPlayer.prepareAsync();
        } catch (IOException ex) {
        	Log.w(TAG, ex);
            mIsInitialized = false;
            return;
        } catch (IllegalArgumentException ex) {
        	Log.w(TAG, ex);
            mIsInitialized = false;
            return;
        }
        // True here means only that the source was accepted and preparation began, not that
        // preparation has finished.
        mIsInitialized = true;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }
    
    public void start() {
    	// Focus is requested on every start, and later focus changes reach the handler through
    	// mAudioFocusListener.
    	mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    	mMediaPlayer.start();
    }
    
    public void stop() {
    	mMediaPlayer.reset();
        mIsInitialized = false;
    }
    
    /**
     * After release the player field is null, so the player methods would throw and the object
     * cannot be reused.
     */
    public void release() {
    	stop();
    	mMediaPlayer.release();
        mMediaPlayer = null;
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    public void pause() {
    	mMediaPlayer.pause();
    }

    /**
     * Must be set before the first preparation completes or any error occurs, because each
     * callback posts to mHandler without a null check.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public int duration() {
    	return mMediaPlayer.getDuration();
    }

    public int position() {
    	return mMediaPlayer.getCurrentPosition();
    }

    /**
     * Returns the requested position unchanged, not the position the player actually settles on.
     */
    public int seek(int whereto) {
    	mMediaPlayer.seekTo(whereto);
        return whereto;
    }

    public void setVolume(float vol) {
    	mMediaPlayer.setVolume(vol, vol);
    }

    public void setAudioSessionId(int sessionId) {
    	mMediaPlayer.setAudioSessionId(sessionId);
    }

    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }
    
    public boolean isPlaying() {
    	return mMediaPlayer.isPlaying();
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	switch (what) {
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            Log.d(TAG, "MEDIA_ERROR_SERVER_DIED: ");
            mIsInitialized = false;
            // The dead player is released and initialize builds a new one with the same listeners,
            // so the caller must set a data source again once SERVER_DIED arrives two seconds
            // later.
            mMediaPlayer.release();
            // Recreate the player and notify the handler after a delay
            initialize();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(SERVER_DIED), 2000);
            // Returning true tells MediaPlayer the error was handled, so onCompletion is not
            // called for it.
            return true;
        default:
            Log.d(TAG, "Error: " + what + ", " + extra);
            stop();
            break;
        }
        // Returning false lets MediaPlayer go on to call onCompletion, so after stop has reset the
        // player the handler also receives TRACK_ENDED.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    	mHandler.sendEmptyMessage(PREPARED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	mHandler.sendEmptyMessage(TRACK_ENDED);
    }
    
    private OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange");
        	// The focus change code is carried in arg1 of the FOCUSCHANGE message.
        	mHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }        
    };
}
