/*
 * Browses the folder tree under GalleryUtils.TOP_PATH, showing subfolders and audio files filtered
 * by extension, and lets the user mark files in or out of MusicMainActivity's selection.
 * readFileList lists and sorts the current folder (sdRoot), sets the up control and the path
 * label, and builds chkList from the activity's current selection. It then posts
 * MSG_TASK_COMPLETE, and the handler answers by building a fresh adapter over fileList and
 * chkList. Tapping a folder descends into it, the up row climbs back until TOP_PATH, and tapping a
 * file flips its check state, which is mirrored into the activity with add or delete.
 */
package kr.co.cyroza.gallery.droid.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class MusicFolderFragment extends SherlockFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
  private static final String TAG = "MusicFolderFragment";
  
  private View mImageUp;
  private TextView mParentFolder;
  private View mUp;
  private BaseAdapter adapter;
  /**
   * sdRoot is the folder currently listed, and every navigation step reassigns it before calling
   * readFileList.
   */
  private File sdRoot = new File(GalleryUtils.TOP_PATH);
  /**
   * These are the sorted entries of sdRoot. The array is null before the first listing or when
   * listFiles fails, and its positions also index chkList and the list rows.
   */
  private File[] fileList;
  /**
   * chkList runs parallel to fileList, and each value is an index into checkBtnResId: 0 means
   * unchecked and 1 means checked.
   */
  private int[] chkList;
  private ListView listView;
  
  private static final int MSG_TASK_START = 0;
  private static final int MSG_TASK_COMPLETE = 1;
  private static final int MSG_TASK_UPDATE = 2;
  
  public static final int EXECUTION_RESULT_SUCCESS = 1;
  public static final int EXECUTION_RESULT_FAIL = 2;
  
  /**
   * The Handler is created without a looper argument, so it runs on the thread that constructs the
   * fragment. Only MSG_TASK_COMPLETE with EXECUTION_RESULT_SUCCESS has an effect.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_TASK_COMPLETE:
          switch (msg.arg1) {
            case EXECUTION_RESULT_SUCCESS:
              // A new adapter is built each time, and it reads fileList and chkList directly from
              // the fragment.
              adapter = new _Adapter(getActivity().getApplicationContext());
              listView.setAdapter(adapter);
              adapter.notifyDataSetChanged();
              break;
          }
          break;
      }
    };
  };
  
  /**
   * Directories always pass. File names are lowercased under Locale.US before the suffix check, so
   * "SONG.MP3" passes as well.
   */
  FileFilter filter = new FileFilter() {
    public boolean accept(File pathname) {
        String file = pathname.getName().toLowerCase(Locale.US);
        
        if (pathname.isDirectory()
                || file.endsWith(".mp3") || file.endsWith(".wav")
                || file.endsWith(".mid") || file.endsWith(".wma")
                || file.endsWith(".asf") || file.endsWith(".dcf")) {
            return true;
        } else {
            return false;
        }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Context context = getActivity();
    LayoutInflater inf = (LayoutInflater)context.getApplicationContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inf.inflate(R.layout.music_folder, container, false);
    
    mUp = view.findViewById(R.id.uplayout);
    mImageUp = view.findViewById(R.id.imageUp);
    mParentFolder = (TextView)view.findViewById(R.id.parentFolder);
    mUp.setOnClickListener(this);
    
    listView = (ListView)view.findViewById(R.id.list);
    listView.setItemsCanFocus(false);
    listView.setOnItemClickListener(this);

    // The folder is listed before the view is returned. The adapter only appears once the handler
    // processes the completion message.
    getList();

    return view;
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.uplayout:
        // Climbing stops on a string match against TOP_PATH, which is also the check readFileList
        // uses to disable the up control.
        if (!sdRoot.getAbsolutePath().equals(GalleryUtils.TOP_PATH)) {
          sdRoot = sdRoot.getParentFile();
          readFileList();
        }
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // The position indexes fileList directly, because the adapter's rows follow that array one to
    // one.
    File file = fileList[position];
    
    if (file.isDirectory()) {
      sdRoot = file;
      readFileList();
      view.setSelected(true);
    } else {
      // A file row's check state lives in tags that getView put on its check image: R.id.image
      // holds the state index and R.id.save holds the position.
      ImageView chkView = ((ViewHolder)view.getTag()).btnCheck;
      
      if (chkView.getTag(R.id.image) != null) {
        int idx = (Integer)chkView.getTag(R.id.image);
        int pos = (Integer)chkView.getTag(R.id.save);
        idx++;
        // The state cycles through checkBtnResId, e.g. index 1 becomes 2 % 2 = 0, which is
        // unchecked.
        idx %= checkBtnResId.length;
        // chkList is updated so the row shows the new state when it is rebound.
        chkList[pos] = idx;
        chkView.setImageResource(checkBtnResId[idx]);
        chkView.setTag(R.id.image, idx);
        
        // Changing to the "on" image adds the file's path to the activity's selection, and any
        // other state removes it.
        if (checkBtnResId[idx] == R.drawable.btn_check_on) {
          ((MusicMainActivity)getActivity()).add(fileList[pos].getAbsolutePath());
        } else {
          ((MusicMainActivity)getActivity()).delete(fileList[pos].getAbsolutePath());
        }
      }
    }
  }

  // Files sort before directories; entries of the same kind sort by name, ignoring case
  private static class ComparatorFile implements Comparator<File> {
    public int compare(File file1, File file2) {
      int ret = 1;

      if (file1.isDirectory() && file2.isFile()) {
        ret = 1;
      } else if (file1.isFile() && file2.isDirectory()) {
        ret = -1;
      } else {
        // When both entries are the same kind, names compare case-insensitively, e.g. "a.mp3"
        // before "B.mp3", and names equal apart from case return 0.
        if (file1.getName().compareToIgnoreCase(file2.getName()) > 0) {
          ret = 1;
        } else if (file1.getName().compareToIgnoreCase(file2.getName()) < 0) {
          ret = -1;
        } else {
          ret = 0;
        }
      }

      return ret;
    }
  }

  public void getList() {
    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_START));
    // Clearing fileList and notifying the adapter empties any existing list until the new listing
    // completes.
    fileList = null;
    if (adapter != null) adapter.notifyDataSetChanged();
    rootPath(GalleryUtils.TOP_PATH);
  }

  private void rootPath(String hDir) {
    String state = Environment.getExternalStorageState();
    // Nothing is listed unless external storage is mounted, so fileList stays null and no
    // completion message is sent.
    if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
      sdRoot = new File(hDir);
      readFileList();
    }
  }
  
  /**
   * This needs a non-null adapter, which only exists after a listing has completed through the
   * handler.
   */
  public void refresh() {
    readFileList();
    adapter.notifyDataSetChanged();
  }

  private void readFileList() {
    // listFiles returns null when sdRoot is not a readable directory. The labels and chkList are
    // then left as they were, but the completion message still goes out and the new adapter shows
    // zero rows.
    fileList = sdRoot.listFiles(filter);

    if (fileList != null) {
      Arrays.sort(fileList, new ComparatorFile());
      // At the top folder the up row and its icon are disabled, so onClick's guard and the UI
      // agree.
      if (sdRoot.getAbsolutePath().equals(GalleryUtils.TOP_PATH)) {
        mUp.setEnabled(false);
        mImageUp.setEnabled(false);
        mParentFolder.setEnabled(true);
      } else {
        mUp.setEnabled(true);
        mImageUp.setEnabled(true);
        mParentFolder.setEnabled(true);
      }

      mParentFolder.setSelected(true);
      mParentFolder.setText(sdRoot.getPath());

      // chkList is rebuilt for each listing: files already selected in the activity start at 1,
      // and directories and all other files start at 0.
      chkList = new int[fileList.length];
      for (int i = 0; i < fileList.length; i++) {
        chkList[i] = 0;
        if (fileList[i].isFile() && 
            ((MusicMainActivity)getActivity()).isSelectedMusic(fileList[i].getAbsolutePath())) chkList[i] = 1;
      }
    }

    // The completion is posted rather than handled inline, so the adapter is replaced once the
    // handler processes the message.
    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, EXECUTION_RESULT_SUCCESS, 0));
  }
  
  private static final class ViewHolder {
    TextView textTrack;
    ImageView btnCheck;
    ImageView iconView;
  }
  
  private class _Adapter extends BaseAdapter {
    private static final int layout = R.layout.music_folder_item;
    private final LayoutInflater inflater;
    
    public _Adapter(Context context) {
      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
      return fileList == null ? 0 : fileList.length;
    }

    @Override
    public Object getItem(int position) {
      return fileList[position];
    }

    @Override
    public long getItemId(int position) {
      // Row ids are just positions, so they change whenever the folder changes.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      // A recycled view without a holder tag is treated like a missing view and inflated afresh.
      if (convertView != null) holder = (ViewHolder)convertView.getTag();
      
      if (holder == null) {
        convertView = inflater.inflate(layout, parent, false);
        holder = new ViewHolder();
        holder.textTrack = (TextView)convertView.findViewById(R.id.track_name);
        holder.btnCheck = (ImageView)convertView.findViewById(R.id.btn_check);
        holder.iconView = (ImageView)convertView.findViewById(R.id.imageView1);
        convertView.setTag(holder);
      }
      
      holder.textTrack.setText(fileList[position].getName());
      
      // Directories hide the check image, while files show it in the state held in chkList.
      if (fileList[position].isDirectory()) {
        holder.btnCheck.setVisibility(View.GONE);
        holder.iconView.setImageResource(R.drawable.img_folder);
      } else {
        holder.btnCheck.setVisibility(View.VISIBLE);
        holder.iconView.setImageResource(R.drawable.img_music02);
        int resIdIdx = chkList[position];
        // These tags carry the state index and row position that the toggle logic reads back,
        // since a recycled view can show a different position.
        holder.btnCheck.setTag(R.id.image, resIdIdx);
        holder.btnCheck.setTag(R.id.save, position);
        holder.btnCheck.setImageResource(checkBtnResId[resIdIdx]);
      }
      
      return convertView;
    }
  }
  
  /**
   * Index 0 is the unchecked image and index 1 the checked one, and the array length of two sets
   * the period of the toggle cycle.
   */
  private final int[] checkBtnResId = {R.drawable.btn_check_none, R.drawable.btn_check_on};
  
  /**
   * checkListener applies the same state cycle and selection update as onItemClick, taking the
   * clicked check image itself as the view.
   */
  private class checkListener implements View.OnClickListener {
    public void onClick(View v) {
      ImageView chkView = (ImageView)v;
      if (chkView.getTag(R.id.image) == null) return;
      
      int idx = (Integer)chkView.getTag(R.id.image);
      int pos = (Integer)chkView.getTag(R.id.save);
      idx++;
      idx %= checkBtnResId.length;
      chkList[pos] = idx;
      chkView.setImageResource(checkBtnResId[idx]);
      chkView.setTag(R.id.image, idx);
      
      if (checkBtnResId[idx] == R.drawable.btn_check_on) {
        ((MusicMainActivity)getActivity()).add(fileList[pos].getAbsolutePath());
      } else {
        ((MusicMainActivity)getActivity()).delete(fileList[pos].getAbsolutePath());
      }
    }
  };
}
