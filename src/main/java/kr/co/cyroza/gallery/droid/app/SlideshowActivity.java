/*
 * Runs a full-screen slideshow by adding one of four effect fragments and handing it the
 * activity's intent extras (interval, effect index, option bits). Launched from the album tab, it
 * reads those values and a music list from the album's database row and sets up a MultiPlayer for
 * background music. Launched from elsewhere, it builds the same extras from saved settings
 * instead. A single handler receives player events and runs the volume fades; onDestroy clears
 * that handler and releases the player.
 */
package kr.co.cyroza.gallery.droid.app;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MusicObject;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MultiPlayer;

public class SlideshowActivity extends FragmentActivity {

	public static final String EXTRA_MUSIC = "extra_music";
	public static final String EXTRA_OPTIONS = "extra_options";
	public static final String EXTRA_INTERVAL = "extra_interval";
	public static final String EXTRA_START_POSITION = "extra_start_position";
	public static final String INDEX_SLIDESHOW = "index_slideshow";
	public static final String EXTRA_PARAMS = "extra_params";
	public static final String EXTRA_FRAGMENT_INDEX = "extra_fragment_index";

	public static final int INDEX_SLIDESHOW_1 = 0;
	public static final int INDEX_SLIDESHOW_2 = 1;
	public static final int INDEX_SLIDESHOW_3 = 2;
	public static final int INDEX_SLIDESHOW_4 = 3;

	private static final String TAG = "SlideshowActivity";

	/**
	 * Built by openFragment as INDEX_SLIDESHOW plus the effect index, e.g. "index_slideshow2" for
	 * INDEX_SLIDESHOW_3; onDestroy and onBackPressed look up the active fragment with it.
	 */
	private String mFragmentTag = "";
	private MultiPlayer mPlayer;
	private ArrayList<MusicObject> mMusicList = null;
	/**
	 * Starts at -1 so the first musicPrepare call advances it to 0, the first track.
	 */
	private int mCurrentMusicIndex = -1;

	private View mRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		mRoot = findViewById(R.id.frame);

		// Needs mRoot, so it must run after setContentView and findViewById.
		hideSystemUi();

		// Check if Slideshow get started from Album TAB Fragment
		if (getIntent().getIntExtra(EXTRA_FRAGMENT_INDEX, -1) == R.string.tab_title_album) {
			Bundle args = getIntent().getBundleExtra(EXTRA_PARAMS);
			long album_id = args.getLong("key");
			getAlbumInfo(album_id);

			// The player is created after getAlbumInfo, so mMusicList is already filled when
			// initMusic checks it.
			mPlayer = new MultiPlayer(getApplicationContext());
			mPlayer.setHandler(mMediaplayerHandler);
			initMusic();
		} else {
			// Bit flags: repeat sets 8 and stop-by-tapping sets 0x10, so with both enabled options
			// is 0x18 (24).
			int options = 0;
			//get option - repeat
			if (SettingValue.getIntValue(getApplicationContext(), R.string.setting_repeat_key, 1) == 1) {
				options |= 8;
			}
			//get option - stop by tapping on screen
			if (SettingValue.getIntValue(getApplicationContext(), R.string.setting_stop_by_tapping_key, 0) == 1) {
				options |= 0x10;
			}
			//get picture change interval sec
			getIntent().putExtra(
					EXTRA_INTERVAL,
					SettingValue.getIntValue(getApplicationContext(),
							R.string.setting_interval_key,
							2));
			//get slideshow effect type
			getIntent().putExtra(
					INDEX_SLIDESHOW,
					SettingValue.getIntValue(getApplicationContext(),
							R.string.setting_effect_key,
							0));
			//get options
			getIntent().putExtra(EXTRA_OPTIONS, options);
		}

