/*
 * Builds a horizontal slide transition: the incoming image enters from the right edge of its
 * parent while fading in, and the outgoing image slides off to the left while fading out. Both
 * offsets are fractions of the parent size, so no image needs to be measured. When mInterval is
 * positive, the fade-in listener triggers the outgoing fade-out and later schedules the next
 * image.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import kr.co.cyroza.gallery.droid.ui.IndexingAnimationSet;

public class SlideshowFragment4 extends SlideshowFragment {
	private static final String TAG = "SlideshowFragment4";

	public static SlideshowFragment4 newInstance(Bundle args) {
		SlideshowFragment4 f = new SlideshowFragment4();
		f.setArguments(args);
		return f;
	}

	protected IndexingAnimationSet fadeInAni(int position, int index) {
		final IndexingAnimationSet ani = new IndexingAnimationSet(true);
		ani.setInterpolator(new AccelerateInterpolator());

		// Moves from one full parent width to the right to the resting position, with no vertical
		// movement.
		TranslateAnimation transAni = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		ani.addAnimation(transAni);

		AlphaAnimation alphaAni = new AlphaAnimation(0, 1.0f);
		ani.addAnimation(alphaAni);

		ani.setStartOffset(mStartOffSet);
		ani.setDuration(fadeInTime);
		ani.setZAdjustment(Animation.ZORDER_TOP);
		ani.setFillAfter(true);
		ani.setSlideIndex(position);
		ani.setImageIndex(index);
		if (mInterval > 0) {
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The outgoing fade-out is offset 150 ms earlier than the incoming set's own
					// start offset.
					startFadeOutAni(mStartOffSet - 150);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Schedules the next image after whatever part of mDuration the set's duration
					// leaves over.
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

		TranslateAnimation transAni = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		// This child begins 10 ms into the set, after the fade has already started.
		transAni.setStartOffset(10);
		ani.addAnimation(transAni);
		ani.setStartOffset(startoffset);
		ani.setDuration(fadeOutTime);
		ani.setFillAfter(true);
		return ani;
	}
}
