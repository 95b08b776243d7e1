/*
 * Lets the user pick the tracks that belong to one album and stores the picks in the "album_music"
 * database table and in a static list of music objects. The album id and the starting selection
 * come in as intent extras, and a handler draws the selection as a strip of item views one second
 * after creation. Adding and removing run in background tasks: they look the track up in the
 * MediaStore, write or delete the table row and update the static list. Back on the main thread,
 * the task adds or removes the matching view, refreshes any open track and folder fragments, and
 * updates the count label.
 */
package kr.co.cyroza.gallery.droid.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MusicObject;

public class MusicMainActivity extends SherlockFragmentActivity {

	public static final String TAG = "MusicMainActivity";

	private static final int INDEX_ID = 0;
	private static final int INDEX_TITLE = 1;

	/**
	 * The album every insert and delete is keyed by; it is -1 when the intent carries no album id.
	 */
	private static long album_id;
	/**
	 * The selected tracks as MusicObject instances. The field is static, so fragments that call
	 * isSelectedMusic read the same list; it stays null until the intent supplies one or the first
	 * add succeeds.
	 */
	private static ArrayList<Parcelable> musicList = null;

	private LayoutInflater mInflater;
	private LinearLayout mMusicList;
	private TextView mTextInfo;
	/**
	 * Built in addMusicView so each item is as wide as the strip is high. addMusicItem reuses it,
	 * so it has to be set before any item is added.
	 */
	private LinearLayout.LayoutParams mItemLayoutParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Basic_Detail);
		super.onCreate(savedInstanceState);

		album_id = getIntent().getLongExtra("EXTRA_ALBUM_ID", -1);
		musicList = getIntent().getParcelableArrayListExtra("EXTRA_MUSIC_LIST");
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.music_main_activity);

		mMusicList = (LinearLayout) findViewById(R.id.musicList);
		mTextInfo = (TextView) findViewById(R.id.textInfo);

		// addMusicView reads the strip's height, which is zero until layout has run; the
		// one-second delay gives layout time to happen first.
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back first closes an album track list overlaid by showTracks; it leaves the activity only
	 * when no such list is showing.
	 */
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TracksFragment.TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		} else {
			super.onBackPressed();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			addMusicView();
		}
	};

	/**
	 * Overlays a per-album track list on R.id.frame under TracksFragment.TAG, the tag that
	 * onBackPressed and refresh use to find it.
	 */
	public static void showTracks(FragmentManager fmanager, long albumId, String albumTitle, String artistName) {
		TracksFragment tracks = TracksFragment.newInstance(albumId, albumTitle, artistName);
		fmanager.beginTransaction().add(R.id.frame, tracks, TracksFragment.TAG).commit();
	}

	/**
	 * Get fragment tag assigned by fragment pager adapter if adapter is null,
	 * fragment will not be found or refresh
	 * 
	 * @param pos
	 *            - position of fragment under view pager
	 */
	private String getFragmentTag(int pos) {
		// Rebuilds the tag FragmentPagerAdapter gives its pages, for example "android:switcher:"
		// plus the pager id plus ":3" for the folder page, so those pages can be found through the
		// activity's fragment manager.
		return "android:switcher:" + R.id.pager + ":" + pos;
	}

	/**
	 * Re-reads check states in the tracks page (position 0), the folder page (position 3) and any
	 * overlaid album track list so each reflects the latest add or delete; any of them that has
	 * not been created is skipped.
	 */
	public void refresh() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag(0));
		if (fragment != null) {
			((TracksFragment) fragment).refresh();
		}

		fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag(3));
		if (fragment != null) {
			((MusicFolderFragment) fragment).refresh();
		}

		fragment = getSupportFragmentManager().findFragmentByTag(TracksFragment.TAG);
		if (fragment != null) {
			((TracksFragment) fragment).refresh();
		}
	}

	private void addMusicView() {
		// Width equals the strip's current height, so every item comes out square.
		mItemLayoutParams = new LinearLayout.LayoutParams(mMusicList.getHeight(), LinearLayout.LayoutParams.MATCH_PARENT);
		if (musicList != null) {
			for (Parcelable obj : musicList) {
				MusicObject item = (MusicObject) obj;
				addMusicItem(item._id, item.title);
			}
			// The label shows how many views the strip holds, not the list size.
			mTextInfo.setText(getString(R.string.music_selected_info, String.valueOf(mMusicList.getChildCount())));
		}
	}

	/**
	 * Linear scan by MediaStore id; returns false while no list exists.
	 */
	public boolean isSelectedMusic(long id) {
		if (musicList != null) {
			for (Parcelable obj : musicList) {
				MusicObject item = (MusicObject) obj;
				if (item._id == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same scan, matched on the track's file path instead of its id.
	 */
	public boolean isSelectedMusic(String data) {
		if (musicList != null) {
			for (Parcelable obj : musicList) {
				MusicObject item = (MusicObject) obj;
				if (item.data.equals(data)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The row and its delete button both carry the track id: the button passes its tag to delete,
	 * and deleteTask later finds the row by the row's tag.
	 */
	private void addMusicItem(long id, String title) {
		final View view = mInflater.inflate(R.layout.music_add_item, null);
		view.setTag(id);

		final View btnDelete = view.findViewById(R.id.btn_delete);
		btnDelete.setTag(id);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete((Long) v.getTag());
			}

		});
		TextView tv = (TextView) view.findViewById(R.id.track_name);
		tv.setText(title);
		mMusicList.addView(view, mMusicList.getChildCount(), mItemLayoutParams);
	}

	/**
	 * The param is either a Long MediaStore id or a String file path; addMusic picks the lookup
	 * from its type.
	 */
	public void add(Object param) {
		new addTask().execute(param);
	}

	public void delete(Object param) {
		new deleteTask().execute(param);
	}

	/**
	 * Runs on the worker thread. It returns the {id, title} pair when the insert succeeded, or
	 * null when the track is not in the MediaStore or the insert fails (returns -1 or throws), so
	 * that onPostExecute draws nothing.
	 */
	private String[] addMusic(Object param) {
		String[] mediaInfo = null;
		if (param instanceof String) {
			mediaInfo = selectMediaInfo(param.toString());
		} else {
			mediaInfo = selectMediaInfo((Long) param);
		}

		if (mediaInfo != null) {
			long music_id = Long.valueOf(mediaInfo[INDEX_ID]);
			ContentValues values = new ContentValues();
			values.put("album_id", album_id);
			values.put("music_id", music_id);
			values.put("music_title", mediaInfo[INDEX_TITLE]);

			DBAdapter adapter = new DBAdapter(getApplicationContext());
			long rowid = -1;
			try {
				adapter.open();
				adapter.beginTransaction();
				rowid = adapter.insert("album_music", values);
				adapter.setTransactionSuccessful();
			} catch (Exception e) {
				Log.w(TAG, e);
			} finally {
				adapter.endTransaction();
				adapter.close();
			}

			// A rowid of -1 means the insert did not happen, so null is returned and the list is
			// left unchanged.
			if (rowid == -1) {
				mediaInfo = null;
			} else {
				if (musicList == null) {
					musicList = new ArrayList<Parcelable>();
				}
				// The list grows only after a row was written, which keeps it in step with the
				// table.
				musicList.add(MusicObject.selectMusic(getApplicationContext(), music_id));
			}
		}
		return mediaInfo;
	}

	/**
	 * Deletes this album's row for the track and returns true only when at least one row went
	 * away. In that case the first list entry with the same id is dropped as well.
	 */
	public boolean deleteMusic(long music_id) {
		boolean chk = false;
		DBAdapter adapter = new DBAdapter(getApplicationContext());
		try {
			adapter.open();
			adapter.beginTransaction();
			int cnt = adapter.delete("album_music", "album_id=? and music_id = ? ",
					new String[] { String.valueOf(album_id), String.valueOf(music_id) });
			adapter.setTransactionSuccessful();
			if (cnt > 0) {
				chk = true;
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			adapter.endTransaction();
			adapter.close();
		}

		if (chk) {
			for (Parcelable obj : musicList) {
				MusicObject item = (MusicObject) obj;
				if (item._id == music_id) {
					musicList.remove(obj);
					// Stopping right after the removal keeps the for-each from continuing over a
					// list it just changed.
					break;
				}
			}
		}
		return chk;
	}

	/**
	 * Returns the first matching row's columns in projection order, so INDEX_ID and INDEX_TITLE
	 * index into it. Returns null when nothing matches or the query throws.
	 */
	private String[] selectMediaInfo(long music_id) {
		String[] mediaInfo = null;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE },
					MediaStore.Audio.Media._ID + " = ? ", new String[] { String.valueOf(music_id) }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					mediaInfo = new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						mediaInfo[i] = cursor.getString(i);
					}
					break;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
		}
		return mediaInfo;
	}

	/**
	 * Same lookup, matched on the file path column.
	 */
	private String[] selectMediaInfo(String data) {
		String[] mediaInfo = null;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE },
					MediaStore.Audio.Media.DATA + " = ? ", new String[] { data }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					mediaInfo = new String[cursor.getColumnCount()];
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						mediaInfo[i] = cursor.getString(i);
					}
					break;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
		}
		return mediaInfo;
	}

	/**
	 * Runs the database and MediaStore work off the main thread; view updates happen in
	 * onPostExecute.
	 */
	private class addTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return addMusic(params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			String[] mediaInfo = (String[]) result;
			if (mediaInfo != null) {
				addMusicItem(Long.valueOf(mediaInfo[INDEX_ID]), mediaInfo[INDEX_TITLE]);
				refresh();
				mTextInfo.setText(getString(R.string.music_selected_info, String.valueOf(mMusicList.getChildCount())));
			}
		}

	}

	private class deleteTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Kept so onPostExecute can find the row to remove. It is -1 when a path lookup finds
		 * nothing, and deleteMusic then returns false.
		 */
		long music_id;

		@Override
		protected Boolean doInBackground(Object... params) {
			if (params[0] instanceof String) {
				String[] mediaInfo = selectMediaInfo(params[0].toString());
				music_id = mediaInfo == null ? -1 : Long.valueOf(mediaInfo[INDEX_ID]);
			} else {
				music_id = (Long) params[0];
			}
			return deleteMusic(music_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				int cnt = mMusicList.getChildCount();
				for (int i = 0; i < cnt; i++) {
					View view = mMusicList.getChildAt(i);
					if (view.getTag() != null) {
						// Row tags are the Long ids set in addMusicItem.
						if ((Long) view.getTag() == music_id) {
							mMusicList.removeViewAt(i);
							break;
						}
					}
				}
				refresh();
				mTextInfo.setText(getString(R.string.music_selected_info, String.valueOf(mMusicList.getChildCount())));
			}
		}

	}

}
