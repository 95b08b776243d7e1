/*
 * Fades and slides a RelativeLayout in or out of view. On Honeycomb and later, show and hide build
 * an AnimatorSet that animates alpha together with translationY by the view's own height, above or
 * below depending on fromBottom. At the end, listeners clear the running-set reference, and the
 * hide listener also resets translation and sets GONE. Each call first ends any running set, so
 * its end listener finishes the old state before the visibility check. Older platforms get only a
 * 100 ms alpha fade.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

public class AnimateRelativeLayout extends RelativeLayout {
	private static final String TAG = "AnimateRelativeLayout";
	
	/**
	 * Latest view Animation started on pre-Honeycomb platforms.
	 */
	private Animation mCurrentShowAnimGinger;
	/**
	 * Currently running set, or null; nulled by the end listeners and ended at the start of the
	 * next show or hide call.
	 */
	private AnimatorSet mCurrentShowAnim;
	/**
	 * When true the layout slides to and from below (positive height offset); otherwise it slides
	 * to and from above.
	 */
	private boolean fromBottom = false;

	public AnimateRelativeLayout(Context context) {
		super(context);
	}

	public AnimateRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimateRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Hides this layout with a fade (and slide) animation.
	 */
	public void hide() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mCurrentShowAnim != null) {
				// Ending a running set fires its end listener now, so an unfinished hide has
				// already set GONE before the check below.
				mCurrentShowAnim.end();
			}
			
			if(getVisibility() == View.GONE) return;
			
			// Always fade from fully opaque, wherever an earlier fade left alpha.
			setAlpha(1f);

			AnimatorSet anim = new AnimatorSet();
			AnimatorSet.Builder b = anim.play(ObjectAnimator.ofFloat(this, "alpha", 0f));

			if(fromBottom ) {
				// For a 200 px tall layout this moves from 0 to 200 (downward); the else branch
				// moves to -200 (upward).
				b.with(ObjectAnimator.ofFloat(this, "translationY", 0f, getHeight()));
			} else {
				b.with(ObjectAnimator.ofFloat(this, "translationY", 0f, -getHeight()));
			}
			
			anim.addListener(mHideListener);
			
			mCurrentShowAnim = anim;
			anim.start();
	
		} else {
			AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
			alpha.setDuration(100);
			// Sets GONE once the fade ends, mirroring mHideListener on newer platforms.
			alpha.setAnimationListener(mHideAnimationListener);
			
			mCurrentShowAnimGinger = alpha;
			startAnimation(alpha);
		}
	}

	/**
	 * Shows this layout with a fade (and slide) animation.
	 */
	public void show() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mCurrentShowAnim != null) {
				mCurrentShowAnim.end();
			}
			if (getVisibility() == View.VISIBLE) return;
			
			setVisibility(View.VISIBLE);
			// The view must be VISIBLE to animate; alpha 0 keeps the first frame from flashing at
			// full opacity.
			setAlpha(0f);

			AnimatorSet anim = new AnimatorSet();
			AnimatorSet.Builder b = anim.play(ObjectAnimator.ofFloat(this,"alpha", 1f));
			
			if(fromBottom) {
				b.with(ObjectAnimator.ofFloat(this, "translationY", getHeight(), 0f));
			} else {
				b.with(ObjectAnimator.ofFloat(this, "translationY", -getHeight(), 0f));
			}
			anim.addListener(mShowListener);

			mCurrentShowAnim = anim;
			anim.start();
		} else {
			AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
			alpha.setDuration(100);
			mCurrentShowAnimGinger = alpha;
			
			startAnimation(alpha);
			setVisibility(View.VISIBLE);
		}
	}

	public void setFromBottom(boolean fromBottom) {
		this.fromBottom = fromBottom;
	}







		/**
		 * Snaps translation back to 0 so the next show starts cleanly from its own computed
		 * offset, then removes the layout from view.
		 */
		final Animator.AnimatorListener mHideListener = new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				setTranslationY(0);
				setVisibility(View.GONE);
				
				mCurrentShowAnim = null;
			};
		};

		final Animator.AnimatorListener mShowListener = new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				mCurrentShowAnim = null;
				
				requestLayout();
			};
		};

		final hideListener mHideAnimationListener = new hideListener();
		/**
		 * Pre-Honeycomb hide callback: only the end event matters, and it sets GONE.
		 */
		class hideListener implements Animation.AnimationListener {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationEnd(Animation animation) { 
				setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation animation) { }
		}

		


}
