/*
 * Base activity that records whether image or video media changed while it was stopped. Two
 * observers are registered in onStop and unregistered in onStart and onDestroy. isChanged reports
 * true if either observer saw a change, and setChanged sets both flags at once, for example to
 * clear them after a refresh.
 */
package kr.co.cyroza.gallery.droid.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.VideoObject;

public abstract class GalleryActivity extends SherlockFragmentActivity {

    private static final String TAG = "GalleryActivity";

    private final ExternalMediaObserver imageObserver = ExternalMediaObserver.newInstance();
    private final ExternalMediaObserver videoObserver = ExternalMediaObserver.newInstance();

    // Observers only watch for media changes while the activity is stopped
    @Override
    public void onStart() {
        super.onStart();
        getApplication().getContentResolver().unregisterContentObserver(imageObserver);
        getApplication().getContentResolver().unregisterContentObserver(videoObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // notifyForDescendants is true, so a change to any item URI under ImageObject.URI or
        // VideoObject.URI marks the observer as changed.
        getApplication().getContentResolver().registerContentObserver(ImageObject.URI, true, imageObserver);
        getApplication().getContentResolver().registerContentObserver(VideoObject.URI, true, videoObserver);
    }

    @Override
    protected void onDestroy() {
        // Also unregisters here, which covers an activity that is stopped and then destroyed
        // without being started again.
        super.onDestroy();
        getApplication().getContentResolver().unregisterContentObserver(imageObserver);
        getApplication().getContentResolver().unregisterContentObserver(videoObserver);
    }

    public boolean isChanged() {
        return (imageObserver.isChanged() || videoObserver.isChanged());
    }

    public void setChanged(boolean c) {
        imageObserver.setChanged(c);
        videoObserver.setChanged(c);
    }
}
