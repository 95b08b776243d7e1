/*
 * Lists audio tracks from the MediaStore with a check mark on each row. With album id 0 it shows
 * every music or podcast item; otherwise it shows one album's tracks under a header whose up area
 * acts as back. query copies the cursor into a string table with one extra column for the check
 * state, taken from the activity's isSelectedMusic. Tapping a row flips the check and asks the
 * activity to add or delete the track, and the activity later calls refresh to query again.
 */
package kr.co.cyroza.gallery.droid.music;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;

public class TracksFragment extends SherlockFragment {

	public static final String TAG = "TracksFragment";

	/**
	 * Indexes into columns and into each mList row; INDEX_CHECK is the extra slot after the five
	 * queried columns.
	 */
	private static final int INDEX__ID = 0;
	private static final int INDEX_ALBUM = 1;
	private static final int INDEX_ARTIST = 2;
	private static final int INDEX_TITLE = 3;
	private static final int INDEX_DATA = 4;
	private static final int INDEX_CHECK = 5;

	private static final String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA };

	private _Adapter adapter;
	private ListView listView;
	private View mUp;
	private View mImageUp;
	private TextView mAlbumTitle;
	private TextView mArtistName;

	/**
	 * One row per track; null when the query matched nothing or failed.
	 */
	private String[][] mList;

	private long mAlbumId;
	/**
	 * Index 0 means unchecked and 1 means checked; the check column stores this index as a string.
	 */
	private final int[] checkBtnResId = new int[] { R.drawable.btn_check_none, R.drawable.btn_check_on };

	public static TracksFragment newInstance(long albumId, String albumTitle, String artistName) {
		TracksFragment f = new TracksFragment();
		Bundle args = new Bundle();
		args.putLong("album_id", albumId);
		args.putString("album_title", albumTitle);
		args.putString("artist_name", artistName);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Album id 0 selects the plain list layout; any other id uses the album layout with the
		// header views found below.
		mAlbumId = getArguments().getLong("album_id");

		// Inflate the layout for this fragment
		View view = inflater.inflate(mAlbumId == 0 ? R.layout.music_list : R.layout.music_album_track, container, false);

		if (mAlbumId != 0) {
			mUp = view.findViewById(R.id.uplayout);
			mImageUp = view.findViewById(R.id.imageUp);

			mArtistName = (TextView) view.findViewById(R.id.artist_name);
			mArtistName.setText(getArguments().getString("artist_name"));

			mAlbumTitle = (TextView) view.findViewById(R.id.album_name);
			mAlbumTitle.setText(getArguments().getString("album_title"));

			mUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}

		listView = (ListView) view.findViewById(R.id.list_main);
		adapter = new _Adapter(getActivity().getApplicationContext());
		listView.setAdapter(adapter);

		refresh();

		return view;
	}

	/**
	 * Must run after onCreateView has created the adapter. It queries again and redraws the list.
	 */
	public void refresh() {
		query(getActivity().getApplicationContext());
		adapter.notifyDataSetChanged();
	}

	/**
	 * For album 42 the filter becomes "(is_music <> 0 or is_podcast <> 0 )  and album_id = 42".
	 */
	private void query(Context context) {
		String where = "(" + MediaStore.Audio.AudioColumns.IS_MUSIC + " <> 0 or "
				+ MediaStore.Audio.AudioColumns.IS_PODCAST + " <> 0 ) ";
		if (mAlbumId != 0) {
			where += " and " + MediaStore.Audio.AudioColumns.ALBUM_ID + " = " + mAlbumId;
		}
		// Cleared first so that an empty or failed query shows zero rows instead of stale ones.
		mList = null;
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where,
				null, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// one extra column holds the check state
					mList = new String[cursor.getCount()][cursor.getColumnCount() + 1];
					int row = 0;
					while (cursor.moveToNext()) {
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							mList[row][i] = cursor.getString(i);
						}
						mList[row][INDEX_CHECK] = "0";
						// Assumes the host is a MusicMainActivity, whose static selection decides
						// the initial check.
						if (((MusicMainActivity) getActivity()).isSelectedMusic(cursor.getLong(INDEX__ID))) {
							mList[row][INDEX_CHECK] = "1";
						}
						row++;
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			Utils.closeSilently(cursor);
		}
	}

	/**
	 * The row's tag is its ViewHolder. The check view holds the state index under R.id.image and
	 * the list position under R.id.save, both set in getView. For example, state 0 becomes
	 * (0+1)%2=1, so the row is checked and the track is added; state 1 becomes 2%2=0, so it is
	 * unchecked and deleted.
	 */
	private class checkListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ImageView chkView = ((ViewHolder) v.getTag()).btnCheck;
			int idx = (Integer) chkView.getTag(R.id.image);
			int pos = (Integer) chkView.getTag(R.id.save);
			idx = ++idx % checkBtnResId.length;
			// Writing the new state back into mList keeps it when the row is recycled or redrawn.
			mList[pos][INDEX_CHECK] = String.valueOf(idx);
			chkView.setImageResource(checkBtnResId[idx]);
			chkView.setTag(R.id.image, idx);
			// The stored id string is turned into a Long so the activity's task treats it as a
			// MediaStore id, not a path.
			if (checkBtnResId[idx] == R.drawable.btn_check_on) {
				((MusicMainActivity) getActivity()).add(new Long(mList[pos][INDEX__ID]));
			} else {
				((MusicMainActivity) getActivity()).delete(new Long(mList[pos][INDEX__ID]));
			}
		}

	}

	private static final class ViewHolder {
		ImageView btnCheck;
		TextView textTrack;
		TextView textArtist;
		TextView textAlbum;
	}

	private class _Adapter extends BaseAdapter {

		private static final int layout = R.layout.music_tracks_item;
		private final LayoutInflater inflater;

		public _Adapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;

			if (convertView == null) {
				view = inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.textTrack = (TextView) view.findViewById(R.id.track_name);
				holder.textArtist = (TextView) view.findViewById(R.id.artist_name);
				holder.textAlbum = (TextView) view.findViewById(R.id.album_name);
				holder.btnCheck = (ImageView) view.findViewById(R.id.btn_check);
				// Attached once per inflated row. Because getView rewrites the check view's tags
				// on every bind, a recycled row's listener acts on its current position.
				view.setOnClickListener(new checkListener());
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.textTrack.setText(mList[position][INDEX_TITLE]);
			holder.textArtist.setText(mList[position][INDEX_ARTIST]);
			holder.textAlbum.setText(mList[position][INDEX_ALBUM]);
			// The check image is reset from mList on every bind, so a recycled row does not keep
			// the previous row's state.
			int resIdIdx = Integer.valueOf(mList[position][INDEX_CHECK]);
			holder.btnCheck.setTag(R.id.image, resIdIdx);
			holder.btnCheck.setTag(R.id.save, position);
			holder.btnCheck.setImageResource(checkBtnResId[resIdIdx]);
			return view;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.length;
		}

		@Override
		public Object getItem(int position) {
			return mList[position];
		}

		@Override
		public long getItemId(int position) {
			// The MediaStore id serves as the stable item id.
			return Long.parseLong(mList[position][INDEX__ID]);
		}

	}

}
