/*
 * Draws the thumbnail as its parent view does and, while the filter flag is set, overlays a
 * gray-scaled copy of the bitmap, a tint color, an outline in the inherited paint and, for video
 * items, the video icon. The gray paint and the tint color are prepared once by the constructors.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;

import kr.co.cyroza.gallery.droid.R;

/**
 * 흑백 필터를 적용하는 썸네일 View
 * 
 * @ClassName FilterImageView.java
 */
public class FilterImageView extends ThumbImageView{

	private static final String TAG = "FilterImageView";

	private Paint pnt;// 흑백 처리용 필터 Paint
	private int bColor;// 투명 필터 Color 값
	private boolean filterFlag = false;

	public FilterImageView(Context context) {
		super(context);
		setGrayScale();
	}

	public FilterImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		setGrayScale();
	}
	
	private void setGrayScale(){
		pnt = new Paint();
		pnt.setAntiAlias(true);
		// The red, green and blue outputs each get the same weighted sum of the input channels,
		// and alpha passes through unchanged, so pure red 255 becomes about 76 in all three
		// channels.
		float grayScaleMat[] = { 0.299f, 0.587f, 0.114f, 0.0f, 0.0f, 0.299f, 0.587f, 0.114f, 0.0f, 0.0f, 0.299f, 0.587f, 0.114f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f };
		ColorMatrixColorFilter colM = new ColorMatrixColorFilter(new ColorMatrix(grayScaleMat));
		pnt.setColorFilter(colM);
		bColor = getResources().getColor(R.color.month_filter_color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (filterFlag) {
				// A drawable that is not a BitmapDrawable, or a null drawable, throws here and is
				// caught below, so only the parent's drawing remains.
				if(((BitmapDrawable)getDrawable()).getBitmap() != null){
					canvas.drawBitmap(((BitmapDrawable)getDrawable()).getBitmap(), 0, 0, pnt);
				}
				// The tint is blended over everything drawn so far, including the gray copy.
				canvas.drawColor(bColor);
				canvas.drawRect(0, 0, mWidth, mHeight, mNormalPaint);
				// 4: 동영상
				if(mMediaType == MEDIA_TYPE_VIDEO){
					canvas.drawBitmap(mVideoIcon, mBitmapLeft, mBitmapTop, null);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
	
	/**
	 * filter 변경을 위한 flag 변경 method
	 * 
	 * @Method Name : setFilterFlag
	 * @param filterFlag
	 */
	public void setFilterFlag(boolean filterFlag) {
		this.filterFlag = filterFlag;
	}
}
