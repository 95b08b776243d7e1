/*
 * Plays an animated image file as a looping movie, scaled to fit the display and centered. decode
 * reads the file at a path, keeps the decoded Movie behind a SoftReference and computes the scale
 * and offsets. onDraw picks the frame from elapsed uptime, draws it and invalidates itself to keep
 * animating. If the reference has been cleared, onDraw decodes the stored path again, and a
 * configuration change re-decodes so the scale follows the new display size.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import kr.co.cyroza.gallery.droid.util.GalleryUtils;

/**
 * @ClassName GifImageView.java
 */
@SuppressLint("DrawAllocation")
public class GifImageView extends View {
	private static final String	TAG	= "GifImageView";

	private int mImageWidth, mImageHeight;
	private long mMovieStart;
	private float mDuration;
	private String mData;
	/**
	 * The soft reference lets the decoded movie be reclaimed under memory pressure, and mData
	 * keeps the path so the movie can be rebuilt.
	 */
	private SoftReference<Movie> mMovie;

	private int mWidth, mHeight;
	private float mScale;
	private float mDx, mDy;

	public GifImageView(Context context) {
		this(context, null);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Configuration config = Resources.getSystem().getConfiguration();
		// mMovie is still null at this point, so this call only reads the display size and does
		// not decode.
		onConfigurationChanged(config);
		mMovie = null;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mWidth = GalleryUtils.getDisplayWidth();
		mHeight = GalleryUtils.getDisplayHeight();
		if (mMovie != null) {
			decode(mData);
		}
	}

	/**
	 * input stream to byte.
	 * 
	 * @param input
	 * @return
	 * @throws Exception
	 */
	private static byte[] streamToBytes(InputStream input) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024); // 1k
		byte[] buffer = new byte[1024];
		try {
			int len;
			// Loops until read reports end of stream with -1.
			while ((len = input.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
			return os.toByteArray();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * decode 진행 method
	 * 
	 * @param data
	 *            path
	 */
	public void decode(String data) {
		mData = data;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(data);
			byte[] buf = streamToBytes(fis);
			mMovie = new SoftReference<Movie>(Movie.decodeByteArray(buf, 0, buf.length));
			mDuration = mMovie.get().duration();
			// A zero duration is treated as a failed decode, so success() reports false.
			if (mDuration == 0) {
				mMovie.clear();
				mMovie = null;
				return;
			}
			mImageWidth = mMovie.get().width();
			mImageHeight = mMovie.get().height();
			// Fits the image inside the display: a 540x540 image on a 1080x1920 display gives
			// min(2.0, 3.56) = 2.0 and is drawn at 1080x1080, with mDx = 540 - 540 = 0 and mDy =
			// 960 - 540 = 420.
			mScale = Math.min((float)mWidth / (float)mImageWidth, (float)mHeight / (float)mImageHeight);
			mDx = mWidth / 2 - mImageWidth * mScale / 2f;
			mDy = mHeight / 2 - mImageHeight * mScale / 2f;
		} catch (Exception e) {
			Log.w(TAG, e);
			if (mMovie != null) {
				mMovie.clear();
			}
			mMovie = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * check decode success
	 * 
	 * @Method Name : success
	 * @return 성공 유무
	 */
	public boolean success() {
		return mMovie != null && mMovie.get() != null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);

		long now = SystemClock.uptimeMillis();
		// The start time is set only on the first draw, so a later re-decode continues from the
		// same clock.
		if (mMovieStart == 0) { // first time
			mMovieStart = now;
		}

		if (mMovie != null && mMovie.get() != null) {
			canvas.save();
			Matrix m = canvas.getMatrix();
			// setScale replaces the whole matrix before the translation is added, so the movie is
			// drawn at mScale and offset by mDx and mDy.
			m.setScale(mScale, mScale);
			m.postTranslate(mDx, mDy);
			canvas.setMatrix(m);
			
			// Elapsed time wraps by the duration: 2500 ms since the start with a 1000 ms movie
			// shows the frame at 500 ms.
			int relTime = (int)((now - mMovieStart) % mDuration);
			mMovie.get().setTime(relTime);
			mMovie.get().draw(canvas, 0f, 0f, p);
			canvas.restore();

			invalidate();
		} else {
			// SoftReference가 해제된 경우 다시 decode
			Log.d(TAG, "softReference is GCed" + mData);
			decode(mData);
		}
	}

	/**
	 * Destroy method
	 * 
	 * @Method Name : destroy
	 */
	public void destroy() {
		Log.d(TAG, "destroy");
		if (mMovie != null) {
			mMovie.clear();
			mMovie = null;
		}
	}
}
