/*
 * Builds the enter and exit animations for one slideshow transition. The incoming image has its
 * height scaled from the screen width, rotates into place, drifts from a start point to a
 * destination point and fades in. The outgoing image drifts back, fades and shrinks. fadeInAni
 * computes the four point fields and fadeOutAni reads them, so each exit animation reuses whatever
 * points the most recent fadeInAni left behind. When mInterval is positive, the fade-in listener
 * starts the outgoing fade-out as it begins and schedules the next image when it ends.
 */
package kr.co.cyroza.gallery.droid.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import kr.co.cyroza.gallery.droid.ui.IndexingAnimationSet;

public class SlideshowFragment3 extends SlideshowFragment {
	private static final String TAG = "SlideshowFragment3";

	/**
	 * Start and destination offsets for the translation. They are kept across calls, and each new
	 * destination is derived from the previous one.
	 */
	int sx = 0;
	int sy = 0;
	int dx = 0;
	int dy = 0;

	public static SlideshowFragment3 newInstance(Bundle args) {
		SlideshowFragment3 f = new SlideshowFragment3();
		f.setArguments(args);
		return f;
	}

	protected IndexingAnimationSet fadeInAni(int position, int index) {
		FileInputStream is;
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Only the image bounds are decoded here, so no pixel memory is allocated. If the file
		// cannot be opened or read, the four points keep their previous values.
		opts.inJustDecodeBounds = true;
		try {
			is = new FileInputStream(mediaObject(index).mData);
			final FileDescriptor fd = is.getFD();
			BitmapFactory.decodeFileDescriptor(fd, null, opts);
			is.close();
			final int nWidth = W;
			// Scales the image height to fill the screen width and keeps the aspect ratio: a
			// 4000x3000 image on a 720-wide screen gives 3000*720/4000 = 540.
			final int nHeight = opts.outHeight * W / opts.outWidth;
			dx = getDestPoint(W, dx, nWidth);
			dy = getDestPoint(H, dy, nHeight);
			sx = getStartPoint(W, dx, nWidth, false);
			// The vertical start point is told whether the horizontal start landed strictly inside
			// the screen width.
			sy = getStartPoint(H, dy, nHeight, sx > 0 && sx < W);
		} catch (FileNotFoundException e) {
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		}

		final IndexingAnimationSet ani = new IndexingAnimationSet(true);
		ani.setInterpolator(new AccelerateInterpolator());

		final int fromDegrees = getFromDegrees();
		RotateAnimation rotateAni = new RotateAnimation(fromDegrees, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// With an mDuration of 3000 ms, the rotation and fade take 1500 ms and the drift 2000 ms;
		// with 1500 ms they become 1000 ms and 1300 ms.
		rotateAni.setDuration(Math.min(1500, mDuration - 500));
		ani.addAnimation(rotateAni);

		Animation transAni = new TranslateAnimation(sx, dx, sy, dy);
		transAni.setDuration(Math.min(2000, mDuration - 200));
		ani.addAnimation(transAni);

		AlphaAnimation alphaAni = new AlphaAnimation(0, 1.0f);
		alphaAni.setDuration(Math.min(1500, mDuration - 500));
		ani.addAnimation(alphaAni);

		ani.setFillAfter(true);
		// The incoming image is drawn above the outgoing one, which fadeOutAni sends to the
		// bottom.
		ani.setZAdjustment(Animation.ZORDER_TOP);
		ani.setStartOffset(mStartOffSet);
		ani.setSlideIndex(position);
		ani.setImageIndex(index);
		if (mInterval > 0) {
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					startFadeOutAni(mStartOffSet);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Waits out what is left of mDuration after the set's own duration before
					// moving to the next image.
					nextImage(mDuration - animation.getDuration());
				}
			});
		}
		return ani;
	}

	protected IndexingAnimationSet fadeOutAni(int startoffset, int index) {
		final IndexingAnimationSet ani = new IndexingAnimationSet(true);
		ani.setInterpolator(new AccelerateInterpolator());
		AlphaAnimation alphaAni = new AlphaAnimation(1.0f, 0);
		ani.addAnimation(alphaAni);

		// Reverses the fade-in drift, moving the image from the destination back to the start
		// point while it fades and shrinks to 60%.
		Animation transAni = new TranslateAnimation(dx, sx, dy, sy);
		ani.addAnimation(transAni);

		ScaleAnimation scaleAni = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f, centerX, centerY);
		ani.addAnimation(scaleAni);

		ani.setStartOffset(startoffset);
		ani.setDuration(fadeOutTime);
		ani.setFillAfter(true);
		ani.setZAdjustment(Animation.ZORDER_BOTTOM);
		return ani;
	}

}
