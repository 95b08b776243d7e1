/*
 * Shows an image fitted to the screen through an image matrix and draws a crop rectangle
 * (sx,sy)-(ex,ey) over it in view pixels. onTouch first lets onLineTouch decide whether a touch
 * grabbed an edge or the inside of the rectangle. If it did not, the gesture detector (pan, double
 * tap) and pinch zoom change the matrix, and screenFit keeps the image from leaving gaps. onLayout
 * refits the image, resets the rectangle to the image bounds, then tries to place it around one
 * detected face. save maps the rectangle into the transformed bitmap and writes the cut-out
 * through FileManager.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.util.FileManager;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.MediaScanner;

public class CropImageView extends RecycleImageView implements View.OnTouchListener {

	/*
	 * Crop 사각형과 터지 마진감지
	 */
	float sx,sy;
	/**
	 * Rectangle corners in view pixels, (sx,sy) top-left and (ex,ey) bottom-right; oldx/oldy hold
	 * the previous touch point, used for drag deltas.
	 */
	float ex,ey;
	float oldx,oldy;
	/**
	 * bMove means the whole rectangle is being dragged; rectSelected means the current touch owns
	 * the rectangle, so panning and zooming are skipped.
	 */
	boolean bMove = false;
	boolean rectSelected = false;
	/**
	 * Pixel tolerance for grabbing an edge, and also the minimum width and height of the
	 * rectangle.
	 */
	static int DEP = 10;
	/**
	 * Which edges the current touch drags; set on ACTION_DOWN and cleared on ACTION_UP.
	 */
	boolean bsx,bsy,bex,bey;

	private static final String TAG = "CropImageView";

	/**
	 * savedMatrix is a snapshot taken when a pinch starts, so each move scales from it instead of
	 * compounding scales.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();



	private int dwidth,dheight;
	private int vwidth,vheight;



	private static final int NONE = 0;
	private static final int ZOOM = 2;
	private int mode = NONE;




	// TOUCH
	private PointF mid = new PointF();
	/**
	 * Finger distance when the pinch started; spacing() also falls back to it.
	 */
	private float oldDist = 1f;

	// ANI
	private ScaleAnimation mScaleAni;




	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setScaleType(ImageView.ScaleType.MATRIX);

		Configuration config = Resources.getSystem().getConfiguration();
		// Runs the same setup as a real configuration change: reads the display size and resets
		// zoom state.
		onConfigurationChanged(config);

		setOnTouchListener(this);

		mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
		
		hBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.arrow);
		wBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.arrow);
		pnt = new Paint();
		pnt.setARGB(255, 39, 138, 156);
		pnt.setStrokeWidth(3.0f);
		
		
	}
	
	    
	public CropImageView(Context context, AttributeSet attrs) {
	        this(context, attrs, 0);
	 }

	public CropImageView(Context context) {
	        this(context, null);
	 }
	 
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		vwidth = GalleryUtils.getDisplayWidth();
		vheight = GalleryUtils.getDisplayHeight();

		// Clearing onScale lets the next setImagePit refit the matrix.
		onScale = false;
		curScalePos = 0;
		oriScale = 0;
		scale = 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		setImagePit();
		// Runs after the refit because it overwrites the rectangle only when a face is found.
		searchFace();
	}


	private void searchFace() {
		PointF facePoint = null;
		float eyesDistance = 0;
		if (!(getDrawable() instanceof BitmapDrawable))
			return;
		Bitmap org_bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
		if(org_bitmap != null) {
			// The bitmap is drawn with the matrix's scale; its translation is not applied, so face
			// coordinates are offset by the image position r.left/r.top below.
			Bitmap face_bitmap = Bitmap.createBitmap(org_bitmap, 0, 0,
					org_bitmap.getWidth(), org_bitmap.getHeight(), 
					getImageMatrix(), true);
			// FaceDetector takes only RGB_565 bitmaps of even width
			face_bitmap = Bitmap.createBitmap(face_bitmap, 0, 0, face_bitmap.getWidth() & ~1,
					face_bitmap.getHeight()).copy(Bitmap.Config.RGB_565, false);


			// Only one face is requested; the loop keeps the last result.
			FaceDetector.Face[] fullResults = new FaceDetector.Face[1];
			FaceDetector facedetector = new FaceDetector(face_bitmap.getWidth(), face_bitmap.getHeight(), fullResults.length);
			int srFace = facedetector.findFaces(face_bitmap, fullResults);
			if(srFace > 0) {
				for (FaceDetector.Face f : fullResults)
				{
					facePoint = new PointF();
					f.getMidPoint(facePoint);
					eyesDistance = f.eyesDistance();
				}
			}
			if(facePoint != null) {
				RectF r = new RectF();
				// Mapping an empty rect at the origin yields the matrix translation, which is the
				// image's top-left on screen.
				getImageMatrix().mapRect(r);
				// A square of 4 eye distances centred on the face: eyes 50 px apart, midpoint
				// (300,200), image offset (0,100) gives sx=200, ex=400, sy=200, ey=400.
				sx = r.left + facePoint.x - 2 * eyesDistance;
				ex = sx + 4 * eyesDistance;
				sy = r.top + facePoint.y - 2 * eyesDistance;
				ey = sy + 4 * eyesDistance;
			}
		}
	}

	/*
	 * 갤러리에 불러온 이미지를 사용자의 스크린사이즈에 맞게 화면 중간에 위치하도록 계산
	 */
	public void setImagePit() {
		if (getDrawable() == null)
			return;

		dwidth = getDrawable().getIntrinsicWidth();
		dheight = getDrawable().getIntrinsicHeight();

		getDrawable()
		.setBounds(0, 0, dwidth, dheight);

		// Fit scale, for example: a 1080x1920 view and a 2000x1000 image give min(0.54,
		// 1.92)=0.54; the image shows as 1080x540, and dy becomes (1920-540)/2 rounded, 690.
		float scale = Math.min((float) (vwidth) / (float) dwidth,
				(float) (vheight) / (float) dheight);

		float dx = (int) ((vwidth - (float) dwidth * scale) * 0.5f + 0.5f);
		float dy = (int) ((vheight - (float) dheight * scale) * 0.5f + 0.5f);

		// Once the user has zoomed, layout passes keep the user's matrix, but the rectangle below
		// is still reset to the image bounds.
		if(!onScale) {
			matrix.setScale(scale, scale);
			matrix.postTranslate(dx, dy);

			setImageMatrix(matrix);
		}

		Drawable d = getDrawable();

		float[] value = new float[9];
		matrix.getValues(value);

		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();

		int scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		// x,y 좌표 설정하기
		sx = value[Matrix.MTRANS_X];
		ex = sx + scaleWidth;
		sy = value[Matrix.MTRANS_Y];
		ey = sy + scaleHeight;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Runs first on every event so that rectSelected is already set on ACTION_DOWN before the
		// gesture detector sees it.
		onLineTouch(event);
		if(!rectSelected) {
			mGestureDetector.onTouchEvent(event);
		}

		float[] values = new float[9];

		ImageView view = (ImageView) v;

		// Only a zoom below fit sets this again, so startAni never replays an old animation.
		mScaleAni = null;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {


		case MotionEvent.ACTION_UP:
		    rectSelected = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
		    rectSelected = false;
			mode = NONE;
			break;
		case MotionEvent.ACTION_DOWN:

			break;
			// 멀티터치 이벤트로 두손가락의 간격을 구하는 함수
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers closer than 10 px are ignored to avoid huge scale ratios.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:

		{
		    if(!rectSelected) {
			oriScale = Math.min((float) (vwidth) / (float) dwidth,
					(float) (vheight) / (float) dheight);
			matrix.getValues(values);
			if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {

					scale = newDist / oldDist;
					// Stops pinching smaller once at fit scale and larger beyond 8x; returning
					// false skips the matrix update for this event.
					if( scale < 1 && values[Matrix.MSCALE_X] <= oriScale){
						return false;
					} else if( scale > 1 && values[Matrix.MSCALE_X] > 8) {
						return false;
					}
					Log.d(TAG, "newDist=" + newDist + " : " + scale +"/"+oriScale );
					// Scales from the pinch-start matrix around the finger midpoint.
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);

					// 기본 배율보다 작아지면, 정해진 화면배율과, 위치로 
					matrix.getValues(values);
					if( values[Matrix.MSCALE_X] < oriScale  ) {
						// Zoomed below fit: snap back to the centred fit matrix and animate from
						// the relative smaller size up to full size.
						mScaleAni = new ScaleAnimation(
								values[Matrix.MSCALE_X] / oriScale, 1, 
								values[Matrix.MSCALE_X] / oriScale, 1, 
								ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
								ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
						float dx = (int) ((vwidth - (float) dwidth * oriScale) * 0.5f + 0.5f);
						float dy = (int) ((vheight - (float) dheight * oriScale) * 0.5f + 0.5f);

						matrix.setScale(oriScale, oriScale);
						matrix.postTranslate(dx,dy);
						curScalePos =0;
					} else {
						// -1 makes the next double tap step to 0, which means fit.
						curScalePos = -1;
					}
					onScale = true;
				}
			}
		    }
		}
		break;

		}


		// Without a pinch, translation is clamped on every event.
		if (mode == NONE) {
			screenFit();
		}

		view.setImageMatrix(matrix);

		startAni();


		if(curScalePos == 0) {
		} else {
			// scale is kept only while curScalePos is 0.
			scale = 0;
		}


		return true;

	}

	private void startAni() {
		if (mScaleAni != null) {
			mScaleAni.setDuration(200);
			startAnimation(mScaleAni);
		}
	}



	/**
	 * Clamps translation so an image larger than the view never shows a gap at an edge, and an
	 * image smaller than the view is centred. Example: view 1080, image shown 2160 wide with
	 * tx=-1500 gives tx=-1080.
	 */
	private void screenFit() {
		float[] values = new float[9];
		matrix.getValues(values);

		float dx = values[Matrix.MTRANS_X];
		float dy = values[Matrix.MTRANS_Y];

		int scaleWidth = (int) (dwidth * values[Matrix.MSCALE_X]);
		int scaleHeight = (int) (dheight * values[Matrix.MSCALE_Y]);


		// x,y 좌표 설정하기
		if (values[Matrix.MTRANS_X] < vwidth - scaleWidth)
			dx = vwidth - scaleWidth;
		if (values[Matrix.MTRANS_Y] < vheight - scaleHeight)
			dy = vheight - scaleHeight;
		if (values[Matrix.MTRANS_X] > 0 && scaleWidth > vwidth)
			dx = 0;
		if (values[Matrix.MTRANS_Y] > 0 && scaleHeight > vheight)
			dy = 0;
		if (scaleWidth < vwidth)
			dx = (vwidth - dwidth
					* values[Matrix.MSCALE_X]) * 0.5f + 0.5f;
		if (scaleHeight < vheight)
			dy = (vheight - dheight
					* values[Matrix.MSCALE_Y]) * 0.5f + 0.5f;

		if( dx != values[Matrix.MTRANS_X] || dy != values[Matrix.MTRANS_Y]) {
			values[Matrix.MTRANS_X] = dx;
			values[Matrix.MTRANS_Y] = dy;
			matrix.setValues(values);
		}
	}


	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		float x;
		// getX(1) throws IllegalArgumentException when there is no second pointer; returning
		// oldDist keeps the pinch ratio at 1.
		try
		{
			x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
		// 두손가락의 위치를 못잡을경우 강제로 예외처리
		catch (IllegalArgumentException e)
		{
			Log.w(TAG, e);
			return oldDist;
		}

	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 사각형 그리기
		
		canvas.drawLine(sx, sy, ex,sy, pnt);
		canvas.drawLine(ex, sy, ex,ey, pnt);
		canvas.drawLine(sx, sy, sx,ey, pnt);
		canvas.drawLine(sx, ey, ex,ey, pnt);

		// Handle bitmaps at the midpoint of each edge, shifted 15 px left and up.
		canvas.drawBitmap(hBmp,(ex + sx) / 2 - 15.0f ,sy- 15.0f, null);
		canvas.drawBitmap(hBmp,(ex + sx) / 2 - 15.0f ,ey- 15.0f, null);
		
		canvas.drawBitmap(wBmp,sx - 15.0f,(ey + sy) / 2- 15.0f, null);
		canvas.drawBitmap(wBmp,ex- 15.0f,(ey + sy) / 2- 15.0f, null);


	}

	Context context;
	/**
	 * On ACTION_DOWN a touch within DEP of a vertical edge grabs sx (checked before ex), and a
	 * touch near a horizontal edge grabs sy or ey. A touch inside the inner area grabs the whole
	 * rectangle. ACTION_MOVE then drags the grabbed parts. After every event, sy and ey are
	 * clamped into the image's vertical extent.
	 */
	public void onLineTouch(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		
		if(e.getAction() == MotionEvent.ACTION_DOWN) {

			oldx = x;
			oldy = y;

			if( x > sx-DEP && x < sx+DEP) {
				bsx = true;
			}
			else if( x > ex-DEP && x < ex+DEP) {
				bex = true;
			}
			if( y > sy-DEP && y < sy+DEP) {
				bsy = true;
			}
			else if( y > ey-DEP && y < ey+DEP) {
				bey = true;
			}
			if( !bsx && !bex && !bsy && !bey) {

				if( x > sx+DEP && x < ex-DEP &&
						y > sy+DEP && y < ey-DEP) {
					bMove = true;
					rectSelected = true;
				}
			} else {
				bMove = false;
				rectSelected = true;
			}
		}
		if(e.getAction() == MotionEvent.ACTION_MOVE){
		    if(rectSelected){
			if( bsx) sx = x;
			if( bex) ex = x;

			if( bsy) sy = y;
			if( bey) ey = y;
			// Keeps the rectangle at least DEP wide and tall.
			if( ex <= sx+DEP ) ex = sx+ DEP;
			if( ey <= sy+DEP ) ey = sy+ DEP;

			if( bMove) {
				// dx/dy here are the fields below; the finger's movement since the last event is
				// subtracted from all corners.
				dx = oldx- x;
				dy = oldy - y;

				sx -= dx;
				ex -= dx;
				sy -= dy;
				ey -= dy;
				// A moved rectangle stays inside the view.
				if(sx <= 0 ) sx = 0;
				if( ex >= vwidth ) ex = vwidth-1;
				if(sy <= 0 ) sy = 0;
				if( ey >= vheight ) ey = vheight-1;

			}

			invalidate();
			oldx = x;
			oldy = y;
		    }
		}
		

		// The image's vertical extent under the current matrix; the horizontal extent is not
		// clamped here.
		float _v[] = new float[9];
		getImageMatrix().getValues(_v);
		float f_sy = _v[Matrix.MTRANS_Y];
		int scaleHeight = (int) (getDrawable().getIntrinsicHeight() * _v[Matrix.MSCALE_Y]);
		float f_ey = f_sy + scaleHeight;
		
		
		if( sy <= f_sy ) {
			sy = f_sy;
		} // 상단이 아래로
		if( ey >= f_ey ) {
			ey = f_ey;
		} // 하단이 위로
		// A top edge pushed below the image bottom is pulled back DEP above it.
		if( sy >= f_ey) {
			sy = f_ey - DEP;
		} // 시작이 하단보다 아래로

		// Edge flags end with the touch; onTouch clears rectSelected on the same event.
		if(e.getAction() == MotionEvent.ACTION_UP) {
			bMove = false;
			bey = false;
			bsy = false;
			bex = false;
			bsx = false;
		}

	}


	float dx = 0,dy = 0;

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			final float oriScale = Math.min((float) (vwidth) / (float) dwidth,
					(float) (vheight) / (float) dheight);


			float[] values = new float[9];
			matrix.getValues(values);

			// Panning happens only when zoomed past fit.
			if( values[Matrix.MSCALE_X] > oriScale) {
				matrix.postTranslate(-distanceX, -distanceY);
				screenFit();
				setImageMatrix(matrix);
			}

			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			super.onSingleTapConfirmed(e);
			// A confirmed single tap is forwarded as a view click.
			CropImageView.this.performClick();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			float[] values = new float[9];
			matrix.getValues(values);

			// Double taps cycle curScalePos 1, 2, 0: steps 1 and 2 zoom in, and step 0 returns to
			// fit.
			curScalePos++;
			if(curScalePos >= 3 ) { curScalePos = 0; }

			float scale = 1.5f;

			if( curScalePos == 0 ) {
				scale = Math.min((float) (vwidth) / (float) dwidth,
						(float) (vheight) / (float) dheight);

				mScaleAni = new ScaleAnimation(
						values[Matrix.MSCALE_X] / scale, 1, 
						values[Matrix.MSCALE_X] / scale, 1, 
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				float dx = (int) ((vwidth - (float) dwidth * scale) * 0.5f + 0.5f);
				float dy = (int) ((vheight - (float) dheight * scale) * 0.5f + 0.5f);
				matrix.setScale(scale, scale);
				matrix.postTranslate(dx,dy);

			}
			else {
				// Relative factor reaching at least absolute 1.5 and at least 1.5x the current
				// scale: at 0.54 it gives 1.5/0.54≈2.78 (absolute 1.5); at 1.5 it gives 1.5
				// (absolute 2.25).
				scale = Math.max(scale, values[Matrix.MSCALE_X] * 1.5f) / values[Matrix.MSCALE_X];
				matrix.postScale(scale, scale, e.getX(), e.getY());
			}

			onScale = true;
			screenFit();
			setImageMatrix(matrix);
			startAni();
			return true;
		}

	}
	
	Bitmap hBmp;
	Bitmap wBmp;
	Paint pnt;
	float oriScale = 0, scale = 0;
	public boolean onScale = false;
	int curScalePos = 0;
	private final GestureDetector mGestureDetector;

    public String save(MediaObject mObj, final MediaScanner.ScanListener listener) {

	Bitmap change_bitmap = null;
	// The bitmap is redrawn with the matrix's scale but without its translation, so crop
	// coordinates are the rectangle minus the image position.
	Bitmap org_bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
	try {
	    change_bitmap = Bitmap.createBitmap(org_bitmap, 0, 0,
		    org_bitmap.getWidth(), org_bitmap.getHeight(), 
		    getImageMatrix(), true);
	} catch (Exception e) {
	}
	

	float do_x, do_y, do_width, do_height;


	RectF r = new RectF();
	getImageMatrix().mapRect(r);
	do_x = sx - r.left;
	do_y = sy - r.top;
	do_width = ex-sx;
	do_height = ey-sy;

	// Clips the crop region to the bitmap on every side.
	if ( do_x < 0) {
	    do_width = do_width +  do_x;
	    do_x = 0;
	}
	if ( do_y < 0) {
	    do_height = do_height +  do_y;
	    do_y = 0;
	}

	if (do_x+do_width > change_bitmap.getWidth()) {
	    do_width = change_bitmap.getWidth() - do_x;
	}
	if (do_y+do_height > change_bitmap.getHeight()) {
	    do_height = change_bitmap.getHeight() - do_y;
	}

	// 자르기
	Bitmap tmp = Bitmap.createBitmap(change_bitmap, (int) do_x, (int) do_y,
		(int) do_width, (int) do_height);
        // Returns whatever FileManager.save returns for the cropped bitmap.
        return FileManager.save(context, mObj, tmp, listener);
    }


}
