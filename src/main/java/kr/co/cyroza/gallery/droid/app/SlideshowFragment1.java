/*
 * Plain crossfade slideshow: the incoming image fades in with an accelerating alpha while the
 * outgoing one fades out, using the base class timing fields.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import kr.co.cyroza.gallery.droid.ui.IndexingAnimationSet;

public class SlideshowFragment1 extends SlideshowFragment {

    public static SlideshowFragment1 newInstance(Bundle params) {
    	SlideshowFragment1 f = new SlideshowFragment1();

        // The arguments carry the position, interval and options read in the base onCreate.
        f.setArguments(params);
        return f;
    }

	@Override
	protected IndexingAnimationSet fadeInAni(int slideIndex, int imageIndex) {

		// make animation set
		IndexingAnimationSet ani = new IndexingAnimationSet(true);
        ani.setInterpolator(new AccelerateInterpolator());
		AlphaAnimation alphaAni = new AlphaAnimation(0.0f, 1.0f);
		ani.addAnimation(alphaAni);
		ani.setStartOffset(mStartOffSet);
        ani.setDuration(fadeInTime);
        ani.setZAdjustment(Animation.ZORDER_TOP);
        ani.setFillAfter(true);
        ani.setSlideIndex(slideIndex);
        ani.setImageIndex(imageIndex);
		// Only timed mode chains slides; in tap mode, touch() handles the fade-out and the next
		// load.
		if(mInterval > 0) {
	        ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Fades the previous slide out with the same offset, so the two fades overlap.
					startFadeOutAni(mStartOffSet);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Posts the next image after the rest of the slide time. For example,
					// mDuration 3000 and a reported 1000 ms fade give 2000 ms.
					nextImage(mDuration - animation.getDuration());
				}
	        });
		}

		return ani;
	};

	@Override
	protected IndexingAnimationSet fadeOutAni(int startOffset, int imageIndex) {
		// make animation set
		IndexingAnimationSet ani = new IndexingAnimationSet(true);
		ani.setInterpolator(new AccelerateInterpolator());
		AlphaAnimation alphaAni = new AlphaAnimation(1.0f, 0.0f);
		ani.addAnimation(alphaAni);
		ani.setStartOffset(startOffset);
        ani.setDuration(fadeOutTime);
        ani.setFillAfter(true);
		// Keeps the outgoing view below the incoming one while it animates.
		ani.setZAdjustment(Animation.ZORDER_BOTTOM);
		return ani;
	};
}
