/*
 * Shows one image scaled to fit the display, then lets the user pinch-zoom it in onTouch, pan and
 * double-tap-zoom it through a GestureDetector listener, and clamps or centres the result in
 * screenFit. All of these paths edit one shared matrix and push it through setImageMatrix, which
 * also keeps backMatrix in step. When resetBitmap supplies a second bitmap, onDraw paints that
 * bitmap with backMatrix in place of the drawable. While the image is zoomed, an attached
 * CustomViewPager has paging turned off unless the image sits at a horizontal edge. dwidth and
 * dheight come from setImagePit and vwidth and vheight from onConfigurationChanged, and every
 * scale below is computed from them.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class TouchImageView extends RecycleImageView implements View.OnTouchListener{
	private static final String TAG = "TouchImageView";
	
	private Matrix matrix = new Matrix();	
		
	/**
	 * Snapshot taken when the second finger goes down; each pinch move rescales this snapshot, so
	 * newDist/oldDist is measured from the start of the gesture and does not compound.
	 */
	private Matrix savedMatrix = new Matrix();
	
	// We can be in one of these 2 states
	private static final int NONE = 0;
	private static final int ZOOM = 2;
	/**
	 * Becomes ZOOM only between a second finger landing more than 10 px away and a finger lifting;
	 * while it is NONE, each touch ends with screenFit.
	 */
	private int mode = NONE;

	// Remember some things for zooming
	private PointF mid = new PointF();
	private float oldDist = 1f;
	
	// 이미지 사이즈
	private int dwidth, dheight;
	// 화면 사이즈
	private int vwidth, vheight;
	// 현재 스케일링위치
	private int curScalePos=0;

	float oriScale = 0.0f;
	/**
	 * Holds the fit scale after setImagePit but the pinch ratio newDist/oldDist during a pinch.
	 */
	float scale = 0.0f;
	private final float MAX_SCALE = 8.0f;
	
	private ScaleAnimation mScaleAni;
	
	/**
	 * Copy of the image matrix with its scale divided by the back bitmap's size ratio. Example:
	 * drawable 1000 wide, back bitmap 500 wide gives reset 0.5, so scale 0.3 becomes 0.6 and both
	 * cover 300 px.
	 */
	private Matrix backMatrix = new Matrix();
	
	private final GestureDetector mGestureDetector;
	
	private final Paint backPaint = new Paint(Paint.FILTER_BITMAP_FLAG
		    | Paint.DITHER_FLAG
		    | Paint.ANTI_ALIAS_FLAG);
	private WeakReference<Bitmap> imgBack; //이미지 이전 이미지 저장
	private int backWidth, backHeight;
	
	/**
	 * Set by memoryFree when no back bitmap is held; the next resetBitmap then recycles its bitmap
	 * instead of showing it.
	 */
	public boolean isCancelled = false;
	/**
	 * Once true, layout passes no longer refit the matrix, so a zoom survives relayout;
	 * onConfigurationChanged clears it.
	 */
	public boolean onScale = false;
	
	
	private CustomViewPager mPager;
	
	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
		
		// Fills vwidth and vheight from the display size before the first layout, since
		// setImagePit divides by the image size against them.
		Configuration config = Resources.getSystem().getConfiguration();
		onConfigurationChanged(config);
		
		setOnTouchListener(this);
		
		// The final argument asks the detector to ignore multitouch, leaving pinches to onTouch.
		mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
	}

	/*(non-Javadoc)
	 * 화면 돌릴 경우 처리 
	 * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		vwidth = GalleryUtils.getDisplayWidth();
		vheight = GalleryUtils.getDisplayHeight();		
		// Clearing the zoom state lets the next layout refit the image to the new display size.
		onScale = false;
		curScalePos = 0;
		oriScale = 0.0f;
		scale = 0.0f;
	}
	
	/*(non-Javadoc)
	 * View 영역 설정이 변경될때 이미지를 화면에 맞춘다. 
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		setImagePit();
	}
	
	/*
	 * 1. 원본이미지와 동일한 화면비율로 리사이즈
	 * 2. 좌우 센터 정렬
	 * */
	public void setImagePit(){
		if(getDrawable() != null) {
			dwidth = getDrawable().getIntrinsicWidth();
			dheight = getDrawable().getIntrinsicHeight();
			getDrawable().setBounds(0, 0, dwidth, dheight);
			// 1. view 와 대상 이미지의 영역을 비교해서 스케일링 변경
			scale = Math.min(vwidth/((float)dwidth), vheight/((float)dheight));
	       
			// 2. 좌우 센터정렬을 위해 translate 계산
			float dx = (int) ((vwidth - (dwidth * scale)) * 0.5f + 0.5f);
			float dy = (int) ((vheight - (dheight * scale)) * 0.5f + 0.5f);

			if(onScale == false){
				// 3. 계산된 스케일과 translate 좌표를 matrix 에 적용
				matrix.setScale(scale, scale);
				matrix.postTranslate(dx, dy);
				setImageMatrix(matrix); // 이미지 변형 적용	
			}
		}
	}
	
	/* 
	 * onTouch 이벤트에서 scaling 을 처리함. (이동은 MyGestureListener 에서 처리)
	 * 
	 *  ACTION_DOWN, ACTION_CANCEL
	 *  - 줌 상태에 따라 페이저 넘김 허용 여부 설정
	 * 
	 *  ACTION_POINTER_DOWN 
	 *  - 멀티터치시
	 *  - 두개의 손가락 사이의 거리를 기억하고 이를 통해 줌의 정도를 알아냄
	 *  
	 *  ACTION_POINTER_UP
	 *  - 줌 상태값 초기화 ZOOM-->NONE
	 *  
	 *  ACTION_MOVE
	 *  - 줌인 경우 핀치 스케일링 처리
	 *  - 이미지 가장자리 위치에 따라 페이저 넘김 허용 여부 설정
	 * */
  	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector sees every event first, so scrolls and double taps change the matrix before
		// the switch below runs.
		mGestureDetector.onTouchEvent(event);
		
		float[] values = new float[9];
		ImageView view = (ImageView) v;		
		// Cleared here so startAni at the end runs only an animation created by this event.
		mScaleAni = null;
	      
		// handle touch events here
		switch(event.getAction() & MotionEvent.ACTION_MASK) 
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_CANCEL:
				// While zoomed, paging is turned off so a drag pans the image rather than turning
				// the page.
				matrix.getValues(values);
				if(isZoomed(values)){
					if(mPager != null)	mPager.setPagingEnabled(false);
				}else{
					if(mPager != null)	mPager.setPagingEnabled(true);
				}
				
				break;
	
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Fingers 10 px apart or less are ignored, keeping later newDist/oldDist ratios
				// from blowing up.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
	           
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
	            
			case MotionEvent.ACTION_MOVE:  
				oriScale = Math.min(vwidth/((float)dwidth), vheight/((float)dheight));
				
				matrix.getValues(values);
				// Updates pager paging from the image's horizontal edge before any zoom is
				// applied.
				SideCheck(values);
				if (mode == ZOOM) 
				{
					// pinch zooming
					float newDist = spacing(event);
					if (newDist > 10f) {
						scale = newDist / oldDist;
						// Blocks shrinking at or below fit and enlarging once above MAX_SCALE; the
						// limit tests the scale before this move, so one move can pass 8.
						// Returning false skips screenFit and setImageMatrix.
						if( (scale < 1.0f && values[Matrix.MSCALE_X] <= oriScale) || (scale > 1.0f && values[Matrix.MSCALE_X] > MAX_SCALE)) return false;
						
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, mid.x, mid.y);
						matrix.getValues(values);
						// 	최초 스케일 이전으로 복귀시 얼라인 맞춰주기
						if(values[Matrix.MSCALE_X] < oriScale){
							mScaleAni = new ScaleAnimation(values[Matrix.MSCALE_X]/oriScale, 1.0f, values[Matrix.MSCALE_X]/oriScale,1.0f, 
									Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							
							float dx = (int) ((vwidth - (dwidth * oriScale)) * 0.5f + 0.5f);
							float dy = (int) ((vheight - (dheight * oriScale)) * 0.5f + 0.5f);
							matrix.setScale(oriScale, oriScale);
							matrix.postTranslate(dx, dy);
							curScalePos = 0;
						}else{
							curScalePos = -1;
						}
						
						onScale = true;
					}
				}
				break;
		}
		
		// Outside a pinch, each touch clamps or centres the image.
		if(this.mode == NONE){
			screenFit();
		}
		
		view.setImageMatrix(matrix); // display the transformation on screen
		
		startAni();
		return true; // indicate event was handled
	}
	  
  	/**
  	 * Stores a back bitmap and derives backMatrix from the current matrix; after a cancel it
  	 * recycles the bitmap instead. isCancelled is cleared in every case.
  	 */
  	public void resetBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			if(!isCancelled){
				imgBack = new WeakReference<Bitmap>(bitmap);
				backWidth = bitmap.getWidth();
				backHeight = bitmap.getHeight();
				mode = NONE;
				
				float[] values = new float[9];
		    	float reset = Math.min( (float) backWidth / (float) dwidth, (float) backHeight / (float) dheight);
				matrix.getValues(values);
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_X] / reset;
				values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_Y] / reset;
				backMatrix.setValues(values);
				invalidate();
			}else{
				// 닫기시 해당 비트맵 처리  
				bitmap.recycle();
			}
		}
		isCancelled =false;
	}
  	
  	/**
  	 * Each matrix applied to the drawable is mirrored into backMatrix, so the back bitmap moves
  	 * with it.
  	 */
  	public void setImageMatrix(Matrix m) {
		super.setImageMatrix(m);
		
		if ( imgBack != null) {
			//제대로된 가운데 정렬 값을 백이미지에 전달하기 위해 실제 이미지 비율 계산
			float[] values = new float[9];
	    	float reset = Math.min( (float) backWidth / (float) dwidth, (float) backHeight / (float) dheight);
			m.getValues(values);
			values[Matrix.MSCALE_X] = values[Matrix.MSCALE_X] / reset;
			values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_Y] / reset;
			backMatrix.setValues(values);
		}
	
	}
  	
  	public void setImageBitmap(Bitmap bm) {
		if (bm == null) {
			super.setImageBitmap(bm);
		} else{
			// Hands super a mutable ARGB_8888 copy rather than the passed bitmap.
			Bitmap bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
			super.setImageBitmap(bitmap);
		}
	}
	/*
	 * 현재 스케일이 화면 맞춤 스케일보다 큰지 여부
	 * */
	public boolean isZoomed(float[] values) {
		float nowScale = Math.min(vwidth/((float)dwidth), vheight/((float)dheight));
		if (values[Matrix.MSCALE_X]>nowScale) {
			return true;
		}    
		return false;
	}

	/**
	 * tWidth is how far the scaled image overhangs the view. Example: scale 1.0, dwidth 2000,
	 * vwidth 1080 gives 920; translation -920 gives x 920, the right edge, so paging is allowed.
	 * Both values are truncated to int and must match exactly.
	 */
	private void SideCheck(float[] values) {   
      int tWidth = (int)(values[Matrix.MSCALE_X]*dwidth-vwidth);
      int x = (int) -values[Matrix.MTRANS_X]; //-tX,
      boolean isZoom = isZoomed(values);
           
      if((x==0 && isZoom==false) || (isZoom==true && (x==0 ||  x==tWidth))){  
    	  if(mPager != null)	mPager.setPagingEnabled(true);
      }else if(isZoom==true){
    	  if(mPager != null)	mPager.setPagingEnabled(false);
      }else{
    	  if(mPager != null)	mPager.setPagingEnabled(true);
      }
	}
	
	private void startAni(){
		if(mScaleAni != null){
			mScaleAni.setDuration(200); //애니메이션 수행시간 
			startAnimation(mScaleAni);
		}
	}  
	
	/*
	 * 화면 영역에 이미지가 꽉차지 않는경우 처리
	 * 센터정렬
	 * */
	private void screenFit(){
		float[] values = new float[9];
		matrix.getValues(values);

		float dx = values[Matrix.MTRANS_X];
		float dy = values[Matrix.MTRANS_Y];
		
		int scaleWidth = (int) (dwidth * values[Matrix.MSCALE_X]);
		int scaleHeight = (int) (dheight * values[Matrix.MSCALE_Y]);
	
		if (values[Matrix.MTRANS_X] < vwidth - scaleWidth) {
			dx = vwidth - scaleWidth;
		}
		if (values[Matrix.MTRANS_Y] < vheight - scaleHeight) {
			dy = vheight - scaleHeight;
		}
		if (values[Matrix.MTRANS_X] > 0 && scaleWidth > vwidth) {
			dx = 0;
		}
		if (values[Matrix.MTRANS_Y] > 0 && scaleHeight > vheight) {
			dy = 0;
		}
		if (scaleWidth < vwidth) {
			dx = (vwidth - (dwidth * values[Matrix.MSCALE_X])) * 0.5f + 0.5f;  
		}
		if (scaleHeight < vheight) {
			dy = (vheight - (dheight * values[Matrix.MSCALE_Y])) * 0.5f + 0.5f;
		}
	    
		// setValues runs only when a translation changed.
		if (dx!=values[Matrix.MTRANS_X] || dy!=values[Matrix.MTRANS_Y]) {
			values[Matrix.MTRANS_X] = dx;
			values[Matrix.MTRANS_Y] = dy;
			matrix.setValues(values);
		}
	}

  	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// If a second pointer is missing, getX throws and oldDist is returned, giving a pinch
		// ratio of 1.
		float fSpacing = oldDist;
		try{
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			fSpacing = FloatMath.sqrt(x * x + y * y);
		} catch(IllegalArgumentException e) {
			Log.w(TAG, e);
		}
    
		return fSpacing;
	}
	  
  	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) 
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	
	
  	@Override
  	protected void onDraw(Canvas canvas) {
	  	try {
			// When a back bitmap is still reachable it replaces the drawable; runtime errors from
			// drawing are logged rather than thrown.
			if (imgBack != null  && imgBack.get() != null) {
				canvas.drawBitmap(imgBack.get(), backMatrix, backPaint);
			} else {
				super.onDraw(canvas);
			}
  		} catch (RuntimeException e) {
  	        Log.w(TAG, e);
		}
	}

  	public void setPager(CustomViewPager mPager) {
  		this.mPager = mPager;
  		// A newly attached pager starts with paging on.
  		if(this.mPager != null)	this.mPager.setPagingEnabled(true);
  		
	}
  	
	
  	/**
  	 * Recycles the back bitmap if one is held; otherwise it flags isCancelled so a bitmap that
  	 * arrives later through resetBitmap is recycled.
  	 */
  	public void memoryFree() {
		try{
			if (imgBack != null  && imgBack.get() != null && !imgBack.get().isRecycled()) {
				imgBack.get().recycle();
				imgBack.clear();
			}else {
				isCancelled = true;
			}
		}catch (Exception e) {
	        Log.w(TAG, e);
		}
	}
  	
	
	
	
	
	/**
	 * GestureDetector.OnGestureListener 대체
	 * onFling 연동하지 않도록 처리 
	 *
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			float oriScale = Math.min(vwidth/((float)dwidth), vheight/((float)dheight));
			float[] values = new float[9];
			matrix.getValues(values);
			// Panning happens only above the fit scale; otherwise the scroll is consumed without
			// moving the image.
			if(values[Matrix.MSCALE_X] > oriScale){
				matrix.postTranslate(-distanceX, -distanceY);
				screenFit();
				setImageMatrix(matrix);
				return true;
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			super.onSingleTapConfirmed(e);
			performClick();
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) { 
			float[] values = new float[9];
			matrix.getValues(values);
			
			curScalePos++;
			
			// Cycles 1, 2, 0. Example: fit 0.54 goes to 0.81, then 1.215, then back to 0.54.
			if(curScalePos >= 3){
				curScalePos = 0;
			}
			float reset = 1.5f;
			
			if(curScalePos == 0){
				reset = Math.min(vwidth/((float)dwidth), vheight/((float)dheight));
				// Returning to fit centres the image and animates from the current-to-fit ratio up
				// to full size.
				mScaleAni = new ScaleAnimation(values[Matrix.MSCALE_X]/reset, 1.0f, values[Matrix.MSCALE_X]/reset,1.0f, 
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			 	float dx = (int) ((vwidth - (dwidth * reset)) * 0.5f + 0.5f);
				float dy = (int) ((vheight - (dheight * reset)) * 0.5f + 0.5f);
				matrix.setScale(reset, reset);
				matrix.postTranslate(dx, dy);
			}else{
				// Zooms by 1.5 about the tap's raw screen coordinates.
				matrix.postScale(reset, reset, e.getRawX(), e.getRawY());
			}
			
			onScale = true;
			screenFit();
			setImageMatrix(matrix);
			startAni();
			return true;
		}
	}
}