		// In the settings branch INDEX_SLIDESHOW is always written, defaulting to 0.
		// INDEX_SLIDESHOW_4 is used only when the album row was not found or could not be read.
		openFragment(getIntent().getExtras(),
				getIntent().getIntExtra(INDEX_SLIDESHOW, INDEX_SLIDESHOW_4));
	}

	/**
	 * Low-profile mode dims the system bars; it is applied only on API 14 and later, where
	 * setSystemUiVisibility exists.
	 */
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * Each case adds its fragment only when no fragment with the same tag exists, so a fragment
	 * the manager already holds under that tag is not added twice. An unknown index falls back to
	 * SlideshowFragment1 but keeps the tag built from that index.
	 */
	public void openFragment(Bundle bundle, int which) {
		mFragmentTag = INDEX_SLIDESHOW + which;
		switch (which) {
		case INDEX_SLIDESHOW_1:
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content,
						SlideshowFragment1.newInstance(bundle), mFragmentTag);
				ft.commit();
			}
			break;
		case INDEX_SLIDESHOW_2:
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content,
						SlideshowFragment2.newInstance(bundle), mFragmentTag);
				ft.commit();
			}
			break;
		case INDEX_SLIDESHOW_3:
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content,
						SlideshowFragment3.newInstance(bundle), mFragmentTag);
				ft.commit();
			}
			break;
		case INDEX_SLIDESHOW_4:
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content,
						SlideshowFragment4.newInstance(bundle), mFragmentTag);
				ft.commit();
			}
			break;
		default:
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content,
						SlideshowFragment1.newInstance(bundle), mFragmentTag);
				ft.commit();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears pending handler messages before releasing the player, so no fade step runs
		// afterward.
		musicStop();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.detach(getSupportFragmentManager().findFragmentByTag(mFragmentTag));
		Field[] fields = getClass().getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {
			if (!Modifier.isStatic(fields[i].getModifiers())) {
			}
		}
	}
	
	/**
	 * Only the first matching row is read. If none matches, the extras stay unset. Any exception
	 * is logged, and mMusicList may stay null, which makes the music methods do nothing; the
	 * cursor and database are closed on every path.
	 */
	private void getAlbumInfo(long album_id) {
		//db 접속
		Cursor cursor = null;
		DBAdapter mydb = new DBAdapter(getApplicationContext());

		try {
			mydb.open();
			cursor = mydb.select("album", new String[] {
					"interval", "effect",
					"options" }, "_id=?",
					new String[] { String.valueOf(album_id) }, null, null,
					null, null);
			if(cursor.moveToNext()) {
				getIntent().putExtra(EXTRA_INTERVAL, cursor.getInt(0));
				getIntent().putExtra(INDEX_SLIDESHOW, cursor.getInt(1));
				getIntent().putExtra(EXTRA_OPTIONS, cursor.getInt(2));
			}
			mMusicList = MusicObject.getAlbumMusicList(getApplicationContext(),
					mydb, album_id);
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
			if(mydb != null)mydb.close();
		}
	}

	/**
	 * Schedules a fade-up on the handler rather than changing the volume directly. Any fade-down
	 * still pending is removed first so the two loops do not alternate.
	 */
	private void initMusic() {
		if (mMusicList != null && mMusicList.size() != 0) {
			mMediaplayerHandler.removeMessages(MultiPlayer.FADEDOWN);
			mMediaplayerHandler.sendEmptyMessage(MultiPlayer.FADEUP);
			mCurrentMusicIndex = -1;
		}
	}

	/**
	 * Advances cyclically: with three tracks, index 2 becomes 3 and wraps to 0. Loading is
	 * asynchronous; the PREPARED message later shows the title and starts playback. A load failure
	 * is logged and shown as a toast, and no next track is tried.
	 */
	public void musicPrepare() {
		if (mMusicList != null && mMusicList.size() != 0) {
			mCurrentMusicIndex++;
			if (mCurrentMusicIndex >= mMusicList.size()) {
				mCurrentMusicIndex = 0;
			}
			String path = mMusicList.get(mCurrentMusicIndex).data;
			try {
				mPlayer.setDataSourceAsync(path);
			} catch (Exception e) {
				Log.w(TAG, e);
				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void musicStop() {
		mMediaplayerHandler.removeCallbacksAndMessages(null);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mMediaplayerHandler = new Handler() {
		// Shared by both fade loops and kept across messages. Because it starts at 1.0, the first
		// fade-up from initMusic goes to 1.01, is clamped back to 1.0, and sets full volume.
		float mCurrentVolume = 1.0f;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MultiPlayer.TRACK_ENDED:
				// prepare next track
				musicPrepare();
				break;
			case MultiPlayer.PREPARED:
				// track prepared
				Toast.makeText(
						getApplicationContext(),
						mMusicList.get(mCurrentMusicIndex).title,
						Toast.LENGTH_LONG).show();
				mPlayer.start();
				break;
			case MultiPlayer.FOCUSCHANGE:
				// AudioFocus
				switch (msg.arg1) {
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.d(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
					mPlayer.start();
					mMediaplayerHandler.removeMessages(MultiPlayer.FADEDOWN);
					mMediaplayerHandler.sendEmptyMessage(MultiPlayer.FADEUP);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					Log.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
					mPlayer.pause();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
					mPlayer.pause();
					break;

				// Ducking lowers the volume instead of pausing, and cancels any fade-up so the two
				// loops do not compete.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					mMediaplayerHandler.removeMessages(MultiPlayer.FADEUP);
					mMediaplayerHandler.sendEmptyMessage(MultiPlayer.FADEDOWN);
					break;
				default:
					Log.d(TAG, "Unknown audio focus change code");
				}
				break;

			case MultiPlayer.FADEUP:
				// fade up
				mCurrentVolume += .01f;
				if (mCurrentVolume < 1.0f) {
					mMediaplayerHandler
							.sendEmptyMessageDelayed(MultiPlayer.FADEUP, 10);
				} else {
					mCurrentVolume = 1.0f;
				}
				mPlayer.setVolume(mCurrentVolume);
				break;
			case MultiPlayer.FADEDOWN:
				// fade down
				mCurrentVolume -= .05f;
				if (mCurrentVolume > .2f) {
					mMediaplayerHandler.sendEmptyMessageDelayed(
							MultiPlayer.FADEDOWN, 10);
				} else {
					mCurrentVolume = .2f;
				}
				mPlayer.setVolume(mCurrentVolume);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// The fragment's result is set before super.onBackPressed finishes the activity, so the
		// caller receives it.
		setResult(((SlideshowFragment) getSupportFragmentManager()
				.findFragmentByTag(mFragmentTag)).getResult());
		super.onBackPressed();
	}
}
