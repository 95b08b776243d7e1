/*
 * Loads preview images for media objects through one ImageWorker that decodes at 640 and keeps
 * results in an ImageCache named "thumbs". The constructor builds both. cancelTask() and resume()
 * switch the worker's early-exit flag off and on around pauses, and the clearCache overloads empty
 * the whole cache or only the memory entries for given thumbnail keys.
 */
package kr.co.cyroza.gallery.droid.app;

import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.imageutil.ImageCache;
import kr.co.cyroza.gallery.droid.imageutil.ImageWorker;
import kr.co.cyroza.gallery.droid.ui.RecycleImageView;

public class PreviewCache {
	private ImageWorker mImageWorker;
	private ImageCache mImageCache;
	private GalleryApp mApplication;

	public PreviewCache(GalleryApp app) {
		mApplication = app;
		setImageWorker();
	}

	public void cancelTask() {
        if (mImageWorker != null) {
            mImageWorker.setExitTasksEarly(true);
        }
    }

	public void resume(){
		mImageWorker.setExitTasksEarly(false);		
	}
	
	public void loadImage(MediaObject mObject, RecycleImageView mImageView){
		mImageWorker.loadImage(mObject, mImageView);
	}
	
	public void setImageWorker(){
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("thumbs");
		// The cache is only created when none exists, so calling setImageWorker() again makes a
		// new worker but keeps the same cache.
		findOrCreateCache(cacheParams);

		mImageWorker = new ImageWorker(mApplication, 640);
		mImageWorker.setImageCache(mImageCache);
	}

	public void findOrCreateCache(ImageCache.ImageCacheParams cacheParams) {
		if (mImageCache == null) {
			mImageCache = new ImageCache(mApplication.getAndroidContext(), cacheParams);
		}
	}
	
	public void clearCache(){
		mImageCache.clearCaches();
	}
	
	public void clearCache(MediaObject[] mediaObjects){
		for(MediaObject m : mediaObjects)
			mImageCache.clearMemCache(m.getThumbnailKey());
	}
}
