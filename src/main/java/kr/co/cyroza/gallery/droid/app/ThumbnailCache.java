/*
 * Wraps an ImageWorker that loads thumbnails into image views, backed by one static ImageCache
 * shared by every instance. The first instance creates the cache from its parameters, and later
 * instances reuse it unchanged. The static clear methods empty either the whole cache or only the
 * memory entries for given items.
 */
package kr.co.cyroza.gallery.droid.app;

import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.imageutil.ImageCache;
import kr.co.cyroza.gallery.droid.imageutil.ImageUtils;
import kr.co.cyroza.gallery.droid.imageutil.ImageWorker;
import kr.co.cyroza.gallery.droid.ui.RecycleImageView;

public class ThumbnailCache {

	private GalleryApp mApplication;
	private ImageWorker mImageWorker;
	private static ImageCache mImageCache;
	
	public ThumbnailCache(GalleryApp application) {
		mApplication = application;
		setImageWorker();
	}
	
	public void cancelTask() {
		if (mImageWorker != null) {
			// Sets the worker's exit-early flag; resume clears it again.
			mImageWorker.setExitTasksEarly(true);
		}
	}
	
	public void resume() {
		mImageWorker.setExitTasksEarly(false);
	}
	
	/**
	 * 아이템에 해당하는 이미지를 로딩한다.
	 */
	public void loadImage(MediaObject item, RecycleImageView iv) {
		
		mImageWorker.loadImage(item, iv);
	}
	
	public void setImageWorker() {
		ImageCache.ImageCacheParams cacheParams =
				new ImageCache.ImageCacheParams("microthumbs");
		
		// Takes one third of the memory class, read as megabytes: a class of 48 gives
		// 1024*1024*48/3 = 16,777,216 bytes.
		cacheParams.memCacheSize = 1024 * 1024 * ImageUtils.getMemoryClass(mApplication.getAndroidContext()) / 3;

		findOrCreateCache(cacheParams);
		
		mImageWorker = new ImageWorker(mApplication, 180);
		mImageWorker.setImageCache(mImageCache);
	}
	
	public void findOrCreateCache(ImageCache.ImageCacheParams cacheParams) {
		// Only the first call creates the cache, so later parameters are ignored.
		if (mImageCache == null) {
			mImageCache = new ImageCache(mApplication.getAndroidContext(), cacheParams);
		}
	}
	
	public static void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearCaches();
		}
	}
	
	public static void clearCache(MediaObject[] items) {
		if (mImageCache != null) {
			// Only the memory-cache entry under each item's thumbnail key is cleared.
			for (MediaObject obj: items)
				mImageCache.clearMemCache(obj.getThumbnailKey());
		}
	}
}
