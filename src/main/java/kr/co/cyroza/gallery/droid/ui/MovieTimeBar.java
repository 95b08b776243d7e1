/*
 * Draws elapsed time on the left, total time on the right, and a track between them whose played
 * part and knob sit at currentTime/totalTime. onDraw stores the track bounds in fields that
 * onTouchEvent uses to turn a touch x into a time, so touches before the first draw are refused.
 * While the user scrubs, setTime is ignored so that playback updates do not move the knob away
 * from the finger.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Time bar of the voice memo player: elapsed and total time beside a track the user can scrub.
 */
public class MovieTimeBar extends View {

	public interface Listener {
		void onScrubbingStart();

		void onScrubbingMove(int time);

		void onScrubbingEnd(int time);
	}

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPlayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private Listener mListener;
	/**
	 * Both times are in milliseconds, as stringForTime reads them.
	 */
	private int mCurrentTime;
	private int mTotalTime;
	private boolean mScrubbing;
	private float mTrackLeft;
	private float mTrackRight;

	public MovieTimeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mTrackPaint.setColor(Color.GRAY);
		mPlayedPaint.setColor(0xff33b5e5);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(14 * mDensity);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/** Shows the playing position; ignored while the user scrubs. */
	public void setTime(int currentTime, int totalTime) {
		if (mScrubbing) {
			return;
		}
		mCurrentTime = currentTime;
		mTotalTime = totalTime;
		invalidate();
	}

	/** Moves the bar to the end of the track. */
	public void endTime() {
		mCurrentTime = mTotalTime;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width follows the parent; height asks for 40dp, which resolveSize may cut down to the
		// given spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (40 * mDensity), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String total = stringForTime(mTotalTime);
		float pad = 8 * mDensity;
		float textWidth = mTextPaint.measureText(total);
		float cy = getHeight() / 2f;
		// Ascent is negative, so subtracting the average of ascent and descent puts the text's
		// middle on cy.
		float baseline = cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
		// Both labels are given the width of the total string, so the track stays centred: a 400px
		// view with 60px text and 8px padding runs from 76 to 324.
		mTrackLeft = pad * 2 + textWidth;
		mTrackRight = getWidth() - pad * 2 - textWidth;
		// With a total of 0, the knob stays at the left end instead of dividing by zero.
		float x = mTotalTime > 0 ? mTrackLeft + (mTrackRight - mTrackLeft) * mCurrentTime / mTotalTime : mTrackLeft;
		float h = 2 * mDensity;

		canvas.drawText(stringForTime(mCurrentTime), pad, baseline, mTextPaint);
		canvas.drawText(total, getWidth() - pad - textWidth, baseline, mTextPaint);
		canvas.drawRect(mTrackLeft, cy - h, mTrackRight, cy + h, mTrackPaint);
		canvas.drawRect(mTrackLeft, cy - h, x, cy + h, mPlayedPaint);
		canvas.drawCircle(x, cy, 7 * mDensity, mPlayedPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTotalTime <= 0 || mTrackRight <= mTrackLeft || mListener == null) {
			return false;
		}
		float x = Math.max(mTrackLeft, Math.min(mTrackRight, event.getX()));
		// The clamped x maps linearly: x 200 on a 76 to 324 track with 60000 ms total gives 60000
		// * 124 / 248 = 30000.
		int time = (int) ((long) mTotalTime * (x - mTrackLeft) / (mTrackRight - mTrackLeft));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScrubbing = true;
			// Keeps a scrolling parent from taking over the gesture once scrubbing starts.
			getParent().requestDisallowInterceptTouchEvent(true);
			mListener.onScrubbingStart();
			// fall through: a tap seeks too
		case MotionEvent.ACTION_MOVE:
			mCurrentTime = time;
			mListener.onScrubbingMove(time);
			invalidate();
			return true;
		// A cancel ends scrubbing like a lift, reporting the last clamped time.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mScrubbing = false;
			mCurrentTime = time;
			mListener.onScrubbingEnd(time);
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * 3725000 ms is 3725 s, shown as 1:02:05; 65000 ms shows as 01:05.
	 */
	private static String stringForTime(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
