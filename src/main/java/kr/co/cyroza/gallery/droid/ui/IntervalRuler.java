/*
 * Draws a row of labeled interval marks, showing each entry whose value is not above the selected
 * interval with the on bitmap and the rest with the off bitmap. The constructor loads the
 * intervals, paint and bitmaps, and setInterval selects a value by position and redraws.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import kr.co.cyroza.gallery.droid.R;

/**
 * Slideshow 간격 설정 커스텀 클래스 
 * 
 * @ClassName IntervalRuler.java
 */
public class IntervalRuler extends View {

	private static final String	TAG			= "IntervalRuler";

	/**
	 * These fields are static, so every instance shares them and each constructor call overwrites
	 * them.
	 */
	private static int[]	mIntervals;
	private static int				mMax;
	private static Paint			Pnt;
	private static int				unit;
	private static int				unitdim;
	private static Bitmap			bitmapOn;
	private static Bitmap			bitmapOff;
	private static int				x, y;
	private int				mSelInterval = 0;
	private static DisplayMetrics dm;
	private static Resources res;
	private static int textsize;

	public IntervalRuler(Context context) {
		this(context, null);
	}

	public IntervalRuler(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IntervalRuler(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Pnt = new Paint(); 
		Pnt.setColor(getResources().getColor(R.color.gray_text_color));
		Pnt.setTextAlign(Paint.Align.CENTER); 
		Pnt.setAntiAlias(true); 
		res = getResources();
		dm = res.getDisplayMetrics();
		textsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		Pnt.setTextSize(textsize);
		bitmapOn = BitmapFactory.decodeResource(res, R.drawable.img_interval_on);
		bitmapOff = BitmapFactory.decodeResource(res, R.drawable.img_interval_off);
		try{
			mIntervals = getResources().getIntArray(R.array.slideshow_interval);
		}
		catch(Resources.NotFoundException e)
		{
			mIntervals = new int[]{1, 2, 3, 5, 10, 20, -1};
		}
		mMax = mIntervals.length-1;
		invalidate(); 
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Spreads mMax + 1 marks across the width less 15 pixels: a width of 315 with 7 entries
		// gives (315 - 15) / 6 = 50, so the marks sit at x = 0, 50, ..., 300.
		unitdim = (this.getWidth()-15) / mMax;
		x = 0;
		for(unit=0; unit<=mMax; unit++)
		{
			if(unit != 0)
				x += unitdim;
			y = 0;
			try
			{
				// With the fallback array, setInterval(3) selects 5, so 1, 2, 3 and 5 are drawn on
				// and 10 and 20 are drawn off.
				if(mIntervals[unit] <= mSelInterval)
					canvas.drawBitmap(bitmapOn, x, y, null);
				else
					canvas.drawBitmap(bitmapOff, x, y, null);
			}
			catch(Exception e)
			{
			
			}
			String text = "" + mIntervals[unit];
			if(unit == 0) text = "T";
			canvas.drawText(text, x+4, y+30, Pnt);
		}
	}

	/**
	 * 간격 설정 값 변경
	 * @param position
	 */
	public void setInterval(int position){
		// Stores the interval value, not the position; a position outside the array throws
		// ArrayIndexOutOfBoundsException.
		mSelInterval = mIntervals[position];
		invalidate();
	}
	
	public int getInterval(int position)
	{
		return mIntervals[position];
	}
	
	public int getIntervalPosition(int interval){
		for(int i=0; i<=mMax; i++)
			if(mIntervals[i] == interval) return i;
		// Returns the first matching index, or -1 when the value is not in the array.
		return -1;
	}
}
