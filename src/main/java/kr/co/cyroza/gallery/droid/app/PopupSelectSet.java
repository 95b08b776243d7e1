/*
 * Shows the albums or tags, chosen by the action id, as a list with a three-state check button per
 * row that tells how many of the selected media items each set will hold. The list loads on the
 * app thread pool, and the completion message goes to mHandler, which builds the adapter. The
 * neutral button can append a new album or tag holding all the selected items. Each
 * MediaSetObject's mItemCount is the edited count and is compared with getItemCounts() on OK.
 * getOperList turns the differences into delete and insert ids stored in DataManager, which show
 * clears first.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.AlbumSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.TagSet;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.AlbumManager;
import kr.co.cyroza.gallery.droid.util.DataManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.TagManager;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

/**
 * Popup that lets the user check albums or tags for the selected items;
 * the resulting insert/delete ids are handed to DataManager.
 */

public class PopupSelectSet implements AdapterView.OnItemClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = "PopupSelectAlbum";
    
    /**
     * Sent as arg1 of the completion message; only the success value makes the handler rebuild the
     * adapter.
     */
    public static final int EXECUTION_RESULT_SUCCESS = 1;
    public static final int EXECUTION_RESULT_FAIL = 2;
    
    private static final int MSG_TASK_START      = 0;
    private static final int MSG_TASK_COMPLETE   = 1;
    private static final int MSG_TASK_UPDATE     = 2;
    
    private Context mContext;
    private GalleryApp mApplication;
    
    private MonteDialog mDialog;
    private ListView mList;
    
    private LayoutInflater inflater;
    
    /**
     * Null until a load finishes and again while a new load runs; the adapter methods, add and
     * getOperList all read it.
     */
    private MediaSetObject[] setList;
    private MediaObject[] selItems;
    /**
     * Number of selected media items; a set whose mItemCount equals it is shown fully checked and
     * counts as an insert target.
     */
    private int selItemCount = 0;
    private BaseAdapter adapter;

    /**
     * Indexed by the check state stored on each button: 0 none, 1 part, 2 on. Its length of three
     * makes clicks cycle through the states.
     */
    private final int[] checkBtnResId = {
            R.drawable.btn_check_none,
            R.drawable.btn_check_part,
            R.drawable.btn_check_on
    };
    
    private int mActionId;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that created this popup; after a failed load it leaves the current list as it is.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_TASK_COMPLETE:{
                    if(message.arg1 == EXECUTION_RESULT_SUCCESS){
                        adapter = new mediaAdapter();
                        mList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                default: break;
            }
        }
    };
    
    public PopupSelectSet(Context context, int actionid, MediaObject[] items){
        mContext = context;
        mActionId = actionid;
        mApplication = (GalleryApp)context.getApplicationContext();
        selItems = items;
        // The items array must not be null, since its length is read here.
        selItemCount = selItems.length;
        
        inflater = (LayoutInflater)mApplication.getAndroidContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mDialog = new MonteDialog(mContext);
        // The title follows the action id: the album title for the album action, and the tag title
        // for anything else.
        mDialog.setView(R.layout.list, actionid == R.id.action_album ? R.string.action_album : R.string.action_tag, 0, 10, 0, 10);
        
        mList = (ListView)mDialog.findViewById(R.id.list);
        mList.setOnItemClickListener(this);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Ids are stored in DataManager before dismiss, so they are in place when the
                // dismiss listener runs.
                getOperList();
                mDialog.dismiss();
            }
        });
        mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mDialog.dismiss();
            }
        });
        mDialog.setNeutralButton(mActionId == R.id.action_album ? R.string.newalbum : R.string.newtag, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openNewDialog();
            }
        });
    }
    
    public void show(){
        ViewGroup.LayoutParams lp = mDialog.getView().getLayoutParams();
        // Integer math multiplies before dividing, so a 1920-pixel display gives 1920 * 1 / 3 =
        // 640.
        lp.height = GalleryUtils.getDisplayHeight() * 1/3;
        // Clearing first means a Cancel, or an OK with no changes, leaves both id holders null
        // rather than holding an earlier popup's values.
        preExecute();
        getList();
        mDialog.show();
    }
    
    private void preExecute(){
        DataManager.setDeleteIds(null);
        DataManager.setInsertIds(null);
    }
    
    private void getList() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_START));

        // The old list is dropped and the adapter refreshed, so no stale rows show while the new
        // load runs.
        setList = null;
        
        if (adapter != null) adapter.notifyDataSetChanged();
        
        mApplication.getThreadPool().submit(new Callable<MediaSetObject[]>() {
            
            @Override
            public MediaSetObject[] call() throws Exception {

                MediaSetObject[] arr = null;
                // Any other action id yields null, which the completion path treats as a success
                // with an empty list.
                switch (mActionId) {
                case R.id.action_tag:
                    arr = TagSet.loadSetNameList(mApplication, selItems);
                    break;
                case R.id.action_album:
                    arr = AlbumSet.loadSetNameList(mApplication, selItems);
                    break;
                default:
                    break;
                }
                return arr;
            }
        }, new ThreadPool.FutureListener<MediaSetObject[]>() {
            public void onFutureDone(Future<MediaSetObject[]> future) {
                
                int result = EXECUTION_RESULT_SUCCESS;
                
                try {
                    setList = future.get();
                } catch (InterruptedException e) {
                    Log.w(TAG, e);
                    result = EXECUTION_RESULT_FAIL;
                } catch (ExecutionException e) {
                    Log.w(TAG, e);
                    result = EXECUTION_RESULT_FAIL;
                } finally {
                    // Sent from finally, so a completion message goes out whether get returned or
                    // threw; the result is FAIL after either caught exception.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, result, 0));
                }
            }
        });
    }
    
    private void add(String newName){
        // An empty trimmed name does nothing.
        if(newName.length() != 0){
            int newAlbumId = -1;
            switch(mActionId){
                case R.id.action_tag:
                    newAlbumId = TagManager.add(mContext, newName);
                    break;
                case R.id.action_album:
                    newAlbumId = AlbumManager.add(mContext, newName);
                    break;
            }

            // Ids above -1 mean the set was created. -1 is treated as a name that already exists,
            // and any other negative value produces no row and no message.
            if(newAlbumId > -1){
                MediaSetObject set = new MediaSetObject(newAlbumId, newName, 0);
                // A new set starts fully checked: with three selected items it gets 3, and on OK
                // it becomes an insert if that differs from getItemCounts().
                set.mItemCount = selItemCount;
                // The array is rebuilt with the new set appended; an unfinished load counts as an
                // empty list, so the new set becomes the only row.
                ArrayList<MediaSetObject> list = new ArrayList<MediaSetObject>(Arrays.asList(setList != null ? setList : new MediaSetObject[0]));
                list.add(set);
                setList = new MediaSetObject[list.size()];
                list.toArray(setList);
                // The adapter may not exist yet when the load has not completed, so one is created
                // here.
                if (adapter == null) {
                    adapter = new mediaAdapter();
                    mList.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
                mList.setSelection(adapter.getCount() - 1);
            }
            else if(newAlbumId == -1){
                Toast.makeText(mContext, mContext.getString(R.string.already_exist, newName), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private void openNewDialog(){
        
        View view =  inflater.inflate(R.layout.popup_entername, null);
        view.findViewById(R.id.keyboardLayout).setVisibility(View.GONE);
        
        final EditText input = (EditText)view.findViewById(R.id.editText);
        input.setHint(mActionId == R.id.action_album ? R.string.action_new_album : R.string.action_new_tag);
        input.selectAll();
        
        MonteDialog dialog = new MonteDialog(mContext, false);
        dialog.setTitle(input.getHint());
        dialog.setView(view);
        
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int whichButton) {dialog.dismiss();}
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                add(input.getText().toString().trim());
                dialog.dismiss();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });
        dialog.show();
    }
    
    /**
     * Example with three selected items: a set whose getItemCounts() was 1 and is now 0 goes into
     * deleteIds as its id in single quotes, joined by commas like '5','8'. One raised to 3 goes to
     * insertIds, and one left at 1 is unchanged. A set with 0 before and 0 now is also unchanged.
     * If the load has not finished, nothing is stored.
     */
    private void getOperList(){
        String deleteIds = "";
        ArrayList <Long> insertIds = new ArrayList<Long>();
        if(setList == null) return;
        for(MediaSetObject set: setList){
            if(set.getItemCounts() != set.mItemCount){
                if(set.mItemCount == 0){
                    deleteIds += (deleteIds.length() > 0 ? "," : "") + "'" + set.mId + "'";
                }
                else if(set.mItemCount == selItemCount){ //insert only full selected album
                    insertIds.add(Long.valueOf(set.mId));
                }
            }
        }
        // Each holder is set only when non-empty, so an empty result keeps the null that show
        // stored.
        if(deleteIds.length() > 0){
            DataManager.setDeleteIds(deleteIds);
        }
        if (insertIds.size() > 0){
            DataManager.setInsertIds(insertIds);
        }
    }

    /**
     * A row click is routed to that row's check button, so tapping the row or the button moves
     * through the same states.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((ViewHolder)view.getTag()).imageChk.performClick();
    }

    class ViewHolder {
        ImageView imageIcon;
        TextView textName;
        ImageButton imageChk;
    }
    
    private class mediaAdapter extends BaseAdapter {

        int iconid = 0;
        
        public mediaAdapter() {
            super();

            switch(mActionId){
                case R.id.action_tag:
                    iconid = R.drawable.icon_flag_tag;
                    break;
                case R.id.action_album:
                    iconid = R.drawable.icon_flag_album;
                    break;
            }
        }

        @Override
        public int getCount() {
            return setList == null ? 0 : setList.length;
        }

        @Override
        public Object getItem(int position) {
            return setList[position];
        }

        @Override
        public long getItemId(int position) {
            return setList[position].mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
            }
            // A recycled view without a holder is replaced by a fresh inflate; the icon and click
            // listener are set only here, since they are the same for every row.
            if (holder == null) {
                convertView = inflater.inflate(R.layout.popup_checkable_item, parent, false);
                holder = new ViewHolder();
                holder.imageIcon = (ImageView)convertView.findViewById(R.id.icon_image);
                holder.imageIcon.setImageResource(this.iconid);
                holder.textName = (TextView)convertView.findViewById(R.id.group_name);
                holder.imageChk = (ImageButton)convertView.findViewById(R.id.btn_check);
                // Keeping the button non-focusable lets the ListView still deliver row clicks to
                // onItemClick.
                holder.imageChk.setFocusable(false);
                holder.imageChk.setClickable(true);
                holder.imageChk.setOnClickListener(new checkListener());
                convertView.setTag(holder);
            }
            
            holder.textName.setText(setList[position].mSetName);
            
            int resId = checkBtnResId[0];
            
            // The state tag is recomputed on every bind. It is full when mItemCount equals
            // selItemCount, part when the count is above zero otherwise, and none at zero. With
            // zero selected items, a zero count shows as full.
            holder.imageChk.setTag(R.id.image, 0);
                       
            if(selItemCount == setList[position].mItemCount){
                resId = checkBtnResId[2];
                holder.imageChk.setTag(R.id.image, 2);
            }
            else if(setList[position].mItemCount > 0){
                resId = checkBtnResId[1];
                holder.imageChk.setTag(R.id.image, 1);
            }
            
            holder.imageChk.setImageResource(resId);
            // The position tag is refreshed on each bind because recycled views move between
            // positions; checkListener reads it to find the set.
            holder.imageChk.setTag(R.id.save, position);
            
            return convertView;
        }
    }
    
    private class checkListener implements View.OnClickListener{

        public void onClick(View v) {
            
            // The next state is the current one plus one, wrapped by three. Example with three
            // selected items and a set originally holding 1: part becomes full (3), full becomes
            // none (0), and none restores the original 1, showing part again. A set originally
            // holding none goes from none straight to full, because restoring 0 falls back to
            // selItemCount.
            int idx = (Integer)v.getTag(R.id.image) + 1;
            int pos = (Integer)v.getTag(R.id.save);
            
            switch (idx % checkBtnResId.length) {
            case 0:
                setList[pos].mItemCount = 0;
                break;
            case 1:
                setList[pos].mItemCount = setList[pos].getItemCounts();
                if(setList[pos].mItemCount == 0){
                    setList[pos].mItemCount = selItemCount;
                }
                break;
            case 2:
                setList[pos].mItemCount = selItemCount;
                break;
            }
            
            // Redraws so getView recomputes each button's image and state tag from the new counts.
            adapter.notifyDataSetChanged();
            
        }
        
    }
    
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }
}
