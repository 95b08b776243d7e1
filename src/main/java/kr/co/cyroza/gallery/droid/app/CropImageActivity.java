/*
 * Crops one image passed in as a MediaObject extra. onCreate loads it into the crop view through a
 * PreviewCache, and the action-bar crop item saves the result. The scan listener then reports the
 * saved image's id back to the caller and closes the activity. A non-image object finishes the
 * activity at once, and the window stays fullscreen with the screen kept on.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import kr.co.cyroza.gallery.droid.R;
import android.util.Log;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.ui.CropImageView;
import kr.co.cyroza.gallery.droid.ui.RecycleImageView;
import kr.co.cyroza.gallery.droid.util.MediaScanner;

public class CropImageActivity extends SherlockFragmentActivity {
    private static final String TAG = "CropImageActivity";

    public static final String EXTRA_PARM = "obj";
    CropImageView cropImageView;
    MediaObject obj;

    Bitmap bitmap;
    private PreviewCache mPreviewCache;
    private ActionBar mActionBar;

    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views and
        // action bar pick it up.
        setTheme(R.style.Theme_Basic_Group);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setTitle(R.string.crop);

        mPreviewCache = new PreviewCache((GalleryApp) getApplicationContext());

        obj = getIntent().getParcelableExtra(EXTRA_PARM);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        cropImageView = (CropImageView) findViewById(R.id.crop_view);
        // only images can be cropped
        if (obj.mType == MediaObject.MEDIA_TYPE_IMAGE) {
            
            loadImage(obj, cropImageView);
        } else {
            finish();
        }
    }

    public void loadImage(MediaObject obj, RecycleImageView iv) {

        mPreviewCache.loadImage(obj, iv);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one item with id 1, the id handled in onOptionsItemSelected; getItem(0) is this
        // item as long as nothing was added to the menu before it.
        menu.add(0, 1, 0, getResources().getString(R.string.crop));
        menu.getItem(0).setIcon(R.drawable.icon_pop_crop);
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mRet = true;
        switch (item.getItemId()) {

        case 1:
            try {
                // The toast is shown once save returns without throwing, while the result intent
                // and finish come later from scanListener; any exception is logged and the
                // activity stays open.
                cropImageView.save(obj, scanListener);
                Toast.makeText(this, getString(R.string.complete), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            break;

        case android.R.id.home:
            finish();
            break;

        default:
            // Returning false lets other handlers process menu ids not handled here.
            mRet = false;
            break;
        }
        return mRet;
    }

    /**
     * Receives the media scan of the saved file: onScanCompleted sets RESULT_OK with the new id,
     * and onDisconnected closes the activity, so the result is set when the scan completes before
     * the disconnect.
     */
    MediaScanner.ScanListener scanListener = new MediaScanner.ScanListener() {

        public void onScanCompleted(int number, String message, Uri uri) {
            Intent intent = new Intent();
            // The last path segment is parsed as a long, e.g. a URI ending in /media/123 yields
            // 123, stored under the key "obj".
            intent.putExtra(EXTRA_PARM, Long.valueOf(uri.getLastPathSegment()));
            setResult(Activity.RESULT_OK, intent);
        }

        public void onDisconnected() {
            finish();
        }
    };
}
