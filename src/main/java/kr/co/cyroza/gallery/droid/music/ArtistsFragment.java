/*
 * Lists albums grouped under their artist in an expandable list, and tapping an album opens its
 * tracks through MusicMainActivity.showTracks. The adapter queries the album provider once, sorted
 * by artist and then album key. It collects each row into an insertion-ordered map keyed by artist
 * name, then copies the keys into an array so that group positions map to artists. Child methods
 * resolve group position to artist name, artist name to album list, and child position to album
 * row.
 */
package kr.co.cyroza.gallery.droid.music;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;

public class ArtistsFragment extends SherlockFragment implements ExpandableListView.OnChildClickListener {
  private static final String TAG = "ArtistsFragment";
  private ExpandableListView listView;
  
  /**
   * query and the click handler read columns through the INDEX_ constants, so this order and those
   * constants must stay aligned.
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
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.music_list_expandable, container, false);
    listView = (ExpandableListView)v.findViewById(R.id.list_expandable);
    
    listView.setAdapter(new _Adapter(getActivity().getApplicationContext()));
    listView.setOnChildClickListener(this);
    
    return v;
  }
  
  private static final class ViewHolder {
    TextView textAlbum;
    TextView textArtist;
    TextView textCount;
    ImageView arrowIcon;
  }
  
  private static class _Adapter extends BaseExpandableListAdapter {
    private final int artistLayout = R.layout.music_artist_item;
    private final int albumLayout = R.layout.music_album_item;
    private final LayoutInflater inflater;
    /**
     * A LinkedHashMap keeps artists in the order the sorted cursor delivered them, so group order
     * matches that sort.
     */
    private HashMap<String, ArrayList<String[]>> mAlbumMap;
    /**
     * Group position i is mArtistList[i], and this array is also the key list into mAlbumMap.
     */
    private String[] mArtistList;
    
    public _Adapter(Context context) {
      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      query(context);
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
      return mAlbumMap == null ? null : 
        mAlbumMap.get(mArtistList[groupPosition]).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // The child id is the album's _ID parsed from text, and this is the id that onChildClick
      // receives.
      return mAlbumMap == null ? 0 :
        Long.parseLong(mAlbumMap.get(mArtistList[groupPosition]).get(childPosition)[INDEX__ID]);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      
      if (convertView == null) {
        convertView = inflater.inflate(albumLayout, parent, false);
        // This indents album rows under their artist: the left padding becomes 50 px and the right
        // padding is cut by 20 from the layout's value. Recycled views keep the padding they were
        // given when first inflated.
        convertView.setPadding(50, convertView.getPaddingTop(), 
            convertView.getPaddingRight() - 20, convertView.getPaddingBottom());
        
        holder = new ViewHolder();
        holder.textAlbum = (TextView)convertView.findViewById(R.id.album_name);
        holder.textArtist = (TextView)convertView.findViewById(R.id.artist_name);
        holder.textCount = (TextView)convertView.findViewById(R.id.track_count);
        
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }
      
      // The row is looked up from the group position through the artist name to the album list,
      // then by child position.
      String[] albumRow = mAlbumMap.get(mArtistList[groupPosition]).get(childPosition);
      holder.textAlbum.setText(albumRow[INDEX_ALBUM]);
      holder.textArtist.setText(albumRow[INDEX_ARTIST]);
      holder.textCount.setText(albumRow[INDEX_NUMBER_OF_SONGS]);
      
      return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return mAlbumMap == null ? 0 : mAlbumMap.get(mArtistList[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return mArtistList == null ? null : mArtistList[groupPosition];
    }

    @Override
    public int getGroupCount() {
      return mArtistList == null ? 0 : mArtistList.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
      // Group ids are plain positions. They stay stable because mArtistList is only built once, in
      // the constructor's query.
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
        View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      
      if (convertView != null) {
        holder = (ViewHolder)convertView.getTag();
      } else {
        convertView = inflater.inflate(artistLayout, parent, false);
        holder = new ViewHolder();
        holder.textArtist = (TextView)convertView.findViewById(R.id.artist_name);
        // Group holders leave textAlbum unset, and only child rows fill it.
        holder.textCount = (TextView)convertView.findViewById(R.id.albumCount);
        holder.arrowIcon = (ImageView)convertView.findViewById(R.id.imagearrow);
        convertView.setTag(holder);
      }
      
      holder.textArtist.setText(mArtistList[groupPosition]);
      // The count shown is the number of albums grouped under this artist, e.g. three rows for one
      // artist display "3".
      holder.textCount.setText(
          String.valueOf(mAlbumMap.get(mArtistList[groupPosition]).size()));
      
      // The arrow image is reset on every bind, because a recycled group view may carry the other
      // state.
      if (isExpanded) {
        holder.arrowIcon.setImageResource(R.drawable.btn_arrow_expand);
      } else {
        holder.arrowIcon.setImageResource(R.drawable.btn_arrow_next);
      }
      
      return convertView;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }
    
    private void query(Context context) {
      Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
      Cursor cursor = null;
      // The map is created before the query, so the child methods see an empty map rather than
      // null. If the query throws before the key copy, mArtistList stays null and getGroupCount
      // reports zero.
      mAlbumMap = new LinkedHashMap<String, ArrayList<String[]>>();
      
      try {
        // Sorting by artist first makes each artist's albums arrive together, and the album key
        // orders them inside the group.
        cursor = context.getContentResolver()
            .query(uri, columns, null, null, MediaStore.Audio.Albums.ARTIST + ", " + MediaStore.Audio.Albums.ALBUM_KEY);
        
        if (cursor != null) {
          int cnt = cursor.getColumnCount();
          
          // Group album rows by artist name
          while (cursor.moveToNext()) {
            // This is a get-or-create step. Putting the same key back at the end of the loop does
            // not change its place in a LinkedHashMap.
            ArrayList<String[]> albums = mAlbumMap.get(cursor.getString(INDEX_ARTIST));
            if (albums == null) albums = new ArrayList<String[]>();
            // A fresh array is made for every row, so the stored rows do not alias each other.
            String[] albumRow = new String[cnt];
            
            for (int i=0; i < cnt; i++) 
              albumRow[i] = cursor.getString(i);
            
            albums.add(albumRow);
            mAlbumMap.put(cursor.getString(INDEX_ARTIST), albums);
          }
        }
        
        // The keys are copied in insertion order, which gives group positions the cursor's artist
        // order.
        mArtistList = new String[mAlbumMap.keySet().size()];
        mAlbumMap.keySet().toArray(mArtistList);
      } catch (Exception e) {
        // Failures are only logged, and whatever rows were grouped before the exception stay in
        // the map.
        Log.w(TAG, e);
      } finally {
        Utils.closeSilently(cursor);
      }
    }
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v,
      int groupPosition, int childPosition, long id) {
    // getChild returns the stored String[] row, so the album and artist are read by INDEX_
    // constant.
    String[] item = 
        (String[])parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
    MusicMainActivity.showTracks(getFragmentManager(), id, item[INDEX_ALBUM], item[INDEX_ARTIST]);
    // Returning false reports the click to the ExpandableListView as not handled.
    return false;
  }
}
