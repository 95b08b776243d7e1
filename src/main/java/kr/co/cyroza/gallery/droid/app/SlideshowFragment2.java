/*
 * Slideshow variant in which each image fades in while growing from 0.6 to 1.2 times its size
 * about the screen centre. It leaves by fading, shrinking back and sliding toward a random screen
 * edge. The exit path comes from the image's pixel size, read from the file header alone, and from
 * the base helpers getDestPoint and getStartPoint.
 */
package kr.co.cyroza.gallery.droid.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.ui.IndexingAnimationSet;

public class SlideshowFragment2 extends SlideshowFragment {
    private static final String TAG = "SlideshowFragment2";

    public static SlideshowFragment2 newInstance(Bundle params) {
    	SlideshowFragment2 f = new SlideshowFragment2();

        f.setArguments(params);
        return f;
    }

	@Override
	protected IndexingAnimationSet fadeInAni(int slideIndex, int imageIndex) {

		// make animation set
		IndexingAnimationSet ani = new IndexingAnimationSet(true);
		ani.setInterpolator(new LinearInterpolator());
		AlphaAnimation alphaAni = new AlphaAnimation(0.0f, 1.0f);
        alphaAni.setDuration(fadeInTime);
        ani.addAnimation(alphaAni);
		// The zoom runs for the whole slide time, while the fade-in takes only fadeInTime.
		ScaleAnimation scaleAni = new ScaleAnimation(.6f, 1.2f, .6f, 1.2f, centerX, centerY);
	    scaleAni.setDuration(mDuration);
		ani.addAnimation(scaleAni);
		ani.setStartOffset(mStartOffSet);
        ani.setZAdjustment(Animation.ZORDER_TOP);
        ani.setFillAfter(true);
        ani.setSlideIndex(slideIndex);
        ani.setImageIndex(imageIndex);
		if(mInterval > 0) {
	        ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The previous slide starts leaving 300 ms after this one begins.
					startFadeOutAni(300);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Waits the slide time minus the set's reported duration before the next
					// REFRESH.
					nextImage(mDuration - animation.getDuration());
				}
	        });
		}
		return ani;
	};

	@Override
	protected IndexingAnimationSet fadeOutAni(int startOffset, int imageIndex) {
		// make animation set
		int sx = 0, sy = 0, dx = 0, dy = 0;
		FileInputStream fis = null;
   	
		try {
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        // Reads only the image bounds from the file named by mData; no pixels are decoded.
	        opts.inJustDecodeBounds = true;

			MediaObject item = mediaObject(imageIndex);
			fis = new FileInputStream(item.mData);
			FileDescriptor fd = fis.getFD();
			BitmapFactory.decodeFileDescriptor(fd, null, opts);

			int nWidth = W;
			// Height scaled to the full display width with the aspect ratio kept; for example, a
			// 4000x3000 image on a 1080-wide display gives 810.
			int nHeight = opts.outHeight * W / opts.outWidth;
			// With dest 0, both points come out 0 for any non-negative size: 0 - 1080/2 clamps to
			// 0.
			dx = getDestPoint(W, dx, nWidth);
			dy = getDestPoint(H, dy, nHeight);

	
	        // compute start point
			sx = getStartPoint(W, dx, nWidth, false);
			sy = getStartPoint(H, dy, nHeight, (sx > 0) && (sx < W));

		} catch (FileNotFoundException e) {
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
		}

		IndexingAnimationSet ani = new IndexingAnimationSet(true);
		ani.setInterpolator(new AccelerateInterpolator());
		AlphaAnimation alphaAni = new AlphaAnimation(1.0f, 0.0f);
		ani.addAnimation(alphaAni);
		// Moves from the resting position (dx, dy) to the exit point (sx, sy).
		TranslateAnimation transAni = new TranslateAnimation(dx, sx, dy, sy);
		ani.addAnimation(transAni);
		ScaleAnimation scaleAni = new ScaleAnimation(1.2f, .6f, 1.2f, .6f, centerX, centerY);
		ani.addAnimation(scaleAni);
		ani.setStartOffset(startOffset);
        ani.setDuration(fadeOutTime);
        ani.setFillAfter(true);
		ani.setZAdjustment(Animation.ZORDER_BOTTOM);
		return ani;
	};
}
