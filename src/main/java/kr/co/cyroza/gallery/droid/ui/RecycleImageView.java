/*
 * An ImageView that calls its listener each time a drawable with real content is set, skipping
 * null and a BitmapDrawable without a bitmap, the empty placeholder shown while loading.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells its listener when a real image (not null, not an empty bitmap) is set.
 */
public class RecycleImageView extends ImageView {

	public interface SetImageListener {
		void onSetImage();
	}

	private SetImageListener mListener;

	public RecycleImageView(Context context) {
		super(context);
	}

	public RecycleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecycleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(SetImageListener listener) {
		mListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The view is updated before the listener runs, so the listener already sees the new
		// image.
		super.setImageDrawable(drawable);
		if (mListener != null && drawable != null
				&& !(drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null)) {
			mListener.onSetImage();
		}
	}
}
