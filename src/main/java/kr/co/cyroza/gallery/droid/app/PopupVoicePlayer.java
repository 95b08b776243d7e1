/*
 * Plays a voice memo that is stored as bytes in the database for one MediaObject, with buttons to
 * play or pause, re-record, export, delete and close. The constructor writes those bytes to the
 * file at voicePath through createFile. prepare then gives that path to a MultiPlayer, whose
 * events arrive on mMediaplayerHandler. The State field drives the play button and moves through
 * start, pause, stop and the TRACK_ENDED message; ERROR makes play clicks do nothing. While
 * playing, the progress bar is refreshed by REFRESH messages that the handler queues again and
 * again. Callers read openRecorder after dismissal, and can call release() and deleteFile() to
 * free the player and remove the written file.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.io.FileOutputStream;
import java.io.IOException;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.ui.MovieTimeBar;
import kr.co.cyroza.gallery.droid.ui.MultiPlayer;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class PopupVoicePlayer implements View.OnClickListener, MovieTimeBar.Listener {
	private static final String TAG = "PopupVoicePlay";
	
    private enum State{
	    PLAY,PAUSE,STOP,ERROR
    }

	private final ImageButton mPlay;
	private final ImageButton mRecord;
	private final ImageButton mExport;
	private final ImageButton mDelete;
	private final ImageButton mCancel;
	private final MovieTimeBar mPlayBar;
	
	private final Context mContext;
    private final MonteDialog mDialog;
	private final MediaObject mItem;
	private final String voicePath;
	/**
	 * Set to null by release(); setProgress returns 0 in that case.
	 */
	private MultiPlayer mPlayer;
	
	/**
	 * Starts as STOP. A failure in createFile or prepare sets it to ERROR.
	 */
	private State state;
	
	/**
	 * Left true only when the dialog was closed with the record button.
	 */
	public boolean openRecorder = false;
	
	public PopupVoicePlayer(Context c, int viewID,MediaObject item) {
		mContext = c;
		mDialog = new MonteDialog(mContext,true,true);
		mDialog.setView(R.layout.popup_voiceplayer, R.string.action_play_voicememo);
		mItem = item;
		voicePath = mItem.getVoiceMemoPath(mContext);
		
		mPlay = (ImageButton) mDialog.findViewById(R.id.play);
		mRecord = (ImageButton) mDialog.findViewById(R.id.record);
		mExport = (ImageButton) mDialog.findViewById(R.id.export);
		mDelete = (ImageButton) mDialog.findViewById(R.id.delete);
		mCancel = (ImageButton) mDialog.findViewById(R.id.cancel);
		
		mPlay.setOnClickListener(this);
		mRecord.setOnClickListener(this);
		mExport.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		mPlayBar = (MovieTimeBar) mDialog.findViewById(R.id.movie_bottom_overlay);
		
		mPlayBar.setListener(this);
		mPlayer = new MultiPlayer(mContext);
		mPlayer.setHandler(mMediaplayerHandler);
		state = State.STOP;
		prepare();

	}

    public void show() {
    	mDialog.show();
    }
    @Override
	public void onClick(View v) {
    	// Cleared on every click, so only the record branch leaves it set.
    	openRecorder = false;
		switch (v.getId()) {
		case R.id.cancel:
			if(state == State.PLAY)
				stop();
			mDialog.dismiss();
			break;
		case R.id.record:
			if(state == State.PLAY)
				stop();
			openRecorder = true;
			mDialog.dismiss();
			break;
		case R.id.play:
			if(state == State.ERROR)
				break;
			// Play toggles: STOP or PAUSE starts playback, PLAY pauses it.
			if(state == State.STOP || state == State.PAUSE)
				start();
			else if(state == State.PLAY)
				pause();
			break;
		case R.id.export:
			if(state == State.PLAY)
				pause();
			export();
			break;
		case R.id.delete:
			if(state == State.PLAY)
				pause();
			delete();
			break;
		}
	}
    private void delete() {
		// Asks for confirmation first. Only OK clears the memo in the database and then closes
		// this player too; Cancel leaves the player open.
		final MonteDialog md = new MonteDialog(mContext, false);
		md.setTitle(R.string.delete);
		// The label plus a trailing space is passed as the format argument of the confirmation
		// message.
		String msg = new StringBuilder().append(mContext.getString(R.string.action_voicememo)).append(
				" ").toString();
		md.setMessage(mContext.getString(R.string.delete_file_confirm, msg));
		md.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		md.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteVoice();
				mDialog.dismiss();
			}
		});
		md.show();
	}
    
    /**
     * While playing, back and outside touches cannot cancel the dialog; only TRACK_ENDED turns
     * cancelling back on, and pause() does not.
     */
    private void start(){
		state = State.PLAY;
		mPlayer.start();
		// setProgress returns the remaining time, which queueNextRefresh caps at 500 for the first
		// delay.
		queueNextRefresh(setProgress());
		mPlay.setImageResource(R.drawable.btn_voice_pause);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
    }
    private void pause(){
    	state = State.PAUSE;
    	mPlayer.pause();
    	mPlay.setImageResource(R.drawable.btn_voice_play);
    }
    /**
     * Resets only the state, the bar (via endTime) and the icon; it makes no call on the player.
     * The handler also runs it on TRACK_ENDED.
     */
    private void stop(){
    	state = State.STOP;
    	mPlayBar.endTime();
    	mPlay.setImageResource(R.drawable.btn_voice_play);
    }
	/**
	 * Writes the stored bytes to voicePath, replacing any existing file. A failure sets ERROR and
	 * shows the exception message as a long toast. The stream and adapter are closed in finally,
	 * and errors from closing the stream are ignored.
	 */
	private void createFile() {
		DBAdapter adapter = null;
		FileOutputStream out = null;
		try {
			adapter = new DBAdapter(mContext);
			adapter.open();
			byte[] b = mItem.seletVoiceMemo(adapter);
			out = new FileOutputStream(voicePath);
			out.write(b);
		} catch (Exception ex) {
			Log.w(TAG, ex);
			state = State.ERROR;
			android.widget.Toast.makeText(mContext, ex.getMessage(),
					android.widget.Toast.LENGTH_LONG).show();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			if (adapter != null)
				adapter.close();
		}
	}
    
    public void export(){
		// The folder picker starts at the default-folder setting, or at GalleryUtils.DEFAULT_PATH
		// when that is unset.
		final PopupNewFolder popup = new PopupNewFolder(mContext, R.id.action_select_folder, R.string.select_a_folder);
		popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(popup.success){
					// Folder "/a/b" and title "trip" give "/a/b/trip.amr". The confirmation dialog
					// appears only when exportFile returns non-null.
					String tPath = new StringBuilder().append(popup.getPath()).append("/").append(mItem.mTitle).append(".amr").toString();
					if(FileManager.exportFile(voicePath, tPath) != null){					
						final MonteDialog msgDlg= new MonteDialog(mContext);
						msgDlg.setTitle(R.string.export);
						msgDlg.setMessage(mContext.getString(R.string.information_export,tPath));
						msgDlg.setNegativeButton(R.string.close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										msgDlg.dismiss();
									}
								});
						msgDlg.show();
					}
				}
			}
		});
		String path = SettingValue.getStringValue(mContext, R.string.setting_default_folder_location_key,GalleryUtils.DEFAULT_PATH);
		popup.show(path);
    }
    
    /**
     * Removes only the file at voicePath; the copy in the database is kept.
     */
    public void deleteFile() {
    	FileManager.deleteFile(voicePath);
    }
    /**
     * Clears the database copy by writing null; the file at voicePath stays until deleteFile runs.
     */
    private void deleteVoice(){
		DBAdapter adapter = null;
		try {
			adapter = new DBAdapter(mContext);
			adapter.open();
			mItem.updateVoiceMemo(adapter, null);
		} catch (Exception ex) {
			Log.w(TAG, ex);
		} finally {
			if (adapter != null)
				adapter.close();
		}
    }
    private void prepare(){
    	// The file must be written before the player reads it. prepare still runs after createFile
    	// sets ERROR, and the state is left as ERROR.
    	createFile();
		try {			
			// The ACTION_FADE constants equal FADEOUT and FADEIN (5 and 6). So this drops a
			// pending fade-out and starts a fade-in on the same handler. From the initial volume
			// of 1.0 the fade-in step just sets the volume back to 1.0.
			mMediaplayerHandler.removeMessages(ACTION_FADE_OUT);
			mMediaplayerHandler.sendEmptyMessage(ACTION_FADE_IN);
			mPlayer.setDataSourceAsync(voicePath);
		} catch (Exception e) {
			Log.w(TAG, e);
			state = State.ERROR;
			android.widget.Toast.makeText(mContext, e.getMessage(),
					android.widget.Toast.LENGTH_LONG).show();
		}
    }
	@Override
	public void onScrubbingStart() {
	}
	@Override
	public void onScrubbingMove(int time) {
		// Each move seeks at once; scrub start and end need no work.
		mPlayer.seek(time);
	}
	@Override
	public void onScrubbingEnd(int time) {
	}

	/**
	 * Returns duration minus position: for example, 1200 out of 5000 gives 3800.
	 */
	private int setProgress() {
		if (mPlayer == null) {
			return 0;
		}
		int position = mPlayer.position();
		int duration = mPlayer.duration();
		mPlayBar.setTime(position,duration);
		int remaining = duration - position;
		return remaining;
	}
	/**
	 * Queues only while in PLAY and removes any pending REFRESH, so at most one is waiting. The
	 * delay is min(remaining, 500): 3800 gives 500, while 300 gives 300 to land near the end.
	 */
	private void queueNextRefresh(long delay) {
		if (state == State.PLAY) {
			Message msg = mMediaplayerHandler.obtainMessage(REFRESH);
	        mMediaplayerHandler.removeMessages(REFRESH);
			mMediaplayerHandler.sendMessageDelayed(msg, delay >= 500 ? 500 : delay);
		}
	}
    /**
     * Frees the player once. Afterwards setProgress returns 0.
     */
    public void release(){
    	if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
    }
	/**
	 * Codes for msg.what. REFRESH and the two fade codes are sent within this class. The others
	 * are not sent here; they come through the MultiPlayer, which was given this handler.
	 */
	private static final int REFRESH = 0;
	private static final int TRACK_ENDED = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int FOCUSCHANGE = 4;
	private static final int FADEOUT = 5;
	private static final int FADEIN = 6;
	private static final int ACTION_FADE_OUT = 5;
	private static final int ACTION_FADE_IN = 6;

	/**
	 * mCurrentVolume is shared by the fade steps, so a fade-in continues from wherever a fade-out
	 * stopped.
	 */
	private Handler mMediaplayerHandler = new Handler() {
		float mCurrentVolume = 1.0f;

		@Override
		public void handleMessage(Message msg) {
			long refreshTime;
			switch (msg.what) {
			case FADEOUT:
				// Steps down by 0.05 every 10 ms and clamps at 0.2; from 1.0 that is about 16
				// steps.
				mCurrentVolume -= .05f;
				if (mCurrentVolume > .2f) {
					mMediaplayerHandler.sendEmptyMessageDelayed(FADEOUT, 10);
				} else {
					mCurrentVolume = .2f;
				}
				mPlayer.setVolume(mCurrentVolume);
				break;
			case FADEIN:
				// Steps up by 0.01 every 10 ms and clamps at 1.0; from 0.2 that is about 80 steps,
				// roughly 800 ms.
				mCurrentVolume += .01f;
				if (mCurrentVolume < 1.0f) {
					mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
				} else {
					mCurrentVolume = 1.0f;
				}
				mPlayer.setVolume(mCurrentVolume);
				break;
			case REFRESH:
				// The refresh chain ends once the player is not playing; start() begins a new one.
				if (mPlayer.isPlaying()) {
					refreshTime = setProgress();
					
					queueNextRefresh(refreshTime);
				}
				break;
			case TRACK_ENDED:
				// Also turns back on the cancel behaviour that start() disabled.
				stop();
				mDialog.setCancelable(true);
				mDialog.setCanceledOnTouchOutside(true);
				break;
			case SHOW_PROGRESS:
				// Shows position 0 with the full duration.
				mPlayBar.setTime(0,mPlayer.duration());
				break;
			case FOCUSCHANGE:
				switch (msg.arg1) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// duck: fade the volume down instead of pausing
					mMediaplayerHandler.removeMessages(FADEIN);
					mMediaplayerHandler.sendEmptyMessage(FADEOUT);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.d(TAG,
							"AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
					// Pauses the player only; the state field and the play icon are not changed.
					mPlayer.pause();
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					Log.d(TAG,
							"AudioFocus: received AUDIOFOCUS_LOSS");
					mPlayer.pause();
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.d(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
					break;
				default:
					Log.d(TAG, "Unknown audio focus change code");
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Forwards to the inner dialog; a caller can read openRecorder from this listener.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener li){
		mDialog.setOnDismissListener(li);
	}
}
