/*
 * A slide layout that shows one MediaObject's image together with optional memo, tag and location
 * text read in the background. setMediaObject hides all three text rows with their icons and then
 * starts a queryDBInfo task. That task calls getDBinfo off the main thread and, in onPostExecute,
 * shows only the rows whose option bit is set and whose text is non-empty. The image view is
 * exposed for the caller to load.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.MediaObject;

public class SlideShowView extends RelativeLayout {

    /**
     * The fields are public, so callers set the image and read the current object directly.
     */
    public MediaObject mediaObj;
    public RecycleImageView image;
    public TextView memo;
    public TextView tag;
    public TextView location;
    public ImageView iconMemo;
    public ImageView iconLocation;
    public ImageView iconTag;

    public SlideShowView(Context context) {
        this(context, null);
    }

    public SlideShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // inflate attaches R.layout.slide to this view, so the later findViewById calls search the
        // inflated children.
        View v = inflate(context, R.layout.slide, this);
        
        image = (RecycleImageView) v.findViewById(R.id.image);
        image.setAdjustViewBounds(true);
        memo = (TextView) v.findViewById(R.id.textViewMemo);
        tag = (TextView) v.findViewById(R.id.textViewTag);
        location = (TextView) v.findViewById(R.id.textViewLocation);
        iconMemo = (ImageView) findViewById(R.id.iconMemo);
        iconLocation = (ImageView) findViewById(R.id.iconLocation);
        iconTag = (ImageView) findViewById(R.id.iconTag);
    }
    
    public void setMediaObject(MediaObject obj, int options) {
        mediaObj = obj;
        // Every row starts hidden so that values from the previous object never stay visible while
        // the new query runs.
        iconMemo.setVisibility(View.GONE);
        memo.setVisibility(View.GONE);
        iconTag.setVisibility(View.GONE);
        tag.setVisibility(View.GONE);
        iconLocation.setVisibility(View.GONE);
        location.setVisibility(View.GONE);
        // options is boxed so that it travels with the object in the task's Object varargs, as
        // params[1].
        new queryDBInfo().execute(mediaObj, new Integer(options));   
    }
    
    /**
     * A new task is created for each setMediaObject call, and each one keeps its own obj and
     * options so its result can be matched against the view's current object.
     */
    private class queryDBInfo extends AsyncTask<Object, Void, String[]> {
        int options = 0;
        MediaObject obj;
        
        @Override
        protected String[] doInBackground(Object... params) {
            obj = (MediaObject) params[0];
            options = (Integer) params[1];
            // The result array is indexed with 0 for memo, 1 for tag and 2 for location.
            return obj.getDBinfo(getContext(), 3);
        }
        
        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // a result for an earlier object of this view is dropped
            if (result != null && obj == mediaObj) {
                // option bits: 1 = memo, 4 = tag, 2 = location
                if ((options & 1) != 0 && result[0] != null && result[0].length() > 0) {
                    iconMemo.setVisibility(View.VISIBLE);
                    memo.setVisibility(View.VISIBLE);
                    memo.setText(result[0]);
                } 
                if ((options & 4) != 0 && result[1] != null && result[1].length() > 0) {
                    iconTag.setVisibility(View.VISIBLE);
                    tag.setVisibility(View.VISIBLE);
                    tag.setText(result[1]);
                } 
                if ((options & 2) != 0 && result[2] != null && result[2].length() > 0) {
                    iconLocation.setVisibility(View.VISIBLE);
                    location.setVisibility(View.VISIBLE);
                    location.setText(result[2]);
                }
            }
        }
    }
}
