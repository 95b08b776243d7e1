/*
 * Records a voice memo for one media item in a dialog, keeps the time display ticking, and stores
 * the finished recording in the database. The record button toggles between start() and
 * stop(true), and the public state field decides which one runs. start() runs prepare() and
 * MediaRecorder.start() on an AsyncTask worker while the UI changes on the main thread. stop(),
 * save(), refreshTime() and onInfo() talk to the dialog through mMediaplayerHandler messages using
 * the int codes below. checkDir() runs once in the constructor, and a failure there leaves state
 * at ERROR, which makes record clicks do nothing.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.FileManager;

public class PopupVoiceRecorder implements View.OnClickListener,
        MediaRecorder.OnInfoListener {

	/**
	 * Message codes for mMediaplayerHandler's msg.what, separate from the State enum.
	 */
	public static final int PREPARED = 0;
	public static final int RECORDING = 1;
	public static final int STOP = 2;
	public static final int PAUSE = 3;
	public static final int SAVING = 4;
	public static final int SAVED = 5;
	public enum State {
		RECORDING, PAUSE, STOP, ERROR, CANCEL
	};

	private static final String TAG = "PopupVoiceRecorder";
	private final Context mContext;
	private final MonteDialog mDialog;
	private final Button mRecOnOff;
	private final TextView mRecTime;
	private final ImageButton mCancelBtn, mRecordBtn;

	public State state;

	private MediaRecorder mRecorder = null;
	private long startTime = 0;
	private final long maxDuration = 5 * 60 * 1000;
	private final MediaObject mItem;

	private ProgressDialog mProgress = null;
	
	public PopupVoiceRecorder(Context c, int actionId, MediaObject item) {
		mContext = c;
		mDialog = new MonteDialog(mContext, true,true);
		mDialog.setView(R.layout.popup_voicerecorder,
				R.string.action_voicememo);
		mItem = item;

		mRecOnOff = (Button) mDialog.findViewById(R.id.rec_onoff);
		mRecTime = (TextView) mDialog.findViewById(R.id.rec_time);

		mCancelBtn = (ImageButton) mDialog.findViewById(R.id.cancel);
		mRecordBtn = (ImageButton) mDialog.findViewById(R.id.record);

		mCancelBtn.setOnClickListener(this);
		mRecordBtn.setOnClickListener(this);

		// CANCEL doubles as the idle starting state, so the first record click calls start().
		state = State.CANCEL;

		checkDir();
	}

	public void show() {
		mDialog.show();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			state = State.CANCEL;
			mDialog.dismiss();
			break;
		case R.id.record:
			if (state != State.ERROR) {
				if (state == State.PAUSE || state == State.STOP || state == State.CANCEL) {
					start();
					// Cancel is hidden once recording starts, so the only way out is the record
					// button, which now stops and saves.
					mCancelBtn.setVisibility(View.GONE);
				}
				else if (state == State.RECORDING) {
					stop(true);
				}
			}
		
			break;
		default:
			break;
		}
	}


	private void checkDir() {
		try {
			// Makes sure external storage is mounted and the memo file's parent directory exists;
			// any failure becomes a toast plus State.ERROR.
			String status = Environment.getExternalStorageState();
			if (!status.equals(Environment.MEDIA_MOUNTED)) {
				throw new IOException("SD Card is not mounted." + "  It is "
						+ status + ".");
			}

			File directory = new File(mItem.getVoiceMemoPath(mContext))
					.getParentFile();
			if (!directory.exists() && !directory.mkdirs()) {
				throw new IOException("Path to file could not be created.");
			}
		} catch (IOException e) {
			state = State.ERROR;
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void start() {
		new AsyncPrepareTask().execute();
	}

	private class AsyncPrepareTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread; a failure in prepare() or in start() turns into false, which
			// onPostExecute turns into ERROR.
			boolean result = prepare();
			if (result) {
				try {
					mRecorder.start();
				} catch (Exception e) {
					result = false;
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be dismissed while recording; reset() turns this back on.
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mRecordBtn.setImageResource(R.drawable.btn_voice_stop);
			mRecOnOff.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_rec_on, 0, 0, 0);
			mRecOnOff.setTextColor(mContext.getResources().getColor(
					R.color.rec_foreground));
			mRecTime.setText(stringForTime(0));

			// State is set to RECORDING before the recorder has actually started, so refreshTime()
			// already ticks; if start fails, onPostExecute moves the state to ERROR, which stops
			// the ticking.
			state = State.RECORDING;
			startTime = new Date().getTime();
			refreshTime();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				state = State.ERROR;
				reset();
			}
		}
	}

	private boolean prepare() {
		try {
			// The recorder is reused through reset() after the first run and only rebuilt after
			// release() has set it to null.
			if (mRecorder == null) {
				mRecorder = new MediaRecorder();
			} else {
				mRecorder.reset();
			}
			mRecorder.setOnInfoListener(this);

			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mItem.getVoiceMemoPath(mContext));
			// 5 * 60 * 1000 = 300000 ms; when this is reached, onInfo() stops and saves.
			mRecorder.setMaxDuration((int) maxDuration);
			mRecorder.prepare();
		} catch (final Exception e) {
			Log.w(TAG, e);
			state = State.ERROR;
			// prepare runs on the task's worker thread: the toast is shown on the UI thread
			mMediaplayerHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Built with no Looper argument, so it delivers on the thread that constructed this object;
	 * message order is what guarantees SAVING creates mProgress before SAVED dismisses it.
	 */
	private Handler mMediaplayerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECORDING:
				refreshTime();
				break;
			case STOP:
				mDialog.dismiss();
				break;
			case SAVING:
				mProgress = showProgressDialog(mContext);
				break;
			case SAVED:
				mProgress.dismiss();
				break;
			default:
				break;
			}
		}

	};

	private void stop(boolean save) {
		try {
			// If stop throws, nothing is saved and a failure toast is shown, but the dialog is
			// still reset and dismissed.
			mRecorder.stop();
		} catch (Exception e) {
			Log.w(TAG, e);
			save = false;
			Toast.makeText(mContext, R.string.failed, Toast.LENGTH_LONG).show();
		}

		if (save) {
			save();
		}
		reset();
		state = State.STOP;
		// STOP dismisses the dialog through the handler after save() has queued SAVING.
		mMediaplayerHandler.sendEmptyMessage(STOP);
	}

	private void reset() {
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		mRecOnOff.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_rec_off, 0, 0, 0);
		mRecOnOff.setTextColor(mContext.getResources().getColor(
				R.color.basic_foreground));
		mRecordBtn.setImageResource(R.drawable.btn_voice_record);
	}

	private void save() {
		FileInputStream in = null;
		BufferedInputStream bio = null;
		DBAdapter db = null;
		// SAVING is only queued here, so the progress dialog is shown when the handler next runs.
		mMediaplayerHandler.sendEmptyMessage(SAVING);
		String path = mItem.getVoiceMemoPath(mContext);
		File file = new File(path);
		// The buffer is sized from the file's current length, so the whole recording is read into
		// memory before it is stored.
		byte[] b = new byte[(int) file.length()];
		try {
			in = new FileInputStream(file);
			bio = new BufferedInputStream(in);

			bio.read(b);

			db = new DBAdapter(mContext);
			db.open();
			if (!mItem.updateVoiceMemo(db, b))
				Toast.makeText(mContext, R.string.failed, Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			Log.w(TAG, e);
			Toast.makeText(mContext, R.string.failed, Toast.LENGTH_LONG).show();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}

			if (bio != null)
				try {
					bio.close();
				} catch (IOException e) {
				}

			if (db != null)
				db.close();
			
			// SAVED is delayed by 1000 ms so it lands after SAVING has created mProgress.
			mMediaplayerHandler.sendEmptyMessageDelayed(SAVED, 1000);
		}
	}

	public void deleteFile() {
		FileManager.deleteFile(mItem.getVoiceMemoPath(mContext));
	}

	private void refreshTime() {
		if (state == State.RECORDING) {
			mRecTime.setText(stringForTime(new Date().getTime() - startTime));

			// Reschedules itself every 10 ms while RECORDING, and removeMessages drops any pending
			// tick so that a call from onPreExecute and a call from the handler do not start two
			// chains.
			Message msg = mMediaplayerHandler.obtainMessage(RECORDING);

			mMediaplayerHandler.removeMessages(RECORDING);
			mMediaplayerHandler.sendMessageDelayed(msg, 10);
		}
	}

	public void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Formats as minutes:seconds:hundredths; e.g. 65432 ms gives totalSeconds 65 and hundredths
	 * 6543 % 100 = 43, so the result is "01:05:43". Minutes wrap at 60.
	 */
	private String stringForTime(long timeMs) {
		int totalSeconds = (int) timeMs / 1000;
		int millseconds = ((int) timeMs / 10) % 100;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		return String.format("%02d:%02d:%02d", minutes, seconds, millseconds)
				.toString();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
	}

	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			// Shows the cap exactly, e.g. 300000 ms is "05:00:00", rather than the last tick.
			mRecTime.setText(stringForTime(maxDuration));
			stop(true);
		}
	}

	private static ProgressDialog showProgressDialog(Context c) {
		ProgressDialog dialog = new ProgressDialog(c);
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.setMessage(c.getString(R.string.progress_message));
		dialog.show();
		return dialog;
	}
}
