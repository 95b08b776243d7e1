/*
 * Shows the albums from the device's external media store as a flat list. Tapping an album hands
 * its id, name and artist to MusicMainActivity.showTracks. The adapter queries the albums provider
 * once, in its constructor, and copies each cursor row into one row of the static string table.
 * The column order of that table follows the projection and the INDEX_ constants. getView,
 * getItemId and onItemClick all read the table by list position.
 */
package kr.co.cyroza.gallery.droid.music;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;
import android.util.Log;

public class AlbumsFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
  private static final String TAG = "AlbumsFragment";
  
  /**
   * The projection order fixes which column each INDEX_ constant below points at, so the two must
   * change together.
   */
  private final static String[] columns = new String[] {
    MediaStore.Audio.Albums._ID,
    MediaStore.Audio.Albums.ALBUM,
    MediaStore.Audio.Albums.ARTIST,
    MediaStore.Audio.Albums.NUMBER_OF_SONGS,
  };
  private final static int INDEX__ID = 0;
  private final static int INDEX_ALBUM = 1;
  private final static int INDEX_ARTIST = 2;
  private final static int INDEX_NUMBER_OF_SONGS = 3;
  
  /**
   * Static, so every adapter instance shares this table, and each new query replaces it. It is
   * null when the provider returns no rows, and getCount then reports zero.
   */
  private static String[][] mList;
  private ListView listView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.music_list, container, false);
    
    listView = (ListView)v.findViewById(R.id.list_main);
    listView.setItemsCanFocus(false);
    // The adapter runs its provider query synchronously inside this constructor call, before the
    // view is returned.
    listView.setAdapter(new _Adapter(getActivity().getApplicationContext()));
    listView.setOnItemClickListener(this);
    
    return v;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    String[] item = (String[])parent.getAdapter().getItem(position);
    // The id argument comes from getItemId, so it is the album's _ID and not the row position.
    MusicMainActivity.showTracks(getFragmentManager(), id, item[INDEX_ALBUM], item[INDEX_ARTIST]);
  }
  
  private static final class ViewHolder {
    TextView textAlbum;
    TextView textArtist;
    TextView textCount;
  }
  
  private static class _Adapter extends BaseAdapter {
    private final int layout = R.layout.music_album_item;
    private final LayoutInflater inflater;
    
    public _Adapter(Context context) {
      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      query(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      
      if (convertView == null) {
        convertView = inflater.inflate(layout, parent, false);
        
        holder = new ViewHolder();
        holder.textAlbum = (TextView)convertView.findViewById(R.id.album_name);
        holder.textArtist = (TextView)convertView.findViewById(R.id.artist_name);
        holder.textCount = (TextView)convertView.findViewById(R.id.track_count);
        
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }
      
      // Each row is a String[] in projection order, so the INDEX_ constants pick the album, artist
      // and song-count columns.
      holder.textAlbum.setText(mList[position][INDEX_ALBUM]);
      holder.textArtist.setText(mList[position][INDEX_ARTIST]);
      holder.textCount.setText(mList[position][INDEX_NUMBER_OF_SONGS]);
      
      return convertView;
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
      // _ID is stored as text and parsed back here, e.g. "42" becomes 42L.
      return Long.parseLong(mList[position][INDEX__ID]);
    }
    
    private void query(Context context) {
      Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
      // The table is cleared first, so a failed or empty query leaves an empty list rather than
      // stale rows.
      mList = null;
      // Rows come back sorted by ALBUM_KEY, and list positions follow that order.
      Cursor cursor = context.getContentResolver()
          .query(uri, columns, null, null, MediaStore.Audio.Albums.ALBUM_KEY);
      
      try {
        if (cursor != null && cursor.getCount() > 0) {
          // The table is sized from the cursor's row count, with one slot per projected column.
          mList = new String[cursor.getCount()][columns.length];
          int row = 0;
          int colCnt = cursor.getColumnCount();
          
          while (cursor.moveToNext()) {
            for (int i=0; i < colCnt; i++) {
              mList[row][i] = cursor.getString(i);
            }
            row++;
          }
        }
      } catch (Exception e) {
        // Any exception is only logged, so the table can be left partly filled.
        Log.w(TAG, e);
      } finally {
        // The cursor is closed on every path, including when it is null or the loop throws.
        Utils.closeSilently(cursor);
      }
    }
  }
}
